/*
 * Drives the app's FTP screen under Robolectric the way a user would. Each test lays out files in
 * the app's external files folder, opens the screen from the main activity, taps rows, menus,
 * dialogs and pickers, and then checks the files on disk, the intents started and the snackbars
 * shown. State is shared through the fields: root is set before each test, ftp by open(), server
 * by connect() and destroyed after the test, and base with the Docs provider by pickerFiles().
 * Work runs on real background threads, so every UI helper steps real time and the main looper
 * together until progress dialogs close. Archive fixtures are written and listed with
 * sevenzipjbinding, and handles() counts open descriptors through /proc.
 */
package kr.co.tordevex.myps2.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.tordevex.myps2.MainActivity;
import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.MainScreenTest;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.editor.MyEditorActivity;

import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    /**
     * The app's external files folder. The local list starts here, and per the upload test the
     * app's own server is homed here too, so uploads land back in it.
     */
    private File root;
    /**
     * Set by open(). Every view helper reads it, so open() must run before any of them.
     */
    private MyFtpActivity ftp;
    /**
     * Non-null only after connect() built the service, which is why stopServer checks it.
     */
    private ServiceController<MyFtpServerService> server;

    @Before
    public void mountStorage() {
        // Storage is marked mounted before the folder is fetched, so the screen sees external
        // storage as usable when it lists root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void stopServer() {
        // Destroys the service started by connect() so its server does not carry into the next
        // test.
        if (server != null) server.destroy();
    }

    static void write(File file, String text) throws Exception {
        // Missing parent folders are made first, so nested paths like "d/s/y.txt" work. An
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        // Decoded as UTF-8 to match write(), so text round-trips exactly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the FTP screen the way the main screen's btn_ftp does. */
    private void open() {
        // setup() runs the activity through create, start and resume, so btn_ftp exists and takes
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ftp).performClick();
        // The main screen starts the FTP screen for a result. Its recorded intent is reused so the
        // built activity gets the same extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ftp = Robolectric.buildActivity(MyFtpActivity.class, intent).setup().get();
        // Waits out the first listing of root before tests look at rows.
        done();
    }

    /**
     * Lets the RxJava io threads work (real time) while the main looper runs (its clock moves on
     * with them), until cond holds, 20 s at most.
     */
    private boolean waitFor(BooleanSupplier cond) {
        // At most 1000 steps of 20 ms, about 20 s, with the condition checked before each step.
        // The extra step after the loop lets work queued by the last change run before the final
        // check. The result says whether cond finally held.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) step();
        step();
        return cond.getAsBoolean();
    }

    private static void step() {
        try {
            // The sleep gives the io threads real time. idleFor then advances the main looper's
            // clock by the same 20 ms and runs what is due, so delayed posts fire as they would on
            // a device.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits until no progress dialog is showing any more. */
    private void done() {
        // Ten steps (about 200 ms) come first, so a progress dialog that appears shortly after the
        // action is already showing. Otherwise the wait for "none showing" could pass at once.
        for (int i = 0; i < 10; i++) step();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MyProgressDialog && d.isShowing()));
    }

    private RecyclerView list() {
        RecyclerView list = ftp.findViewById(R.id.local_folder);
        // The list is measured and laid out into a 1080 by 8000 frame so the RecyclerView binds a
        // child for each item the tests create. Only laid-out children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private List<String> names() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return names;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        // The failure lists the visible names to show what was there instead.
        throw new AssertionError("no row " + name + " in " + names());
    }

    private void tap(String name) {
        row(name).findViewById(R.id.ll_folder).performClick();
        done();
    }

    /** Opens the row's menu with a long press and taps one of its buttons. */
    private void menu(String name, int button) {
        // The long press opens the row's menu. The row is looked up again afterwards, because
        // row() lays the list out anew, and the button is searched in that current child.
        row(name).findViewById(R.id.ll_folder).performLongClick();
        View b = row(name).findViewById(button);
        // Checks that the menu really opened before pressing its button.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        // Only idles the looper. Callers then confirm a dialog or call done() themselves,
        // depending on whether the button asks first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        // Cast to AlertDialog, so this fails with a ClassCastException if the newest dialog is of
        // another kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        // The positive button starts the work, and done() waits for its progress dialog to close.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        done();
    }

    private void click(int id) {
        ftp.findViewById(id).performClick();
        done();
    }

    /** Texts of the snackbars shown on the screen. */
    private List<String> snacks() {
        List<String> texts = new ArrayList<>();
        collect(ftp.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the whole content view depth-first and collects each Material snackbar text. The
        // list is empty when none is showing.
        if (view.getId() == com.google.android.material.R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private String text(int id) {
        return ((TextView) ftp.findViewById(id)).getText().toString();
    }

    /** Starts the app's own server on a free port (btn_server) and connects the client to it (btn_ftp, Connect). */
    private void connect() throws Exception {
        // Binding port 0 gets a free port from the system. The socket closes at the end of the
        // try, leaving the port for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            MyFtpUtils.getFtpServerConfig().ftp_port = String.valueOf(socket.getLocalPort());
        }
        // btn_server asks for the service. Robolectric only records that start, so the service is
        // built from the recorded intent and given its start command here.
        click(R.id.btn_server);
        server = Robolectric.buildService(MyFtpServerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The server counts as up once the button shows its stop label.
        waitFor(() -> ftp.getString(R.string.str_btn_server_stop).equals(text(R.id.btn_server)));
        click(R.id.btn_ftp);
        // Taps Connect in the dialog that btn_ftp opened. The client counts as connected once
        // btn_ftp shows its stop label.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ftp_connect).performClick();
        waitFor(() -> ftp.getString(R.string.str_btn_ftp_stop).equals(text(R.id.btn_ftp)));
        done();
    }

    /** Answers the system picker opened by btn_local_select with the given result. */
    private void pick(boolean folder, boolean upload, Intent answer) {
        // The chooser's checkbox selects a folder pick or a file pick. With upload true the
        // positive button is pressed, otherwise the neutral one, which the import test uses to
        // copy into the local folder.
        click(R.id.btn_local_select);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((CheckBox) chooser.findViewById(R.id.cb_use_folder)).setChecked(folder);
        chooser.findViewById(upload ? R.id.custom_btn_positive : R.id.custom_btn_neutral).performClick();
        Intent request = shadowOf(ftp).getNextStartedActivityForResult().intent;
        // A folder pick must ask for a document tree, and a file pick for content.
        assertEquals(folder ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_GET_CONTENT, request.getAction());
        // Delivers the answer as if the system picker returned OK.
        shadowOf(ftp).receiveResult(request, Activity.RESULT_OK, answer);
        done();
    }

    /** The files a documents app offers (MainScreenTest.Docs serves them, a document id being the absolute path). */
    static File base;

    static Uri doc(String id) {
        // The id is taken relative to base and turned into an absolute path. For example,
        // "tree/four.txt" becomes the document id base/tree/four.txt.
        return DocumentsContract.buildDocumentUri(MainScreenTest.DOCS, new File(base, id).getAbsolutePath());
    }

    private static Intent picked(String... ids) {
        Intent data = new Intent();
        // One id goes in data. Two or more go in ClipData starting with the first. At least one id
        // is needed, since ids[0] is read.
        if (ids.length == 1) return data.setData(doc(ids[0]));
        ClipData clip = new ClipData("picked", new String[] {"*/*"}, new ClipData.Item(doc(ids[0])));
        for (int i = 1; i < ids.length; i++) clip.addItem(new ClipData.Item(doc(ids[i])));
        data.setClipData(clip);
        return data;
    }

    private static Intent pickedFolder(String id) {
        // A tree URI, which the folder pick returns instead of a document URI.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(MainScreenTest.DOCS, new File(base, id).getAbsolutePath()));
    }

    /** Makes the files a documents app would offer. */
    private static void pickerFiles() throws Exception {
        base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picker");
        write(new File(base, "one.txt"), "1");
        write(new File(base, "two.txt"), "2");
        write(new File(base, "three.txt"), "3");
        write(new File(base, "tree/four.txt"), "4");
        write(new File(base, "tree/sub/five.txt"), "5");
        // Registers the Docs provider under DOCS so that URIs built by doc() resolve to these
        // files.
        Robolectric.setupContentProvider(MainScreenTest.Docs.class, MainScreenTest.DOCS);
    }

    /** Writes a 7z archive of one entry with sevenzipjbinding, encrypted when a password is given. */
    static void make7z(File out, String password, String name, byte[] data) throws Exception {
        // Both the file and the archive are closed by the try, including when creation throws.
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw"); IOutCreateArchive7z archive = SevenZip.openOutArchive7z()) {
            // A count of 1 matches the single item that Create describes.
            archive.createArchive(new RandomAccessFileOutStream(raf), 1, new Create(name, data, password));
        }
    }

    /**
     * Describes a single-item archive to sevenzipjbinding and answers its password question. The
     * password is null for the unencrypted fixtures.
     */
    private static class Create implements IOutCreateCallback<IOutItem7z>, ICryptoGetTextPassword {
        private final String name;
        private final byte[] data;
        private final String password;

        Create(String name, byte[] data, String password) {
            this.name = name;
            this.data = data;
            this.password = password;
        }

        /**
         * The index is ignored because make7z asks for one item only.
         */
        @Override public IOutItem7z getItemInformation(int i, OutItemFactory<IOutItem7z> factory) {
            IOutItem7z item = factory.createOutItem();
            item.setPropertyPath(name);
            item.setDataSize((long) data.length);
            return item;
        }

        /**
         * A new stream over the same bytes on each call, read from its start.
         */
        @Override public ISequentialInStream getStream(int i) { return new ByteArrayStream(data, false); }
        @Override public String cryptoGetTextPassword() { return password; }
        /**
         * The result and progress callbacks are not needed by these fixtures and do nothing.
         */
        @Override public void setOperationResult(boolean ok) { }
        @Override public void setTotal(long total) { }
        @Override public void setCompleted(long done) { }
    }

    /** Paths of the entries of an archive, read with sevenzipjbinding. */
    static List<String> entries(File archive) throws Exception {
        List<String> paths = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
             IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf))) {
            for (int i = 0; i < in.getNumberOfItems(); i++) paths.add((String) in.getProperty(i, PropID.PATH));
        }
        // Sorted so assertions do not depend on stored order, for example "d" before "d/x.txt".
        Collections.sort(paths);
        return paths;
    }

    static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes. Random bytes hardly
        // compress, so the 8 MiB files take real work to pack or send.
        new Random(size).nextBytes(data);
        return data;
    }

    /** How many of this process's open file handles point into the folder (Linux /proc/self/fd). */
    static long handles(File dir) throws Exception {
        // Canonical form matches the resolved targets that readSymbolicLink returns for open
        // files.
        Path path = dir.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Descriptors that are gone or are not links count as not pointing inside. A
                    // result of 0 means nothing under dir is open.
                    return Files.readSymbolicLink(fd).startsWith(path);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first in child order. Returns the view itself when it matches, and null when
        // nothing below matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Stands in for the MediaStore Downloads table: one row, its bytes kept in a file. */
    public static class Downloads extends ContentProvider {
        /**
         * Static, so the test can read what the app inserted and updated. It keeps the most recent
         * insert only.
         */
        static ContentValues values;
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            values = new ContentValues(v);
            // The bytes go to a cache file named by the DISPLAY_NAME the app inserted. The
            // returned row URI always ends in "1".
            file = new File(getContext().getCacheDir(), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return Uri.withAppendedPath(uri, "1");
        }
        /**
         * Merges the app's later changes, such as IS_PENDING going to 0 once the write is done,
         * which the copy test checks.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { values.putAll(v); return 1; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the cache file in the requested mode, so the app's output stream writes
            // straight into it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void localFilesBrowseSortCreateRenameDeleteAndCopy() throws Exception {
        write(new File(root, "b.txt"), "bee");
        write(new File(root, "dir/inner.txt"), "in");
        // registerStats takes blocks, free blocks and available blocks. Robolectric's StatFs uses
        // 4096-byte blocks, so 500 available blocks give 2,048,000 bytes remaining.
        ShadowStatFs.registerStats(root, 1000, 600, 500);
        open();

        assertEquals(ftp.getString(R.string.str_ftp_storage_remaining_capacity, Formatter.formatFileSize(ftp, 500 * 4096L)),
                ((TextView) ftp.findViewById(R.id.tv_sdcard_size)).getText().toString());
        List<String> top = names();
        // ".." heads the list and the only file, b.txt, is last, so folders come before files.
        assertEquals("..", top.get(0));
        assertEquals("b.txt", top.get(top.size() - 1));

        tap("dir");
        assertEquals(Arrays.asList("..", "inner.txt"), names());
        assertEquals("/dir", ((TextView) ftp.findViewById(R.id.tv_local_path)).getText().toString());
        tap("..");
        assertEquals(top, names());

        // Sorting reverses the folders between ".." and the file, while ".." stays first and b.txt
        // stays last.
        click(R.id.btn_local_sort);
        List<String> folders = new ArrayList<>(top.subList(1, top.size() - 1));
        Collections.reverse(folders);
        List<String> sorted = names();
        assertEquals(folders, sorted.subList(1, sorted.size() - 1));

        click(R.id.btn_local_newfolder);
        // Confirms the suggested name unchanged, which the checks show is NewFolder, and
        // NewFile.txt for a file.
        confirm();
        assertTrue(new File(root, "NewFolder").isDirectory());
        click(R.id.btn_local_newfile);
        confirm();
        assertTrue(new File(root, "NewFile.txt").isFile());
        assertTrue(names().contains("NewFile.txt"));

        menu("b.txt", R.id.btn_modify);
        ((EditText) dialog().findViewById(R.id.et_ftp_name)).setText("c.txt");
        confirm();
        assertEquals("bee", read(new File(root, "c.txt")));
        assertFalse(new File(root, "b.txt").exists());

        // Registered under the MediaStore authority, so "copy" reaches Downloads. The app is then
        // expected to write into Download/ and clear IS_PENDING.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        menu("c.txt", R.id.btn_menu_copy);
        confirm();
        assertEquals("Download/", Downloads.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Integer.valueOf(0), Downloads.values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("bee", read(Downloads.file));

        menu("c.txt", R.id.btn_delete);
        confirm();
        assertFalse(new File(root, "c.txt").exists());
        assertFalse(names().contains("c.txt"));

        // selection mode: long press on "..", enter it, select all, delete
        row("..").findViewById(R.id.ll_folder).performLongClick();
        click(R.id.btn_enter_menubar);
        assertEquals(View.VISIBLE, ftp.findViewById(R.id.ll_local_del_select).getVisibility());
        click(R.id.btn_del_select_all);
        click(R.id.btn_del_select_del);
        confirm();
        // After select all and delete, only ".." remains, and folders are removed together with
        // their contents.
        assertEquals(Arrays.asList(".."), names());
        assertFalse(new File(root, "dir").exists());
    }

    @Test
    public void uploadsLocalAndPickedFilesToTheConnectedServer() throws Exception {
        // The history fixture is Base64 of a JSON login list, placed in the folder the server
        // shares.
        write(new File(root, "up.txt"), "up");
        write(new File(root, "d/x.txt"), "ex");
        write(new File(root, "d/s/y.txt"), "why");
        // a login saved by an earlier version in the folder the app's server shares
        write(new File(root, "Documents/ftp_client_history.dat"), Base64.getEncoder().encodeToString(
                "[{\"nNo\":1,\"host\":\"old.example\",\"port\":\"21\",\"user\":\"u\",\"pw\":\"p\",\"date\":1}]".getBytes(StandardCharsets.UTF_8)));
        pickerFiles();
        write(new File(base, "six.txt"), "6");
        open();
        connect();

        // saved logins are kept out of the shared folder, the earlier one with them
        assertFalse(new File(root, "Documents/ftp_client_history.dat").exists());
        File history = new File(RuntimeEnvironment.getApplication().getDir("ftp", 0), "ftp_client_history.dat");
        assertTrue(new String(Base64.getDecoder().decode(read(history)), StandardCharsets.UTF_8).contains("\"host\":\"old.example\""));

        // a picked file that can no longer be opened fails alone, the next one still goes up
        pick(false, true, picked("gone.txt", "six.txt"));
        assertEquals("6", read(new File(root, "six.txt")));

        // the server's home is the app's files folder, so what is uploaded shows up there
        menu("up.txt", R.id.btn_transfer);
        done();
        // A name clash on the server gets a "(1)" suffix, for example up.txt becomes up(1).txt.
        assertEquals("up", read(new File(root, "up(1).txt")));

        row("..").findViewById(R.id.ll_folder).performLongClick();
        click(R.id.btn_enter_menubar);
        tap("d");
        click(R.id.btn_del_select_up);
        confirm();
        // A selected folder uploads recursively under the same suffix rule: d becomes d(1), with
        // s/y.txt kept inside.
        assertEquals("ex", read(new File(root, "d(1)/x.txt")));
        assertEquals("why", read(new File(root, "d(1)/s/y.txt")));
        click(R.id.btn_del_select_cancel);

        pick(false, true, picked("one.txt"));
        assertEquals("1", read(new File(root, "one.txt")));
        pick(false, true, picked("two.txt", "three.txt"));
        assertEquals("2", read(new File(root, "two.txt")));
        assertEquals("3", read(new File(root, "three.txt")));
        // A picked tree uploads its contents into the server's current folder, not a "tree"
        // folder: four.txt and sub/five.txt.
        pick(true, true, pickedFolder("tree"));
        assertEquals("4", read(new File(root, "four.txt")));
        assertEquals("5", read(new File(root, "sub/five.txt")));

        // a selected folder's upload that is cancelled is reported cancelled
        Files.write(new File(root, "d/big.bin").toPath(), random(8 << 20));
        row("..").findViewById(R.id.ll_folder).performLongClick();
        click(R.id.btn_enter_menubar);
        tap("d");
        click(R.id.btn_del_select_up);
        // The button is pressed without done(), so the progress dialog is still up for the cancel
        // below.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        done();
        assertTrue(snacks().contains(ftp.getString(R.string.str_test_cancelled)));
    }

    @Test
    public void importsPickedFilesIntoTheLocalFolder() throws Exception {
        new File(root, "in").mkdirs();
        pickerFiles();
        open();
        tap("in");

        pick(false, false, picked("one.txt"));
        assertEquals("1", read(new File(root, "in/one.txt")));
        pick(false, false, picked("two.txt", "three.txt"));
        assertEquals("2", read(new File(root, "in/two.txt")));
        assertEquals("3", read(new File(root, "in/three.txt")));
        pick(true, false, pickedFolder("tree"));
        assertEquals("4", read(new File(root, "in/four.txt")));
        assertEquals("5", read(new File(root, "in/sub/five.txt")));
        // Folders first (sub), then files in alphabetical order.
        assertEquals(Arrays.asList("..", "sub", "four.txt", "one.txt", "three.txt", "two.txt"), names());
    }

    @Test
    public void compressesAndExtractsArchives() throws Exception {
        write(new File(root, "b.txt"), "bee");
        write(new File(root, "d/x.txt"), "ex");
        // Read-only, so the compression must open it for reading only. The handle count below
        // checks that it is closed again.
        new File(root, "d/x.txt").setReadOnly();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "z.zip")))) {
            zip.putNextEntry(new ZipEntry("z1.txt"));
            zip.write("one".getBytes());
            zip.putNextEntry(new ZipEntry("sub/z2.txt"));
            zip.write("two".getBytes());
        }
        make7z(new File(root, "s.7z"), null, "s.txt", "seven".getBytes());
        make7z(new File(root, "p.7z"), "pw", "secret.txt", "hidden".getBytes());
        File whole = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.7z");
        byte[] big = random(300000);
        make7z(whole, null, "big.bin", big);
        byte[] bytes = Files.readAllBytes(whole.toPath());
        // The archive is split into two halves named .001 and .002. Extracting from .001 must join
        // both, and the output folder is named after v.7z.
        Files.write(new File(root, "v.7z.001").toPath(), Arrays.copyOfRange(bytes, 0, bytes.length / 2));
        Files.write(new File(root, "v.7z.002").toPath(), Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length));
        open();

        menu("b.txt", R.id.btn_menu_zip);
        done();
        assertEquals(Arrays.asList("b.txt"), entries(new File(root, "b.7z")));
        menu("d", R.id.btn_menu_zip);
        done();
        // The folder itself is stored as an entry, followed by its file.
        assertEquals(Arrays.asList("d", "d/x.txt"), entries(new File(root, "d.7z")));
        // the read-only file was read, and is closed again
        assertEquals(0, handles(new File(root, "d")));

        menu("z.zip", R.id.btn_menu_unzip);
        done();
        assertEquals("one", read(new File(root, "z/z1.txt")));
        assertEquals("two", read(new File(root, "z/sub/z2.txt")));
        menu("s.7z", R.id.btn_menu_unzip);
        done();
        assertEquals("seven", read(new File(root, "s/s.txt")));

        menu("p.7z", R.id.btn_menu_unzip);
        done();
        assertEquals(ftp.getString(R.string.str_ftp_zip_password), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The password field is found by type, since the dialog's input is searched for rather
        // than looked up by id.
        first(dialog().getWindow().getDecorView(), EditText.class).setText("pw");
        confirm();
        assertEquals("hidden", read(new File(root, "p/secret.txt")));

        menu("v.7z.001", R.id.btn_menu_unzip);
        done();
        assertArrayEquals(big, Files.readAllBytes(new File(root, "v.7z/big.bin").toPath()));
        // the native library of this machine (Linux-amd64 or Linux-arm64) was loaded in this sandbox
        assertTrue(SevenZip.isInitializedSuccessfully());
    }

    @Test
    public void cancellingACompressionRemovesThePartialArchive() throws Exception {
        Files.write(new File(root, "big.bin").toPath(), random(8 << 20));
        open();

        menu("big.bin", R.id.btn_menu_zip);
        // Cancelled right after starting, before done(), so compression is still in progress. The
        // partial big.7z must then be gone.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(waitFor(() -> snacks().contains(ftp.getString(R.string.p7zip_canceled))));
        done();
        assertFalse(new File(root, "big.7z").exists());
    }

    @Test
    public void wifiCodeOfAnotherNetworkIsSuggestedNotReportedJoined() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // the phone is on some other Wi-Fi network
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(ShadowNetworkCapabilities.newInstance())
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        click(R.id.btn_ftp);
        Dialog connect = ShadowDialog.getLatestDialog();
        connect.findViewById(R.id.btn_ftp_qrcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(ftp).getNextStartedActivityForResult().intent;
        // The scan answers with a Wi-Fi join code for a network other than the current one.
        shadowOf(ftp).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WIFI:T:WPA;S:cafe;P:secret12;;"));
        shadowOf(Looper.getMainLooper()).idle();

        // The connect dialog stays open and exactly one network suggestion is recorded, instead of
        // the network being reported joined.
        assertTrue(connect.isShowing());
        assertEquals(1, RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).getNetworkSuggestions().size());
    }

    @Test
    public void opensTextInTheEditorAndOtherKindsInAnotherApp() throws Exception {
        write(new File(root, "note.txt"), "hi");
        write(new File(root, "pic.png"), "png");
        open();

        menu("note.txt", R.id.btn_exec);
        done();
        Intent edit = shadowOf(ftp).getNextStartedActivityForResult().intent;
        assertEquals(MyEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the file's full path and its bare name as separate extras.
        assertEquals(new File(root, "note.txt").getPath(), edit.getStringExtra("localfile"));
        assertEquals("note.txt", edit.getStringExtra("filename"));

        menu("pic.png", R.id.btn_exec);
        done();
        Intent view = shadowOf(ftp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // Other kinds go out through the app's FileProvider URI with a read grant, typed from the
        // extension.
        assertEquals(Uri.parse("content://kr.co.tordevex.myps2.provider/external_files/pic.png"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void topBarLinksOpenTheHomepageAndTheDownloads() throws Exception {
        open();
        ShadowPackageManager pm = shadowOf(ftp.getPackageManager());

        click(R.id.btn_file_homepage);
        Intent page = shadowOf(ftp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://www.google.com"), page.getData());
        // No installed app offers custom tabs yet, so a plain VIEW intent with no package is sent.
        assertEquals(null, page.getPackage());

        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), resolve("test.browser", false));
        // Once a browser handles http and also answers the custom tabs service, the link opens in
        // that browser with a session extra.
        pm.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("test.browser"), resolve("test.browser", true));
        click(R.id.btn_file_homepage);
        Intent tab = shadowOf(ftp).getNextStartedActivity();
        assertEquals("test.browser", tab.getPackage());
        assertEquals(Uri.parse("https://www.google.com"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        click(R.id.btn_file_browser);
        Intent chooser = shadowOf(ftp).getNextStartedActivity();
        // With no downloads viewer resolvable, the button falls back to a chooser over GET_CONTENT
        // for any type.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());

        pm.addResolveInfoForIntent(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), resolve("test.downloads", false));
        click(R.id.btn_file_browser);
        // When a downloads viewer resolves, it is opened directly.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(ftp).getNextStartedActivity().getAction());

        // With this manufacturer set and its file app resolvable, the button opens that app at the
        // public Downloads folder.
        ShadowBuild.setManufacturer("samsung");
        pm.addResolveInfoForIntent(new Intent("samsung.myfiles.intent.action.LAUNCH_MY_FILES").setPackage("com.sec.android.app.myfiles"), resolve("com.sec.android.app.myfiles", false));
        click(R.id.btn_file_browser);
        Intent myFiles = shadowOf(ftp).getNextStartedActivity();
        assertEquals("com.sec.android.app.myfiles", myFiles.getPackage());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                myFiles.getStringExtra("samsung.myfiles.intent.extra.START_PATH"));
    }

    private static ResolveInfo resolve(String pkg, boolean service) {
        // Fills serviceInfo for a service match or activityInfo for an activity match, since the
        // package manager answers from whichever one is set.
        ResolveInfo info = new ResolveInfo();
        if (service) {
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = pkg;
            info.serviceInfo.name = pkg + ".Service";
        } else {
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
        }
        return info;
    }
}
