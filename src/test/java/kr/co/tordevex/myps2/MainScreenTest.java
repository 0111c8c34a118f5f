/*
 * Robolectric tests that drive the main screen from the app's start: picking and keeping a game
 * folder, starting play, copying a BIOS, adding and deleting covers, rescans, the About dialog,
 * the support prompt, the hotspot dialog and closing on back. The Docs provider serves real
 * folders as documents, and answer feeds a picker's result back to the activity. run alternates
 * real sleeps with main-looper idling, so background threads and the UI work they post both move
 * forward. setUp mounts storage, registers Docs and marks the support prompt as already shown
 * today. After each step, dialog, list, tile and snackbar read the current screen.
 */
package kr.co.tordevex.myps2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** The jobs of the main screen (MainActivity, MainAdapter), each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Authority that Docs is registered under in setUp; tree and doc build their URIs with it, so
     * picker results the app receives resolve to Docs.
     */
    public static final String DOCS = "kr.co.tordevex.myps2.testdocs";

    /**
     * Test-only stand-in for the system's documents provider behind the folder/file pickers, over real
     * folders (document id = absolute path). A plain ContentProvider speaking the documents contract:
     * Robolectric calls the 5-argument query, which DocumentsProvider seals.
     */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only two types: the directory MIME type for folders and a generic binary type for any
         * other file.
         */
        static String mime(File f) { return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; }
        /**
         * The document id is the absolute path, so the File is rebuilt directly from the URI.
         */
        @Override public String getType(Uri uri) { return mime(new File(DocumentsContract.getDocumentId(uri))); }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            File doc = new File(DocumentsContract.getDocumentId(uri));
            // A null projection yields only the display name and size columns.
            if (projection == null) projection = new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE};
            MatrixCursor c = new MatrixCursor(projection);
            // A URI ending in "children" lists the folder's entries; any other URI yields one row
            // for the document itself, or no rows when the file is gone, so a query on a deleted
            // file returns an empty cursor.
            File[] rows = uri.getLastPathSegment().equals("children") ? doc.listFiles() : doc.exists() ? new File[]{doc} : new File[0];
            for (File f : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    String col = projection[i];
                    // Each requested column is filled from the File; any other column, for example
                    // flags, gets 0.
                    row[i] = col.equals(Document.COLUMN_DOCUMENT_ID) ? f.getAbsolutePath()
                            : col.equals(Document.COLUMN_DISPLAY_NAME) ? f.getName()
                            : col.equals(Document.COLUMN_MIME_TYPE) ? mime(f)
                            : col.equals(Document.COLUMN_SIZE) ? f.length()
                            : col.equals(Document.COLUMN_LAST_MODIFIED) ? f.lastModified() : 0;
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The app-specific external files folder, the default source that holds GAME, bios, covers and
     * the settings folders.
     */
    File ext;
    /**
     * A sibling of ext outside the app's own folder, standing for storage the user reaches only
     * through the Docs pickers.
     */
    File outside;
    /**
     * Default shared preferences, where the screen keeps keys such as home_index, add_uri,
     * grid_span_row and show_filename.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        outside = new File(ext.getParentFile(), "outside");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Registers Docs under DOCS with the test's content resolver before any picker result
        // refers to it.
        Robolectric.setupContentProvider(Docs.class, DOCS);
        // the once-a-day support prompt was already shown today (supportPromptAndProducts clears this)
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit()
                .putString("last_support_popup_date", today()).commit();
    }

    static String today() {
        // Same yyyyMMdd form as the stored last_support_popup_date, in the default locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** A small ISO-9660 image whose SYSTEM.CNF boots SLUS_123.45 (serial SLUS-12345). */
    static void iso(File f) throws Exception {
        iso(f, "SLUS_123.45");
    }

    /** A small ISO-9660 image whose SYSTEM.CNF boots the given file name. */
    static void iso(File f, String boot) throws Exception {
        // 19 sectors of 2048 bytes: sectors 0 to 15 stay zero, 16 holds the volume descriptor, 17
        // the root directory and 18 SYSTEM.CNF; little-endian because only the little-endian
        // halves of ISO-9660's both-endian fields are filled.
        ByteBuffer b = ByteBuffer.allocate(19 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        // For the default boot "SLUS_123.45" this gives BOOT2 = cdrom0:\SLUS_123.45;1 and a
        // newline; the Java literal "\\" is a single backslash.
        byte[] cnf = ("BOOT2 = cdrom0:\\" + boot + ";1\n").getBytes();
        // Primary volume descriptor: type byte 1 followed by the CD001 identifier at the start of
        // sector 16.
        b.put(16 * 2048, (byte) 1).put(16 * 2048 + 1, "CD001".getBytes());
        // The root directory record begins at byte 156 of the descriptor; its extent (+2) points
        // at sector 17 and its data length (+10) is one 2048-byte sector.
        b.putInt(16 * 2048 + 158, 17).putInt(16 * 2048 + 166, 2048);
        // A 46-byte directory record at the start of sector 17 (33 header bytes, the 12-byte name
        // and one pad byte) whose extent is sector 18 and whose size is the SYSTEM.CNF length.
        b.put(17 * 2048, (byte) 46).putInt(17 * 2048 + 2, 18).putInt(17 * 2048 + 10, cnf.length);
        // Name length 12 at offset 32, then the name with its ;1 version suffix at offset 33.
        b.put(17 * 2048 + 32, (byte) 12).put(17 * 2048 + 33, "SYSTEM.CNF;1".getBytes());
        // The SYSTEM.CNF bytes fill the start of sector 18; the rest of the sector stays zero.
        b.put(18 * 2048, cnf);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
    }

    /** Lets background threads work while the main looper runs over ms of simulated time. */
    static void run(long ms) throws Exception {
        // 20 rounds of a 25 ms real sleep, each advancing the looper clock by ms/20; run(1000)
        // moves 50 ms per round, a second of simulated time in about half a second of wall time,
        // and run(100) moves 5 ms per round.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 20));
        }
    }

    MainActivity start() throws Exception {
        // setup drives create, start and resume; the following run(1000) lets the scan and the UI
        // updates it posts finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1000);
        return a;
    }

    /** The latest dialog of the current screen (a late billing answer to an earlier test's screen is not). */
    static AlertDialog dialog() {
        // ShadowDialog keeps every dialog shown during the test, so dialogs of earlier screens are
        // still in this list.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // Only a dialog owned by AppApplication's current activity counts, so one left on an
            // earlier MainActivity is skipped; null when none matches, and the cast expects an
            // AlertDialog.
            if (owner == AppApplication.getCurrentActivity()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    static String message(AlertDialog d) {
        // android.R.id.message is the view AlertDialog fills from setMessage.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String title(AlertDialog d) {
        // The title view id of AppCompat's AlertDialog, which dialog() returns.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void click(AlertDialog d, int which) throws Exception {
        // which is an AlertDialog.BUTTON_* constant; run(200) lets the click's posted work and any
        // dialog it opens settle.
        d.getButton(which).performClick();
        run(200);
    }

    static void click(View v) throws Exception {
        v.performClick();
        run(200);
    }

    static String snackbar(View root) {
        // Searches under the given root only; returns null when no snackbar is attached there.
        TextView tv = root.findViewById(com.google.android.material.R.id.snackbar_text);
        return tv == null ? null : tv.getText().toString();
    }

    static Uri tree(File dir) {
        // A tree URI whose document id is the folder's absolute path, in the form a folder picker
        // over Docs returns.
        return DocumentsContract.buildTreeDocumentUri(DOCS, dir.getAbsolutePath());
    }

    static Uri doc(File file) {
        // A single-document URI, in the form a file picker returns.
        return DocumentsContract.buildDocumentUri(DOCS, file.getAbsolutePath());
    }

    /** Answers the picker the screen started, as the picker would, and returns the picker's intent. */
    static Intent answer(Activity a, Uri picked) throws Exception {
        // Takes the recorded start-for-result, whose request code the reply must carry, then
        // clears the queue so started() later sees only activities launched after the picker.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).clearNextStartedActivities();
        // Read, write and persistable grants as a real picker result carries, which lets the app
        // persist the folder permission that gameFolderIsPickedKeptAndLeft checks.
        Intent data = new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers RESULT_OK through the shadow, which runs the activity's result handling for
        // that request.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        run(1000);
        return started.intent;
    }

    static RecyclerView list(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.gridview_images);
        // Forces a layout at 1080x1920 so children are bound; only tiles that fit in that height
        // exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String titles(MainActivity a) {
        RecyclerView list = list(a);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles joined in child order, for example "Eta.chd Zeta.iso"; trim drops the
            // trailing space, and no children give "".
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_game_title)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    static View tile(MainActivity a) {
        return list(a).getChildAt(0);
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (5, 5) inside the view, with down time and event time both now and no meta
        // state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    /** A tap on the first tile's image. */
    static void tap(MainActivity a) throws Exception {
        tap(a, 0);
    }

    /** A tap on the image of the tile at index. */
    static void tap(MainActivity a, int index) throws Exception {
        View image = list(a).getChildAt(index).findViewById(R.id.shape_imageview);
        // Down and up with no time between them, so it is a tap; the long press in
        // coverIsAddedAndDeleted waits a second of simulated time in between.
        touch(image, MotionEvent.ACTION_DOWN);
        touch(image, MotionEvent.ACTION_UP);
        run(200);
    }

    /** The first tile's cover failed to load (no network here), so its title is drawn on it. */
    static boolean coverMissing(MainActivity a) throws Exception {
        // Polls up to 40 times with run(200), about 8 simulated seconds, until the title overlay
        // is visible.
        for (int i = 0; i < 40 && tile(a).findViewById(R.id.tv_thumbnail_title).getVisibility() != View.VISIBLE; i++) {
            run(200);
        }
        return tile(a).findViewById(R.id.tv_thumbnail_title).getVisibility() == View.VISIBLE;
    }

    /** The intent of the last activity the screen started (not a picker). */
    static Intent started(Activity a) {
        Intent last = null;
        // Drains the started-activity queue and keeps the last entry, so null means nothing was
        // started since the last drain or clear.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    /** Tap on the cover-less first tile, then Play in the cover dialog. */
    static void play(MainActivity a) throws Exception {
        tap(a);
        // For a game without a cover the tap opens the cover dialog, whose positive button starts
        // the game.
        assertEquals(a.getString(R.string.str_popup_main_thumnail_add), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void gameFolderIsPickedKeptAndLeft() throws Exception {
        // The default source holds Default.iso; the picked folder has one game at its top, one in
        // a subfolder and a text file; the empty folder has only a text file.
        write(new File(ext, "GAME/Default.iso"), 4096);
        File picked = new File(outside, "games");
        write(new File(picked, "Zeta.iso"), 4096);
        write(new File(picked, "sub/Eta.chd"), 4096);
        write(new File(picked, "notes.txt"), 10);
        File empty = new File(outside, "empty");
        write(new File(empty, "readme.txt"), 10);
        MainActivity a = start();
        assertEquals("Default.iso", titles(a));

        click(a.findViewById(R.id.btn_folder_add));
        assertEquals(a.getString(R.string.str_popup_main_gamepath_title), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(a, tree(picked)).getAction());
        // The game in sub/ is listed, notes.txt is not, and the titles are in name order.
        assertEquals("Eta.chd Zeta.iso", titles(a));
        // home_index 1 marks the picked folder as the source, and add_uri keeps its tree URI for
        // the next start.
        assertEquals(1, prefs.getInt("home_index", 0));
        assertEquals(tree(picked).toString(), prefs.getString("add_uri", ""));
        assertTrue(a.getContentResolver().getPersistedUriPermissions().get(0).isReadPermission());

        // the next start lists the kept folder without asking
        MainActivity b = start();
        assertEquals("Eta.chd Zeta.iso", titles(b));
        // The latest dialog of the new screen is not showing, so no folder prompt was opened.
        assertFalse(dialog().isShowing());

        // another folder, without games: back to the default source, with the snackbar
        click(b.findViewById(R.id.btn_folder_add));
        // With a folder already kept, the prompt carries the change-path title.
        assertEquals(b.getString(R.string.str_popup_main_change_path_title), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        answer(b, tree(empty));
        assertEquals(b.getString(R.string.str_popup_main_gamepath_not_found), snackbar(b.getWindow().getDecorView()));
        // A folder without games resets home_index to 0 and add_uri to "".
        assertEquals(0, prefs.getInt("home_index", 1));
        assertEquals("", prefs.getString("add_uri", null));

        // The default-folder button rescans; the extra run(1000) gives the scan time beyond the
        // click's 200 ms.
        click(b.findViewById(R.id.btn_folder_defalut));
        run(1000);
        assertEquals("Default.iso", titles(b));
        assertEquals(0, prefs.getInt("home_index", 1));
    }

    @Test
    public void playStartsTheEmulationScreen() throws Exception {
        iso(new File(ext, "GAME/Alpha.iso"));
        // A BIOS file in ext/bios, so the first play passes the BIOS check.
        write(new File(ext, "bios/SCPH-39001.bin"), 4096);
        File other = new File(outside, "Beta.iso");
        write(other, 4096);
        MainActivity a = start();
        // Waits until the failed cover load shows the title overlay, which play() expects so that
        // the cover dialog opens.
        assertTrue(coverMissing(a));

        play(a);
        Intent game = started(a);
        assertEquals(NativeActivityProcess.class.getName(), game.getComponent().getClassName());
        // For a game in the default folder GamePath is the file's absolute path; for a picked file
        // it is the document URI string.
        assertEquals(new File(ext, "GAME/Alpha.iso").getAbsolutePath(), game.getStringExtra("GamePath"));

        // a file picked with the play button
        click(a.findViewById(R.id.btn_game_play));
        // The play button opens a GET_CONTENT file picker.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(a, doc(other)).getAction());
        game = started(a);
        assertEquals(NativeActivityProcess.class.getName(), game.getComponent().getClassName());
        assertEquals(doc(other).toString(), game.getStringExtra("GamePath"));

        // a file that is gone
        other.delete();
        click(a.findViewById(R.id.btn_game_play));
        answer(a, doc(other));
        // A picked document that no longer exists starts nothing and shows the not-found snackbar.
        assertNull(started(a));
        assertEquals(a.getString(R.string.error_game_not_found), snackbar(a.getWindow().getDecorView()));
    }

    @Test
    public void biosFromTheDefaultOrAPickedFolder() throws Exception {
        iso(new File(ext, "GAME/Alpha.iso"));
        File noBios = new File(outside, "nobios");
        write(new File(noBios, "readme.txt"), 10);
        File withBios = new File(outside, "bios");
        // The BIOS sits in a subfolder and has an upper-case .BIN extension.
        write(new File(withBios, "ps2/SCPH-70012.BIN"), 4096);
        write(new File(withBios, "notes.txt"), 10);
        MainActivity a = start();
        assertTrue(coverMissing(a));

        // (a) the bundled default
        play(a);
        // With no BIOS anywhere, play starts nothing and the BIOS error dialog appears; its
        // negative button copies the bundled default.
        assertNull(started(a));
        assertEquals(a.getString(R.string.str_bios_error_title), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.str_bios_filecopy_ok_title), title(dialog()));
        // The copy must match the asset data/default.bin byte for byte.
        assertArrayEquals(a.getAssets().open("data/default.bin").readAllBytes(),
                Files.readAllBytes(new File(ext, "bios/default.bin").toPath()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        play(a);
        assertEquals(NativeActivityProcess.class.getName(), started(a).getComponent().getClassName());

        // (b) a picked folder: first one without a BIOS, then one with
        new File(ext, "bios/default.bin").delete();
        play(a);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(a, tree(noBios)).getAction());
        assertEquals(a.getString(R.string.str_bios_filecopy_failed_title), title(dialog()));
        assertEquals(a.getString(R.string.str_bios_filecopy_notfound), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        play(a);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        answer(a, tree(withBios));
        assertEquals(a.getString(R.string.str_bios_filecopy_ok), message(dialog()));
        // Only the BIOS is copied, taken from the ps2 subfolder into bios/ under its own name;
        // notes.txt stays behind.
        assertArrayEquals(new String[]{"SCPH-70012.BIN"}, new File(ext, "bios").list());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        play(a);
        assertEquals(NativeActivityProcess.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void coverIsAddedAndDeleted() throws Exception {
        iso(new File(ext, "GAME/Alpha.iso"));
        // Beta boots SLES_500.00, giving serial SLES-50000; Delta and Gamma are blank files with
        // no SYSTEM.CNF, so they have no serial.
        iso(new File(ext, "GAME/Beta.iso"), "SLES_500.00");
        write(new File(ext, "GAME/Delta.iso"), 4096);
        write(new File(ext, "GAME/Gamma.iso"), 4096);
        // a cover list cut short by an interrupted save
        File config = new File(ext, "covers/config_covers.dat");
        // Size 0 only creates the covers folder and the file; the next line overwrites it with
        // truncated JSON.
        write(config, 0);
        Files.write(config.toPath(), "{\"Alpha.iso\":{\"thumb\":\"".getBytes());
        File image = new File(outside, "cover.png");
        image.getParentFile().mkdirs();
        // A 40x60 solid-colour PNG used as the picked cover for every game below.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = start();
        assertTrue(coverMissing(a));
        // The truncated cover list does not stop the screen from loading, and the overlay shows
        // the file name.
        assertEquals("Alpha.iso", ((TextView) tile(a).findViewById(R.id.tv_thumbnail_title)).getText().toString());

        tap(a);
        // For a game without a cover the negative button is labelled Add.
        assertEquals(a.getString(R.string.str_popup_main_button_add), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_GET_CONTENT, answer(a, doc(image)).getAction());
        run(1000);
        // The cover is saved as a JPEG named by the game's serial, and the config maps the file
        // name to its path under "thumb".
        File cover = new File(ext, "covers/SLUS-12345.jpg");
        assertTrue(cover.length() > 0);
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("\"Alpha.iso\":{\"thumb\":\"" + cover.getAbsolutePath()));
        // list() lays the list out again so the tile rebinds with its new cover.
        list(a);
        assertEquals(View.GONE, tile(a).findViewById(R.id.tv_thumbnail_title).getVisibility());

        // long press on the tile with a cover: Replace / Delete
        View imageView = tile(a).findViewById(R.id.shape_imageview);
        // Down, a second of simulated time, then up: a long press, which on a tile with a cover
        // opens the Replace or Delete dialog.
        touch(imageView, MotionEvent.ACTION_DOWN);
        run(1000);
        touch(imageView, MotionEvent.ACTION_UP);
        run(200);
        assertEquals(a.getString(R.string.str_popup_main_thumnail_delete), message(dialog()));
        assertEquals(a.getString(R.string.str_popup_main_button_replace), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Delete removes the only entry, leaving the cover map as {}.
        assertEquals("{}", new String(Files.readAllBytes(config.toPath())));
        assertTrue(coverMissing(a));

        // the same picture for a second game
        tap(a, 1);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        answer(a, doc(image));
        run(1000);
        // ImageIO.read returns non-null only for an image it can decode, so the file is a readable
        // JPEG and not just bytes.
        assertNotNull(ImageIO.read(new File(ext, "covers/SLES-50000.jpg")));

        // two games without a serial keep a picture each
        for (int tile = 2; tile <= 3; tile++) {
            tap(a, tile);
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            answer(a, doc(image));
            run(1000);
        }
        Map<?, ?> saved = new Gson().fromJson(new String(Files.readAllBytes(config.toPath())), Map.class);
        // Neither game has a serial, so distinct thumb paths show that each keeps its own picture
        // rather than sharing one file.
        assertNotEquals(((Map<?, ?>) saved.get("Delta.iso")).get("thumb"), ((Map<?, ?>) saved.get("Gamma.iso")).get("thumb"));
    }

    @Test
    public void rescanWhileScrolledAndAnUnlistableFolder() throws Exception {
        // Twenty files, Game10 to Game29, more than one 1920-pixel screen holds, so the list can
        // scroll.
        for (int i = 10; i < 30; i++) write(new File(ext, "GAME/Game" + i + ".iso"), 4096);
        MainActivity a = start();
        RecyclerView list = list(a);

        // the list is scrolled before the rescan's result arrives
        a.findViewById(R.id.btn_folder_defalut).performClick();
        list.scrollBy(0, 3000);
        run(1000);
        // All 20 items arrive even though the list was scrolled while the rescan ran.
        assertEquals(20, list.getAdapter().getItemCount());

        // the games folder can't be listed (a file took its name): no games
        File game = new File(ext, "GAME");
        for (File f : game.listFiles()) f.delete();
        game.delete();
        // A 10-byte file now carries the name GAME, so the default source has no folder to list.
        write(game, 10);
        click(a.findViewById(R.id.btn_folder_defalut));
        assertEquals("", titles(a));
        // Reuses MainActivityTest's window search to find the no-games balloon.
        assertTrue(MainActivityTest.windowShows(a.getString(R.string.str_game_not_found)));
    }

    @Test
    public void aboutSwitchesColumnsAndVersion() throws Exception {
        iso(new File(ext, "GAME/Alpha.iso"));
        write(new File(ext, "bios/SCPH-39001.bin"), 4096);
        MainActivity a = start();
        TextView serial = tile(a).findViewById(R.id.tv_game_serial);
        // The serial line is hidden by default.
        assertEquals(View.GONE, serial.getVisibility());

        click(a.findViewById(R.id.btn_app_info));
        Dialog about = ShadowDialog.getLatestDialog();
        // The version line has the form "name (code)".
        assertEquals("1.0 (1)", ((TextView) about.findViewById(R.id.tv_game_version)).getText().toString());

        click(about.findViewById(R.id.cb_show_game_serial));
        list(a);
        serial = tile(a).findViewById(R.id.tv_game_serial);
        assertEquals(View.VISIBLE, serial.getVisibility());
        assertEquals("SLUS-12345", serial.getText().toString());
        // The serial checkbox is stored under the show_filename key.
        assertTrue(prefs.getBoolean("show_filename", false));
        click(about.findViewById(R.id.cb_show_game_serial));
        list(a);
        assertEquals(View.GONE, tile(a).findViewById(R.id.tv_game_serial).getVisibility());

        // columns: 2/3/4 in portrait
        assertEquals("4", ((TextView) about.findViewById(R.id.btn_group_column_3)).getText().toString());
        click(about.findViewById(R.id.btn_group_column_2));
        assertEquals(3, prefs.getInt("grid_span_row", 0));
        assertEquals(3, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());

        // isolated process off: the game starts in the app's own process
        CompoundButton isolated = about.findViewById(R.id.cb_use_isolated_process);
        // The isolated-process option starts checked; unchecking it stores false and shows a
        // snackbar in the About dialog's own window.
        assertTrue(isolated.isChecked());
        click(isolated);
        assertFalse(prefs.getBoolean("use_isolated_process", true));
        assertEquals(a.getString(R.string.str_msg_isolated_off), snackbar(about.getWindow().getDecorView()));
        click(about.findViewById(R.id.btn_close_dialog));
        assertFalse(about.isShowing());
        play(a);
        // With the option off, play starts NativeActivity rather than NativeActivityProcess.
        assertEquals(NativeActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void aboutLinksAndReset() throws Exception {
        write(new File(ext, "GAME/Alpha.iso"), 4096);
        // Files under each folder that reset should clear, and below them non-default layout
        // preferences.
        write(new File(ext, "covers/Alpha.jpg"), 10);
        write(new File(ext, "inis/PCSX2.ini"), 10);
        write(new File(ext, "gamesettings/SLUS-12345.ini"), 10);
        write(new File(ext, "cache/x"), 10);
        prefs.edit().putInt("grid_span_row", 4).putBoolean("show_filename", true).commit();
        MainActivity a = start();
        click(a.findViewById(R.id.btn_app_info));
        Dialog about = ShadowDialog.getLatestDialog();

        // no Custom Tabs service here: the browser fallback
        click(about.findViewById(R.id.btn_about_privacy));
        Intent link = started(a);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://sites.google.com/view/example-app", link.getDataString());

        click(about.findViewById(R.id.btn_game_howto));
        Intent howto = started(a);
        assertEquals(kr.co.tordevex.myps2.homepage.HomepageMedia.class.getName(), howto.getComponent().getClassName());
        assertEquals("bJVdMii3Ve0", howto.getStringExtra("media_url"));
        assertEquals(1, howto.getIntExtra("youtube", 0));

        click(about.findViewById(R.id.btn_about_settings));
        Intent settings = started(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kr.co.tordevex.myps2", settings.getDataString());
        click(about.findViewById(R.id.btn_popup_settings_noti));
        Intent noti = started(a);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, noti.getAction());
        assertEquals("kr.co.tordevex.myps2", noti.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        click(about.findViewById(R.id.btn_game_reset));
        assertEquals(a.getString(R.string.str_game_setting_reset_title), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        run(1000);
        // Reset removes the cover file, and the inis, gamesettings and cache folders as a whole.
        for (String gone : new String[]{"covers/Alpha.jpg", "inis", "gamesettings", "cache"}) {
            assertFalse(gone, new File(ext, gone).exists());
        }
        assertFalse(prefs.contains("grid_span_row"));
        assertFalse(prefs.contains("show_filename"));
        // home_index goes back to 0 and the list shows the default source again.
        assertEquals(0, prefs.getInt("home_index", 1));
        assertEquals("Alpha.iso", titles(a));
        assertEquals(a.getString(R.string.str_game_setting_reset_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportPromptAndProductsEndUnpaid() throws Exception {
        SharedPreferences appPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);
        // Clearing AppPrefs drops the date setUp stored, so this start shows the support prompt.
        appPrefs.edit().clear().commit();
        MainActivity a = start();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(today(), appPrefs.getString("last_support_popup_date", ""));
        click(first.findViewById(R.id.btn_support_ok));
        assertFalse(first.isShowing());

        Dialog support = ShadowDialog.getLatestDialog();
        // Each of the three support tiers asks for its product.
        for (int button : new int[]{R.id.btn_support_small, R.id.btn_support_basic, R.id.btn_support_premium}) {
            click(support.findViewById(button));
            AlertDialog error = dialog();
            // Waits up to 30 rounds of run(500) for a showing dialog other than the support one,
            // since the product query answers asynchronously.
            for (int i = 0; i < 30 && (error == support || !error.isShowing()); i++) {
                run(500);
                error = dialog();
            }
            // no Play billing service and no network here: the product error dialog, offline variant
            assertEquals(a.getString(R.string.str_billing_product_error_info), title(error));
            assertEquals(a.getString(R.string.str_billing_network_error_polite), message(error));
            // Dismissing the error leaves the support dialog open for the next tier.
            click(error, AlertDialog.BUTTON_POSITIVE);
            assertTrue(support.isShowing());
        }
        // No purchase completed, so is_supporter stays false.
        assertFalse(appPrefs.getBoolean("is_supporter", false));
        click(support.findViewById(R.id.btn_support_close));
        assertFalse(support.isShowing());

        // once a day: the next start today does not ask again
        start();
        int prompts = 0;
        // Counts every dialog shown in this test that has the prompt's OK button; exactly one
        // means the second start skipped the prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.btn_support_ok) != null) prompts++;
        }
        assertEquals(1, prompts);
    }

    @Test
    public void hotspotAsksPermissionThenStarts() throws Exception {
        MainActivity a = start();
        View button = a.findViewById(R.id.btn_local_hotspot);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CompoundButton hotspot = dialog.findViewById(R.id.switch_hotspot);
        assertFalse(hotspot.isChecked());

        click(hotspot);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Request code 120 asks for NEARBY_WIFI_DEVICES; while the request is pending, the switch
        // stays off and enabled.
        assertEquals(120, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, asked.requestedPermissions);
        assertFalse(hotspot.isChecked());
        assertTrue(hotspot.isEnabled());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // the result delivered by hand.
        a.onRequestPermissionsResult(120, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run(100);
        // After the grant the app asks the user to toggle again instead of starting the hotspot
        // itself.
        assertEquals("Nearby_wifi_devices allowed.\nplease try again.", ShadowToast.getTextOfLatestToast());

        // the local-only hotspot is asked from WifiManager; Robolectric's WifiManager never answers,
        // so the dialog stays waiting: switch on and locked, spinner shown, no SSID yet
        click(hotspot);
        run(3000);
        assertTrue(hotspot.isChecked());
        assertFalse(hotspot.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb_circle).getVisibility());
        assertEquals("", ((TextView) dialog.findViewById(R.id.tv_ssid)).getText().toString());
        click(dialog.findViewById(R.id.btn_close_hotspot));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        MainActivity a = start();
        run(6000);  // past the About tooltip
        a.getOnBackPressedDispatcher().onBackPressed();
        run(100);
        // The first back press shows a balloon popup instead of finishing.
        PopupWindow balloon = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(balloon.isShowing());
        assertEquals(a.getString(R.string.backbutton_close),
                ((TextView) balloon.getContentView().findViewById(com.skydoves.balloon.R.id.balloon_text)).getText().toString());
        assertFalse(a.isFinishing());

        Thread.sleep(2100);  // the handler times the presses by the wall clock; too late: only the balloon again
        run(100);
        // Past the two-second window, this press only shows the balloon again; the next one, right
        // after it, finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        run(100);
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }
}
