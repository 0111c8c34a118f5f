#!/usr/bin/env python3
"""Android side of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars and merges their classes into
   target/aar-classes (put on the class path by the pom).
2. Copies each library's res/ with the rewrites Debian's aapt v1 needs, and links them with the app's
   src/main/res, the manifest and src/main/assets into target/resources.ap_, writing the R classes of the
   app and of every library into target/generated-sources/r.
3. Writes com/android/tools/test_config.properties so that Robolectric reads that resource apk.
4. Builds the C stand-ins in stubs/ into target/native (the tests' java.library.path).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'kr.co.tordevex.myps2'


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


def unpack(aar, into):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)


def merge_classes(lib_dir, classes_dir):
    jars = [os.path.join(lib_dir, 'classes.jar')] + glob.glob(os.path.join(lib_dir, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('.class'):
                        z.extract(name, classes_dir)


def rewrite_values(text, fw_attrs, local_attrs):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def attr_no_format(m):
        tag = m.group(0)
        if 'name="android:' in tag:
            tag = re.sub(r'\s+format="[^"]*"', '', tag)
        return tag
    text = re.sub(r'<attr\b[^>]*?/>', attr_no_format, text)

    def styleable(m):
        seen = set()
        lines = []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr\s+name="android:(\w+)"', line)
            if a:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
                if a.group(1) not in fw_attrs:
                    local_attrs.add(a.group(1))
                    line = line.replace('android:' + a.group(1), 'android_' + a.group(1))
            lines.append(line)
        return '\n'.join(lines)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)

    def item_attr(m):
        return '' if m.group(1) not in fw_attrs else m.group(0)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', item_attr, text)
    return text


def copy_library_res(src, dst, fw_attrs, local_attrs):
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)(?:-|$)', folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = rewrite_values(text, fw_attrs, local_attrs)
            else:
                text = text.replace('@id/', '@+id/')
                text = re.sub(r'\s+android:(\w+)="[^"]*"',
                              lambda m: m.group(0) if m.group(1) in fw_attrs else '', text)
            open(out, 'w', encoding='utf-8').write(text)


def newest(paths):
    times = [0]
    for p in paths:
        for root, _, files in os.walk(p):
            times += [os.path.getmtime(os.path.join(root, f)) for f in files]
        if os.path.isfile(p):
            times.append(os.path.getmtime(p))
    return max(times)


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))
    libs_dir = os.path.join(TARGET, 'aar')
    classes_dir = os.path.join(TARGET, 'aar-classes')
    res_dir = os.path.join(TARGET, 'aar-res')
    fw_attrs = None
    packages = []
    lib_res = []
    local_attrs = set()
    fresh = not all(os.path.isdir(os.path.join(res_dir, os.path.basename(a)[:-4])) or
                    os.path.isdir(os.path.join(libs_dir, os.path.basename(a)[:-4])) for a in aars)
    if fresh:
        fw_attrs = framework_attrs()
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        lib = os.path.join(libs_dir, name)
        if fresh:
            unpack(aar, lib)
            merge_classes(lib, classes_dir)
        manifest = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
            if fresh:
                copy_library_res(os.path.join(lib, 'res'), os.path.join(res_dir, name), fw_attrs, local_attrs)
            lib_res.append(os.path.join(res_dir, name))
            if package not in packages:
                packages.append(package)
    if fresh:
        os.makedirs(os.path.join(res_dir, 'local-attrs', 'values'), exist_ok=True)
        with open(os.path.join(res_dir, 'local-attrs', 'values', 'attrs.xml'), 'w') as f:
            f.write('<resources>\n' + ''.join('  <attr name="android_%s" format="float"/>\n' % a
                                              for a in sorted(local_attrs)) + '</resources>\n')
    lib_res.append(os.path.join(res_dir, 'local-attrs'))

    app_res = os.path.join(BASE, 'src', 'main', 'res')
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    manifest = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(TARGET, 'resources.ap_')
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    if fresh or not os.path.exists(apk) or newest([app_res, assets, manifest]) > os.path.getmtime(apk):
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
               '-S', app_res] + sum([['-S', r] for r in lib_res], []) + \
              ['-J', gen, '--extra-packages', ':'.join(packages), '-F', apk]
        if os.path.isdir(assets):
            cmd += ['-A', assets]
        r = subprocess.run(cmd)
        if r.returncode:
            sys.exit(r.returncode)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, APP_PACKAGE))

    native = os.path.join(TARGET, 'native')
    os.makedirs(native, exist_ok=True)
    java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    for lib in sorted(glob.glob(os.path.join(BASE, 'stubs', 'lib*'))):
        sources = sorted(glob.glob(os.path.join(lib, '*.c')))
        out = os.path.join(native, os.path.basename(lib) + '.so')
        if sources and (not os.path.exists(out) or newest([lib]) > os.path.getmtime(out)):
            r = subprocess.run(['gcc', '-shared', '-fPIC', '-O1', '-o', out,
                                '-I', os.path.join(java_home, 'include'),
                                '-I', os.path.join(java_home, 'include', 'linux')] + sources)
            if r.returncode:
                sys.exit(r.returncode)


if __name__ == '__main__':
    main()
