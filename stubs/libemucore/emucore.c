/* Stands in for the native emulator core (libemucore); it keeps the settings and game state the Java side asks for and is no emulator. */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_kr_co_tordevex_myps2_NativeApp_##name
#define SECTOR 2048
#define PATH_SIZE 4096

struct settings {
    jint aspect;
    jint limiter;
    jint ee_cycle_rate;
    jint ee_cycle_skip;
    jfloat upscale;
    jint mipmap;
    jint half_pixel_offset;
    jint gpu;
    jint preloading;
    jboolean osd;
    jboolean cheats;
};

/* aspect 1 = auto 4:3/3:2, limiter 0 = normal, upscale 1x, GPU -1 = auto */
static const struct settings default_settings = { 1, 0, 0, 0, 1.0f, 0, 0, -1, 0, JNI_FALSE, JNI_FALSE };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct settings cfg = { 1, 0, 0, 0, 1.0f, 0, 0, -1, 0, JNI_FALSE, JNI_FALSE };
static char data_dir[PATH_SIZE];
static int started;
static int paused;
static char game_path[PATH_SIZE];
static char game_serial[64];
static char game_title[PATH_SIZE];
static jboolean pad_down[256];
static jfloat pad_pressure[256];

/* Copies a Java string into buf; null gives "". */
static void get_string(JNIEnv *env, jstring str, char *buf, size_t size)
{
    buf[0] = 0;
    if (str == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    if (chars == NULL)
        return;
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

/* Game file and title */

static uint32_t le32(const unsigned char *p)
{
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static int read_at(int fd, void *buf, size_t len, off_t offset)
{
    size_t done = 0;
    while (done < len) {
        ssize_t n = pread(fd, (char *)buf + done, len - done, offset + (off_t)done);
        if (n <= 0)
            return -1;
        done += (size_t)n;
    }
    return 0;
}

/* "BOOT2 = cdrom0:\SLUS_123.45;1" gives "SLUS-12345"; anything else leaves serial empty. */
static void parse_boot2(const char *cnf, size_t len, char *serial, size_t size)
{
    size_t pos = 0;
    while (pos < len) {
        size_t end = pos;
        while (end < len && cnf[end] != '\n' && cnf[end] != '\r')
            end++;
        size_t p = pos;
        while (p < end && (cnf[p] == ' ' || cnf[p] == '\t'))
            p++;
        if (end - p > 5 && strncasecmp(cnf + p, "BOOT2", 5) == 0) {
            p += 5;
            while (p < end && (cnf[p] == ' ' || cnf[p] == '\t'))
                p++;
            if (p < end && cnf[p] == '=') {
                size_t name = p + 1;
                for (size_t i = p + 1; i < end; i++) {
                    if (cnf[i] == '\\' || cnf[i] == ':')
                        name = i + 1;
                }
                while (name < end && (cnf[name] == ' ' || cnf[name] == '\t'))
                    name++;
                char value[64];
                size_t out = 0;
                for (size_t i = name; i < end && cnf[i] != ';' && cnf[i] != ' ' && cnf[i] != '\t'; i++) {
                    char c = cnf[i];
                    if (c == '.')
                        continue;
                    if (c == '_')
                        c = '-';
                    else if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-'))
                        return;
                    if (out + 1 >= sizeof(value))
                        return;
                    value[out++] = c;
                }
                value[out] = 0;
                snprintf(serial, size, "%s", value);
                return;
            }
        }
        pos = end + 1;
    }
}

/* Reads the serial from SYSTEM.CNF in the root directory of an ISO-9660 image. */
static void iso_serial(int fd, char *serial, size_t size)
{
    unsigned char pvd[SECTOR];
    if (read_at(fd, pvd, SECTOR, (off_t)16 * SECTOR) != 0 || pvd[0] != 1 || memcmp(pvd + 1, "CD001", 5) != 0)
        return;

    const unsigned char *root = pvd + 156;
    uint32_t dir_len = le32(root + 10);
    if (dir_len > 1024 * 1024)
        dir_len = 1024 * 1024;
    unsigned char *dir = malloc(dir_len);
    if (dir == NULL)
        return;
    uint32_t cnf_lba = 0, cnf_len = 0;
    int found = 0;
    if (read_at(fd, dir, dir_len, (off_t)le32(root + 2) * SECTOR) == 0) {
        size_t pos = 0;
        while (pos < dir_len) {
            unsigned len = dir[pos];
            if (len == 0) {
                /* records do not cross sectors; the rest of this sector is padding */
                pos = (pos / SECTOR + 1) * SECTOR;
                continue;
            }
            if (len < 34 || pos + len > dir_len)
                break;
            unsigned name_len = dir[pos + 32];
            const char *name = (const char *)dir + pos + 33;
            if (33 + name_len <= len
                && ((name_len == 12 && strncasecmp(name, "SYSTEM.CNF;1", 12) == 0)
                    || (name_len == 10 && strncasecmp(name, "SYSTEM.CNF", 10) == 0))) {
                cnf_lba = le32(dir + pos + 2);
                cnf_len = le32(dir + pos + 10);
                found = 1;
                break;
            }
            pos += len;
        }
    }
    free(dir);
    if (!found)
        return;

    char cnf[4096];
    if (cnf_len > sizeof(cnf))
        cnf_len = sizeof(cnf);
    if (read_at(fd, cnf, cnf_len, (off_t)cnf_lba * SECTOR) == 0)
        parse_boot2(cnf, cnf_len, serial, size);
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* The file name without extension; for a content:// URI the decoded last path segment. */
static void title_from_path(const char *path, char *title, size_t size)
{
    const char *slash = strrchr(path, '/');
    const char *name = slash ? slash + 1 : path;
    snprintf(title, size, "%s", name);

    if (strncmp(path, "content://", 10) == 0) {
        size_t out = 0;
        for (size_t i = 0; name[i] && out + 1 < size; i++) {
            if (name[i] == '%' && hex_value(name[i + 1]) >= 0 && hex_value(name[i + 2]) >= 0) {
                title[out++] = (char)(hex_value(name[i + 1]) * 16 + hex_value(name[i + 2]));
                i += 2;
            } else {
                title[out++] = name[i];
            }
        }
        title[out] = 0;
        /* document ids look like "primary:folder/Game.iso" */
        char *cut = strrchr(title, '/');
        if (cut == NULL)
            cut = strchr(title, ':');
        if (cut != NULL)
            memmove(title, cut + 1, strlen(cut + 1) + 1);
    }

    char *dot = strrchr(title, '.');
    if (dot != NULL && dot != title)
        *dot = 0;
}

/* Opens the game: a file path directly, a content:// URI through NativeApp.openContentUri. */
static int open_game(JNIEnv *env, jclass cls, const char *path)
{
    if (strncmp(path, "content://", 10) != 0)
        return open(path, O_RDONLY | O_CLOEXEC);

    jmethodID method = (*env)->GetStaticMethodID(env, cls, "openContentUri", "(Ljava/lang/String;)I");
    jstring uri = (*env)->NewStringUTF(env, path);
    jint fd = (*env)->CallStaticIntMethod(env, cls, method, uri);
    (*env)->DeleteLocalRef(env, uri);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return fd;
}

static void game_info(JNIEnv *env, jclass cls, const char *path, char *serial, size_t serial_size, char *title, size_t title_size)
{
    serial[0] = 0;
    title_from_path(path, title, title_size);
    if (path[0] == 0)
        return;
    int fd = open_game(env, cls, path);
    if (fd >= 0) {
        iso_serial(fd, serial, serial_size);
        close(fd);
    }
}

/* Save states: <data folder>/sstates/<serial, else title>.<slot>.state */
static int slot_path(int slot, char *buf, size_t size)
{
    buf[0] = 0;
    if (!started || data_dir[0] == 0)
        return 0;
    const char *key = game_serial[0] ? game_serial : game_title;
    if (key[0] == 0)
        return 0;
    snprintf(buf, size, "%s/sstates/%s.%02d.state", data_dir, key, slot);
    return 1;
}

/* Setup */

JNIEXPORT void JNICALL FN(initialize)(JNIEnv *env, jclass cls, jstring dataAll, jstring bios)
{
    char dir[PATH_SIZE];
    get_string(env, dataAll, dir, sizeof(dir));
    pthread_mutex_lock(&lock);
    snprintf(data_dir, sizeof(data_dir), "%s", dir);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(reinitialize)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    cfg = default_settings;
    pthread_mutex_unlock(&lock);
}

/* Pad */

JNIEXPORT void JNICALL FN(setPadButton)(JNIEnv *env, jclass cls, jint keyCode, jfloat pressure, jboolean pressed)
{
    if (keyCode < 0 || keyCode >= 256)
        return;
    pthread_mutex_lock(&lock);
    pad_down[keyCode] = pressed;
    pad_pressure[keyCode] = pressed ? pressure : 0.0f;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(resetKeyStatus)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    memset(pad_down, 0, sizeof(pad_down));
    memset(pad_pressure, 0, sizeof(pad_pressure));
    pthread_mutex_unlock(&lock);
}

/* Settings */

#define GETTER(name, type, field) \
    JNIEXPORT type JNICALL FN(name)(JNIEnv *env, jclass cls) \
    { \
        pthread_mutex_lock(&lock); \
        type value = cfg.field; \
        pthread_mutex_unlock(&lock); \
        return value; \
    }

#define SETTER(name, type, field) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, type value) \
    { \
        pthread_mutex_lock(&lock); \
        cfg.field = value; \
        pthread_mutex_unlock(&lock); \
    }

GETTER(getOSD, jboolean, osd)
SETTER(setOSD, jboolean, osd)
GETTER(getAspectRatio, jint, aspect)
SETTER(setAspectRatio, jint, aspect)
GETTER(getEnableCheats, jboolean, cheats)
SETTER(setEnableCheats, jboolean, cheats)
GETTER(getSpeedhackLimitermode, jint, limiter)
SETTER(speedhackLimitermode, jint, limiter)
GETTER(getSpeedhackEecyclerate, jint, ee_cycle_rate)
SETTER(speedhackEecyclerate, jint, ee_cycle_rate)
GETTER(getSpeedhackEecycleskip, jint, ee_cycle_skip)
SETTER(speedhackEecycleskip, jint, ee_cycle_skip)
GETTER(getRenderUpscalemultiplier, jfloat, upscale)
SETTER(renderUpscalemultiplier, jfloat, upscale)
GETTER(getRenderMipmap, jint, mipmap)
SETTER(renderMipmap, jint, mipmap)
SETTER(renderHalfpixeloffset, jint, half_pixel_offset)
GETTER(getRenderGpu, jint, gpu)
SETTER(renderGpu, jint, gpu)
GETTER(getRenderPreloading, jint, preloading)
SETTER(renderPreloading, jint, preloading)

/* Emulation state */

JNIEXPORT void JNICALL FN(startEmulation)(JNIEnv *env, jclass cls, jstring filePath)
{
    char path[PATH_SIZE], serial[64], title[PATH_SIZE];

    pthread_mutex_lock(&lock);
    int running = started;
    pthread_mutex_unlock(&lock);
    /* a second call (the surface was created again) keeps the running game as it is */
    if (running)
        return;

    get_string(env, filePath, path, sizeof(path));
    game_info(env, cls, path, serial, sizeof(serial), title, sizeof(title));

    pthread_mutex_lock(&lock);
    if (!started) {
        snprintf(game_path, sizeof(game_path), "%s", path);
        snprintf(game_serial, sizeof(game_serial), "%s", serial);
        snprintf(game_title, sizeof(game_title), "%s", title);
        started = 1;
        paused = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(pauseEmulation)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (started)
        paused = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(pauseIsRunning)(JNIEnv *env, jclass cls)
{
    FN(pauseEmulation)(env, cls);
}

JNIEXPORT void JNICALL FN(resumeEmulation)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (started)
        paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(stopEmulation)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    started = 0;
    paused = 0;
    game_path[0] = 0;
    game_serial[0] = 0;
    game_title[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(isPaused)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jboolean value = (started && paused) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jfloat JNICALL FN(getFPS)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jfloat value = (started && !paused) ? 60.0f : 0.0f;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL FN(saveEmulation)(JNIEnv *env, jclass cls)
{
}

/* Surface: there is no renderer, the calls are accepted */

JNIEXPORT void JNICALL FN(onNativeSurfaceCreated)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(onNativeSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height)
{
}

JNIEXPORT void JNICALL FN(onNativeSurfaceDestroyed)(JNIEnv *env, jclass cls)
{
}

/* Game names */

JNIEXPORT jstring JNICALL FN(getGameTitle)(JNIEnv *env, jclass cls, jstring filePath)
{
    char path[PATH_SIZE], serial[64], title[PATH_SIZE], result[PATH_SIZE + 64];
    get_string(env, filePath, path, sizeof(path));
    game_info(env, cls, path, serial, sizeof(serial), title, sizeof(title));
    snprintf(result, sizeof(result), "%s|%s", serial, title);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jstring JNICALL FN(getPauseGameTitle)(JNIEnv *env, jclass cls)
{
    char value[PATH_SIZE];
    pthread_mutex_lock(&lock);
    snprintf(value, sizeof(value), "%s", game_title);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL FN(getPauseGameSerial)(JNIEnv *env, jclass cls)
{
    char value[64];
    pthread_mutex_lock(&lock);
    snprintf(value, sizeof(value), "%s", game_serial);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL FN(getGameSerial)(JNIEnv *env, jclass cls)
{
    return FN(getPauseGameSerial)(env, cls);
}

/* Save-state slots */

JNIEXPORT jboolean JNICALL FN(saveStateToSlot)(JNIEnv *env, jclass cls, jint slot)
{
    char path[PATH_SIZE + 128], dir[PATH_SIZE + 16];
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (slot_path(slot, path, sizeof(path))) {
        snprintf(dir, sizeof(dir), "%s/sstates", data_dir);
        mkdir(dir, 0777);
        FILE *file = fopen(path, "w");
        if (file != NULL) {
            fprintf(file, "game=%s\nserial=%s\nslot=%d\n", game_path, game_serial, (int)slot);
            ok = (fclose(file) == 0) ? JNI_TRUE : JNI_FALSE;
        }
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(loadStateFromSlot)(JNIEnv *env, jclass cls, jint slot)
{
    char path[PATH_SIZE + 128];
    pthread_mutex_lock(&lock);
    jboolean ok = (slot_path(slot, path, sizeof(path)) && access(path, F_OK) == 0) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL FN(getGamePathSlot)(JNIEnv *env, jclass cls, jint slot)
{
    char path[PATH_SIZE + 128];
    pthread_mutex_lock(&lock);
    slot_path(slot, path, sizeof(path));
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jbyteArray JNICALL FN(getImageSlot)(JNIEnv *env, jclass cls, jint slot)
{
    /* no renderer, so no screenshots */
    return NULL;
}
