/*
 * Robolectric tests that drive the FTP screen (MyFtpActivity) and its server service end to end
 * over 127.0.0.1. Before each test, setUp writes a settings file that points the server at a free
 * port. A typical test then opens the screen, taps the server button and runs the service the
 * screen requested, then connects with either Apache FTPClient or the screen's own client. The
 * external files folder (root) is both where the screen reads its settings and, as the tests show,
 * the folder the server serves and the local list shows. Worker threads run in real time while the
 * main looper is paused, so the helpers poll and idle the looper until a condition holds. Every
 * service a test starts goes into services so that it is destroyed after the test.
 */
package kr.co.tordevex.myps2.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ipecho.IpEcho;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import kr.co.tordevex.myps2.EmulationScreenTest;
import kr.co.tordevex.myps2.ParentAdapter;
import kr.co.tordevex.myps2.R;

/** The FTP screen: server, its settings, client, remote files, scanned code, back and finish; servers on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerClientTest {
    /**
     * The application context, shared by all helpers for files, services and shadows.
     */
    private Application app;
    /**
     * The app's external files folder; tests create the files the server should serve here and
     * check results on disk here.
     */
    private File root;
    /**
     * The port the settings file gives the server, chosen fresh for each test in setUp.
     */
    private int port;
    /**
     * Each service controller a test starts, so stopServers can destroy it even when an assertion
     * fails midway.
     */
    private final List<ServiceController<MyFtpServerService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // External storage must be reported as mounted, or getExternalFilesDir can return null and
        // root would be unusable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        root = app.getExternalFilesDir(null);
        port = freePort();
        // Writes the settings with this test's port and no other keys, so every other setting
        // takes the screen's default.
        settings("");
    }

    @After
    public void stopServers() {
        // Destroying each remaining controller stops its server, so a listening socket does not
        // outlive the test. Tests that stop a server themselves first remove it from this list so
        // it is not destroyed twice.
        for (ServiceController<MyFtpServerService> service : services) service.destroy();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose an unused port. The socket is closed before returning,
        // so the port is free at that moment but is not reserved for the server.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Writes the server settings file the screen reads at start, on this test's port. */
    void settings(String more) throws Exception {
        // Builds the JSON by concatenation, with the port as a string value. For port 40000 and
        // more ",\"is_anonymous\":true" it writes {"ftp_port":"40000","is_anonymous":true}.
        write(new File(root, "Documents/ftp_server_settings.dat"), "{\"ftp_port\":\"" + port + "\"" + more + "}");
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders, such as Documents or games/saves, so callers can write
        // nested paths directly.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The connect dialog's saved history, decoded (Base64 of JSON). */
    String history() throws Exception {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped output still decodes to the JSON text.
        return new String(Base64.getMimeDecoder().decode(read(new File(app.getDir("ftp", 0), "ftp_client_history.dat"))), StandardCharsets.UTF_8);
    }

    /**
     * Runs every task that is due on the paused main looper without advancing its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * A condition that may throw checked exceptions, so conditions can read files or query
     * adapters without wrapping them.
     */
    interface Cond { boolean holds() throws Exception; }

    /** Idles the main looper until the condition holds, while worker threads run. */
    static void waitFor(Cond cond) throws Exception {
        // 1500 rounds with a 20 ms sleep give about 30 seconds of real time for worker threads,
        // plus the time spent idling. Idling before each check lets main-thread posts from those
        // workers land.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (cond.holds()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Idles first so a dialog posted to the looper exists before the latest one is taken. Callers
     * therefore always act on whichever dialog opened last.
     */
    static Dialog dialog() { idle(); return ShadowDialog.getLatestDialog(); }

    /**
     * The cast holds only for androidx AlertDialogs. Idling after the click lets the button's
     * handler and any dialog it opens run.
     */
    static void press(int which) { ((AlertDialog) dialog()).getButton(which).performClick(); idle(); }

    static String message(Dialog d) { return text(d.findViewById(android.R.id.message)); }

    MyFtpActivity open() {
        // setup() drives the activity through create, start and resume, so its views and initial
        // lists are in place.
        return Robolectric.buildActivity(MyFtpActivity.class, new Intent(app, MyFtpActivity.class)).setup().get();
    }

    /** Runs the service the screen asked for, as the system would. */
    ServiceController<MyFtpServerService> runService(MyFtpActivity activity) throws Exception {
        // The screen asks for the service with startService, which Robolectric only records. This
        // takes that intent, and fails if the screen asked for nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // Creates the service and delivers the recorded intent with flags 0 and start id 1, as the
        // system would on the first start.
        ServiceController<MyFtpServerService> service = Robolectric.buildService(MyFtpServerService.class, intent).create().startCommand(0, 1);
        services.add(service);
        // The server starts on its own thread, so this waits until the screen reports it running.
        waitFor(activity::isServerRunning);
        return service;
    }

    ServiceController<MyFtpServerService> startServer(MyFtpActivity activity) throws Exception {
        activity.findViewById(R.id.btn_server).performClick();
        return runService(activity);
    }

    static boolean connected(MyFtpActivity activity) {
        // The connect button's label switches to the stop text once the client is connected, and
        // that switch is the only connection state the tests read.
        return text(activity.findViewById(R.id.btn_ftp)).equals(activity.getString(R.string.str_btn_ftp_stop));
    }

    /** btn_ftp, then the connect button of the dialog with what it is prefilled with. */
    static void connect(MyFtpActivity activity) throws Exception {
        activity.findViewById(R.id.btn_ftp).performClick();
        dialog().findViewById(R.id.btn_ftp_connect).performClick();
        // Connection and login happen off the main thread, so this polls the button label. The
        // remote call then waits for the first listing to finish.
        waitFor(() -> connected(activity));
        remote(activity);
    }

    /** Names of the remote list once it is loaded and its folder counts are in. */
    static List<String> remote(MyFtpActivity activity) throws Exception {
        // The remote list's adapter is a ParentAdapter. contentSize and contentItem read its
        // entries as classExplorer items.
        ParentAdapter adapter = (ParentAdapter) ((RecyclerView) activity.findViewById(R.id.remote_folder)).getAdapter();
        waitFor(() -> {
            // A negative count marks a folder whose entry count is still being fetched. Waiting
            // until no count is negative and the list is non-empty means both the listing and
            // every count are done.
            for (int i = 0; i < adapter.contentSize(); i++) if (((classExplorer) adapter.contentItem(i)).count < 0) return false;
            return adapter.contentSize() > 0;
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.contentSize(); i++) names.add(((classExplorer) adapter.contentItem(i)).name);
        return names;
    }

    static List<String> remoteUntil(MyFtpActivity activity, String name, boolean present) throws Exception {
        // Re-reads the full list on each poll until the name appears (present true) or disappears
        // (present false).
        waitFor(() -> remote(activity).contains(name) == present);
        return remote(activity);
    }

    static View row(RecyclerView list, String name) {
        idle();
        // A RecyclerView only creates child views for rows it lays out. An exact 1080 by 6000
        // layout makes rows within that height children. A row further down would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(text(v.findViewById(R.id.tv_name)))) return v;
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens a remote row's menu (long press) and taps one of its buttons. */
    static void rowMenu(MyFtpActivity activity, String name, int button) {
        RecyclerView list = activity.findViewById(R.id.remote_folder);
        // A long press on a row's folder area opens that row's button strip.
        row(list, name).findViewById(R.id.ll_folder).performLongClick();
        // The row is looked up again after the long press, because the relayout can bind the name
        // to a different child view.
        View row = row(list, name);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_controls).getVisibility());
        row.findViewById(button).performClick();
        idle();
    }

    /** Texts of the snackbars shown while the clock runs on by the given time. */
    static Set<String> snackbars(Activity activity, long ms) {
        Set<String> seen = new HashSet<>();
        // With ms 500, views are scanned at clock offsets 0, 100, ..., 500 (six scans). The clock
        // ends 600 ms later. A snackbar that appears and goes between two scans is still caught as
        // long as it is on screen during one of them.
        for (long t = 0; t <= ms; t += 100) {
            collect(activity.getWindow().getDecorView(), seen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return seen;
    }

    static void collect(View v, Set<String> seen) {
        // Matches the Material snackbar text view by id, then walks every descendant, so snackbars
        // anywhere in the window are found.
        if (v.getId() == com.google.android.material.R.id.snackbar_text) seen.add(text(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), seen);
    }

    /** Open connections accepted by the server on the port (Linux /proc). */
    static long established(int port) throws Exception {
        // The /proc tables print the port in four uppercase hex digits. Port 2221 becomes ":08AD",
        // and the colon stops a match on a longer address ending.
        String local = String.format(":%04X", port);
        long n = 0;
        for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String l : Files.readAllLines(Paths.get(f))) {
                String[] c = l.trim().split("\\s+");
                // Column 1 is the local address and column 3 the state, where 01 is ESTABLISHED.
                // Only sockets whose local port is the server's are counted, which are the
                // server's accepted connections. A client's own socket has a different local port.
                // The header line never matches.
                if (c[1].endsWith(local) && c[3].equals("01")) n++;
            }
        }
        return n;
    }

    static FTPClient login(int port, String user, String pw) throws Exception {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        // Fails the test at once if the server rejects these credentials.
        assertTrue(client.login(user, pw));
        // Passive mode makes the client open the data connections to the server, which works on
        // loopback without the server calling back.
        client.enterLocalPassiveMode();
        return client;
    }

    // server
    @Test
    public void serverServesTheFilesFolderAndStopsOnSecondTap() throws Exception {
        // Placed in root so it shows up in the server's listing.
        write(new File(root, "hello.txt"), "hello ftp");
        MyFtpActivity activity = open();
        ServiceController<MyFtpServerService> service = startServer(activity);
        // Start id 2 follows the first start's id 1.
        service.startCommand(0, 2); // a second start while it runs leaves it to the stop below

        String url = "ftp:127.0.0.1:" + port;
        // The address shown on screen is ftp:, host and port. There is no ":a" suffix because
        // anonymous access is off in the written settings.
        assertEquals(url, text(activity.findViewById(R.id.tv_ftp_url)));
        assertEquals(activity.getString(R.string.str_btn_server_stop), text(activity.findViewById(R.id.btn_server)));
        // A running server has posted a notification under id 3.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));
        activity.findViewById(R.id.btn_qrcode).performClick();
        // The QR dialog shows the same address as text and renders a bitmap code for it.
        assertEquals(url, text(dialog().findViewById(R.id.tv_message)));
        assertTrue(((ImageView) dialog().findViewById(R.id.iv_barcode)).getDrawable() instanceof BitmapDrawable);

        // These are the default credentials, the same ones the reset in the settings test
        // restores.
        FTPClient client = login(port, "admin", "12345678");
        assertTrue(Arrays.asList(client.listNames()).contains("hello.txt"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", got));
        assertEquals("hello ftp", got.toString("UTF-8"));
        client.logout();
        client.disconnect();

        activity.findViewById(R.id.btn_server).performClick();
        // Stopping with a second tap only records a stopService request, so the test must consume
        // it and destroy the controller itself.
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Removed first so stopServers does not destroy it a second time.
        services.remove(service);
        service.destroy();
        waitFor(() -> !activity.isServerRunning());
        assertEquals(activity.getString(R.string.str_btn_server_start), text(activity.findViewById(R.id.btn_server)));
        // After the stop, a plain TCP connect to the port must be refused with ConnectException.
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("server still listening");
        } catch (ConnectException expected) {
        }
    }

    // settings: saved, used by the next start, reset
    @Test
    public void settingsAreSavedUsedByTheNextStartAndReset() throws Exception {
        MyFtpActivity activity = open();
        // A second free port, so the test can see that the new settings take effect.
        int port2 = freePort();
        activity.findViewById(R.id.btn_settings).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_ftp_port)).setText(String.valueOf(port2));
        ((EditText) d.findViewById(R.id.et_ftp_user)).setText("bob");
        ((EditText) d.findViewById(R.id.et_ftp_password)).setText("secret");
        // Each click flips a checkbox from its default. Per the saved file below, anonymous access
        // goes from off to on, and view-all-files and storage-capacity go from on to off. The
        // keep-screen box is also toggled, which the flag check after the start confirms.
        for (int id : new int[] { R.id.ck_anonymous_onoff, R.id.ck_viewallfiles_onoff, R.id.ck_show_storage_capacity, R.id.ck_keep_screen_onoff })
            d.findViewById(id).performClick();
        // The ":a" suffix appears in the address once anonymous access is on.
        assertEquals("ftp:127.0.0.1:" + port2 + ":a", text(d.findViewById(R.id.tv_local_ftp)));
        d.findViewById(R.id.btn_close).performClick();
        // Closing the dialog saves the settings; idling lets the screen redraw its address and its
        // storage line.
        idle();

        assertEquals("ftp:127.0.0.1:" + port2 + ":a", text(activity.findViewById(R.id.tv_ftp_url)));
        // Turning the storage-capacity option off hides the storage size line.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_sdcard_size).getVisibility());
        // The saved file is read back with Gson into the same config class, so the test checks
        // what was written to disk and not what is on screen.
        classMyFtpConfig saved = new Gson().fromJson(read(new File(root, "Documents/ftp_server_settings.dat")), classMyFtpConfig.class);
        assertEquals(String.valueOf(port2), saved.ftp_port);
        assertEquals("bob", saved.ftp_user);
        assertEquals("secret", saved.ftp_password);
        assertTrue(saved.is_anonymous);
        assertFalse(saved.is_viewallfiles);
        assertFalse(saved.is_storage_capacity);

        ServiceController<MyFtpServerService> service = startServer(activity);
        // The new port accepts an anonymous login, so the next start used the saved settings.
        login(port2, "anonymous", "guest").disconnect();
        // The keep-screen setting turned on the window's FLAG_KEEP_SCREEN_ON while the server
        // runs.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.findViewById(R.id.btn_settings).performClick();
        d = dialog();
        d.findViewById(R.id.btn_default).performClick();
        // The reset asks for confirmation, and the positive button carries it out.
        press(DialogInterface.BUTTON_POSITIVE);
        // The reset puts the defaults back into the still-open dialog's fields: port 2221,
        // anonymous off, and an address without ":a".
        assertEquals("2221", text(d.findViewById(R.id.et_ftp_port)));
        assertFalse(((Checkable) d.findViewById(R.id.ck_anonymous_onoff)).isChecked());
        assertEquals("ftp:127.0.0.1:2221", text(d.findViewById(R.id.tv_local_ftp)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_snackbar_reset_complete)));
        d.findViewById(R.id.btn_close).performClick();
        // Closing after a change while the server runs stops the server and shows a snackbar
        // saying so. The request is then taken from the stopped-service queue and the controller
        // destroyed.
        assertTrue(snackbars(activity, 500).contains(activity.getString(R.string.snack_server_stopped_settings)));
        assertNotNull(shadowOf(app).getNextStoppedService());
        services.remove(service);
        service.destroy();
        waitFor(() -> !activity.isServerRunning());

        saved = new Gson().fromJson(read(new File(root, "Documents/ftp_server_settings.dat")), classMyFtpConfig.class);
        assertEquals("2221", saved.ftp_port);
        assertEquals("admin", saved.ftp_user);
        assertEquals("12345678", saved.ftp_password);
        assertFalse(saved.is_anonymous);
        assertTrue(saved.is_viewallfiles && saved.is_storage_capacity);
        // The default passed to getBoolean is true, so false here shows the reset wrote
        // keep_screen_on as false.
        assertFalse(activity.getSharedPreferences("ftp_settings", 0).getBoolean("keep_screen_on", true));
    }

    // settings: public address through the stand-in, port test
    @Test
    public void publicAddressCheckAndPortTest() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class); // the phone is on Wi-Fi
        // The screen checks the network before looking up the public address. The shadow reports
        // the active network as Wi-Fi with internet access.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(ShadowNetworkCapabilities.newInstance())
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        MyFtpActivity activity = open();
        activity.findViewById(R.id.btn_settings).performClick();
        Dialog d = dialog();
        System.setProperty("http.proxyHost", "127.0.0.1");
        try (IpEcho echo = new IpEcho()) {
            // Nothing listens on a freshly freed port, so the request fails and the failure toast
            // must appear.
            System.setProperty("http.proxyPort", String.valueOf(freePort()));
            d.findViewById(R.id.btn_public_ip).performClick();
            waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.str_public_ip_failed)));

            // Pointing the proxy at the IpEcho instance lets the same lookup succeed.
            System.setProperty("http.proxyPort", String.valueOf(echo.port()));
            d.findViewById(R.id.btn_public_ip).performClick();
            waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.str_public_ip_success)));
            assertEquals("ftp:127.0.0.1:" + port, text(d.findViewById(R.id.tv_public_ftp)));
        } finally {
            // Cleared in finally so later tests in the same JVM do not send HTTP through a closed
            // port.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        d.findViewById(R.id.btn_public_ftp_port).performClick();
        // Without a running server, the port test shows a message dialog instead of testing.
        assertEquals(activity.getString(R.string.str_test_server_not_running_msg), message(dialog()));
        // The positive button of that message starts the server. runService then runs the service
        // the screen requested.
        press(DialogInterface.BUTTON_POSITIVE);
        runService(activity);

        // the stand-in saw this machine as 127.0.0.1, which the port test refuses
        d.findViewById(R.id.btn_public_ftp_port).performClick();
        assertEquals(activity.getString(R.string.str_test_no_ip_msg), message(dialog()));

        // a public address as a real service would give it; 127.0.0.2 still reaches this machine
        MyFtpUtils.getFtpServerConfig().public_ip = "127.0.0.2";
        d.findViewById(R.id.btn_public_ftp_port).performClick();
        // The check runs on a worker thread, so this polls the latest dialog. It first makes sure
        // that dialog has a message view, because other dialogs may be latest in between.
        waitFor(() -> dialog().findViewById(android.R.id.message) != null && message(dialog()).equals(activity.getString(R.string.str_test_success)));
    }

    // client: connect dialog, history, disconnect
    @Test
    public void clientConnectsToTheOwnServerSavesHistoryAndDisconnects() throws Exception {
        write(new File(root, "hello.txt"), "hello ftp");
        MyFtpActivity activity = open();
        startServer(activity);
        activity.findViewById(R.id.btn_ftp).performClick();
        Dialog d = dialog();
        // With the server running, the connect dialog is prefilled with its own loopback address,
        // port and credentials.
        assertEquals("127.0.0.1", text(d.findViewById(R.id.et_radio_host)));
        assertEquals(String.valueOf(port), text(d.findViewById(R.id.et_radio_port)));
        assertEquals("admin", text(d.findViewById(R.id.et_radio_user)));
        assertEquals("12345678", text(d.findViewById(R.id.et_radio_pw)));
        d.findViewById(R.id.btn_ftp_connect).performClick();
        waitFor(() -> connected(activity));
        // Documents exists on the server because setUp wrote the settings file into it. ".." is
        // the entry the list shows for its parent.
        assertTrue(remote(activity).containsAll(Arrays.asList("..", "Documents", "hello.txt")));
        // A successful connection adds an entry with that url to the saved history.
        assertTrue(history().contains("\"url\":\"ftp:127.0.0.1:" + port + "\""));

        activity.findViewById(R.id.btn_ftp).performClick();
        waitFor(() -> !connected(activity)); // the client logs out on an io thread first
        // Three seconds of snackbars: the client's end message must appear, and the server-status
        // message must not.
        Set<String> shown = snackbars(activity, 3000);
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.str_ftp_client_end)));
        assertFalse(shown.contains(activity.getString(R.string.str_ftp_server_check_status)));
        // Disconnecting clears the remote list.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.remote_folder)).getAdapter().getItemCount());
    }

    // client: history entry edited, used again (530), deleted
    @Test
    public void historyEntryCanBeEditedUsedAgainAndDeleted() throws Exception {
        MyFtpActivity activity = open();
        startServer(activity);
        connect(activity);
        activity.findViewById(R.id.btn_ftp).performClick();
        waitFor(() -> !connected(activity));

        activity.findViewById(R.id.btn_ftp).performClick();
        RecyclerView entries = dialog().findViewById(R.id.listview);
        // The history holds exactly one entry here, from the connect above.
        View entry = entries.getChildAt(0);
        assertEquals("ftp:127.0.0.1:" + port, text(entry.findViewById(R.id.tv_url_info)));
        entry.findViewById(R.id.btn_modify).performClick();
        Dialog modify = dialog();
        ((EditText) modify.findViewById(R.id.et_radio_pw)).setText("wrong");
        // Saving the edit keeps the connect dialog open, so the entry view below is still
        // attached.
        modify.findViewById(R.id.btn_popup_update).performClick();
        idle();
        entry.findViewById(R.id.btn_connect).performClick();
        // A failed login is reported by a dialog titled for FTP reply 530. It appears only after
        // the worker finishes, so the title view is checked for null first.
        waitFor(() -> dialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                && text(dialog().findViewById(androidx.appcompat.R.id.alertTitle)).equals(activity.getString(R.string.str_dialog_err_ftp_530_title)));
        assertFalse(connected(activity));
        // The edited password is saved to history even though the login with it failed.
        assertTrue(history().contains("\"pw\":\"wrong\""));

        press(DialogInterface.BUTTON_POSITIVE); // modify settings: the connect dialog again
        Dialog again = dialog();
        entries = again.findViewById(R.id.listview);
        entries.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // Deleting an entry asks for confirmation first.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, entries.getAdapter().getItemCount());
        again.findViewById(R.id.btn_ftp_close).performClick();
        // With its only entry deleted, the history file holds an empty JSON array.
        assertEquals("[]", history());
    }

    // remote files: browse, new folder, new file, rename, delete
    @Test
    public void remoteFilesBrowseCreateRenameDelete() throws Exception {
        write(new File(root, "games/a.bin"), "A");
        write(new File(root, "games/saves/s1.dat"), "S");
        MyFtpActivity activity = open();
        startServer(activity);
        connect(activity);
        RecyclerView list = activity.findViewById(R.id.remote_folder);

        row(list, "games").findViewById(R.id.ll_folder).performClick();
        // Inside a folder, the list puts ".." first, then folders, then files.
        assertEquals(Arrays.asList("..", "saves", "a.bin"), remoteUntil(activity, "a.bin", true));
        assertEquals("/games", text(activity.findViewById(R.id.tv_remote_path)));
        row(list, "..").findViewById(R.id.ll_folder).performClick();
        // Going up reloads root, which is confirmed by games being listed again.
        remoteUntil(activity, "games", true);

        activity.findViewById(R.id.btn_remote_newfolder).performClick();
        waitFor(() -> dialog().findViewById(R.id.et_folder_name) != null);
        ((EditText) dialog().findViewById(R.id.et_folder_name)).setText("made");
        press(DialogInterface.BUTTON_POSITIVE);
        remoteUntil(activity, "made", true);
        // Remote actions on this server change root itself, so results are checked on disk.
        assertTrue(new File(root, "made").isDirectory());

        activity.findViewById(R.id.btn_remote_newfile).performClick();
        waitFor(() -> dialog().findViewById(R.id.et_folder_name) != null && text(dialog().findViewById(R.id.et_folder_name)).endsWith(".txt"));
        ((EditText) dialog().findViewById(R.id.et_folder_name)).setText("memo");
        press(DialogInterface.BUTTON_POSITIVE);
        // Typing "memo" creates memo.txt, so the extension is added to the typed name.
        remoteUntil(activity, "memo.txt", true);
        assertTrue(new File(root, "memo.txt").isFile());

        rowMenu(activity, "memo.txt", R.id.btn_modify);
        ((EditText) dialog().findViewById(R.id.et_ftp_name)).setText("renamed.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        remoteUntil(activity, "renamed.txt", true);
        // A rename replaces the old file rather than copying it.
        assertFalse(new File(root, "memo.txt").exists());

        rowMenu(activity, "renamed.txt", R.id.btn_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        remoteUntil(activity, "renamed.txt", false);

        rowMenu(activity, "games", R.id.btn_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // games holds a subfolder and files, so deleting it removes the whole tree. The disk is
        // checked before the list.
        waitFor(() -> !new File(root, "games").exists());
        remoteUntil(activity, "games", false);
    }

    // remote files: download a file and a folder into the current local folder, sort
    @Test
    public void remoteFilesDownloadAndSort() throws Exception {
        write(new File(root, "notes.txt"), "N");
        write(new File(root, "games/a.bin"), "A");
        write(new File(root, "games/saves/s1.dat"), "S");
        MyFtpActivity activity = open();
        startServer(activity);
        connect(activity);

        rowMenu(activity, "notes.txt", R.id.btn_transfer);
        // The download goes into the local folder, which is root itself. Because notes.txt already
        // exists there, the copy is named notes(1).txt.
        waitFor(() -> new File(root, "notes(1).txt").exists());
        remoteUntil(activity, "notes(1).txt", true);
        assertEquals("N", read(new File(root, "notes(1).txt")));

        rowMenu(activity, "games", R.id.btn_transfer);
        // A folder download copies the tree recursively under games(1), including saves/s1.dat.
        remoteUntil(activity, "games(1)", true);
        assertEquals("A", read(new File(root, "games(1)/a.bin")));
        assertEquals("S", read(new File(root, "games(1)/saves/s1.dat")));

        List<String> before = remote(activity);
        activity.findViewById(R.id.btn_remote_sort).performClick();
        waitFor(() -> !remote(activity).equals(before));
        // After sorting, ".." stays first, then folders, then files, each group in descending name
        // order. For example, games(1) comes before games, and notes.txt before notes(1).txt.
        assertEquals(Arrays.asList("..", "games(1)", "games", "Documents", "notes.txt", "notes(1).txt"), remote(activity));
    }

    // remote files: a download and the new-folder name, asked while the folder counts still run
    @Test
    public void remoteFilesDownloadWhileFolderCountsRun() throws Exception {
        write(new File(root, "notes.txt"), "N");
        // Forty subfolders d00 to d39 give the folder counts enough work to still run during the
        // steps below. Each has its own notes.txt and NewFolder, names that also exist at root
        // level or would be default names there.
        for (int i = 0; i < 40; i++) {
            write(new File(root, String.format("d%02d/notes.txt", i)), "other");
            new File(root, String.format("d%02d/NewFolder", i)).mkdirs();
        }
        MyFtpActivity activity = open();
        startServer(activity);
        connect(activity);
        ParentAdapter adapter = (ParentAdapter) ((RecyclerView) activity.findViewById(R.id.remote_folder)).getAdapter();
        Cond counting = () -> {
            for (int i = 0; i < adapter.contentSize(); i++) if (((classExplorer) adapter.contentItem(i)).count < 0) return true;
            return false;
        };

        activity.findViewById(R.id.btn_remote_refresh).performClick();
        // The refresh starts counting again, and the transfer starts only once a count is still
        // negative.
        waitFor(counting);
        rowMenu(activity, "notes.txt", R.id.btn_transfer);
        waitFor(() -> {
            // Waits until notes(1).txt is listed and then requires counts to still be running, so
            // the download finished before the counting did.
            for (int i = 0; i < adapter.contentSize(); i++) if (((classExplorer) adapter.contentItem(i)).name.equals("notes(1).txt")) return counting.holds();
            return false;
        });
        activity.findViewById(R.id.btn_remote_newfolder).performClick();
        waitFor(() -> dialog().findViewById(R.id.et_folder_name) != null);
        // Root has no NewFolder, only its subfolders do, so the proposed name is the plain default
        // with no suffix.
        assertEquals("NewFolder", text(dialog().findViewById(R.id.et_folder_name)));
        // The download got the root notes.txt, not a copy from one of the subfolders.
        assertEquals("N", read(new File(root, "notes(1).txt")));
    }

    // remote files: the explorer closed while a download waits for the connection, the next connection
    // lists again; a folder download with a file the server cannot send is reported as failed
    @Test
    public void remoteFilesDownloadsThatDoNotFinish() throws Exception {
        write(new File(root, "notes.txt"), "N");
        write(new File(root, "broken/a.bin"), "A");
        // A symbolic link to a file that never exists, so the server cannot send gone.bin when the
        // folder is downloaded.
        Files.createSymbolicLink(new File(root, "broken/gone.bin").toPath(), new File(root, "removed.bin").toPath());
        MyFtpActivity activity = open();
        startServer(activity);
        connect(activity);
        // EmulationScreenTest.field is used to reach the remote explorer's mStateLock. Holding
        // that lock keeps the download task from running its step that needs it.
        Object lock = EmulationScreenTest.field(EmulationScreenTest.field(activity, "mRemoteExplorer"), "mStateLock");
        Dialog progress;
        synchronized (lock) { // the task lock, held by a task still running
            rowMenu(activity, "notes.txt", R.id.btn_transfer);
            progress = dialog();
            assertTrue(progress.isShowing());
            // Passed directly to the screen's handler while the download still waits on the lock.
            activity.rxHandleMessage(Message.obtain(null, 201)); // the client's message on close
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // The progress dialog is gone before the waiting task has run.
        assertFalse(progress.isShowing());
        waitFor(() -> new File(root, "notes(1).txt").exists());
        // An empty synchronized block returns only once no other thread holds the lock.
        synchronized (lock) { } // until the closed task lets go of the connection
        waitFor(() -> { // and the local list is read again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Each poll advances the clock by 300 ms so delayed posts run. It ends when no dialog
            // is showing, after the explorer closed and the local list was read.
            return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
        });
        // Reconnecting after the close lists the remote folder again.
        connect(activity);

        rowMenu(activity, "broken", R.id.btn_transfer);
        // Failing to send one file in a folder download ends with a snackbar whose text starts
        // with FTP_STREAM_NULL.
        waitFor(() -> snackbars(activity, 1000).stream().anyMatch(t -> t.startsWith("FTP_STREAM_NULL")));
    }

    // client: a scanned FTP code
    @Test
    public void scannedFtpCodeFillsTheConnectDialog() throws Exception {
        // Anonymous access is on, so the shown address carries the ":a" suffix that the scan then
        // passes on.
        settings(",\"is_anonymous\":true");
        MyFtpActivity activity = open();
        startServer(activity);
        String url = text(activity.findViewById(R.id.tv_ftp_url));
        assertEquals("ftp:127.0.0.1:" + port + ":a", url);

        activity.findViewById(R.id.btn_ftp).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_radio_host)).setText("");
        ((EditText) d.findViewById(R.id.et_radio_port)).setText("");
        // With the camera permission already granted, the scan button starts the scanner activity
        // for a result rather than asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        d.findViewById(R.id.btn_ftp_qrcode).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scan);
        // The scanner's reply is delivered with the code's text in SCAN_RESULT.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));
        idle();

        assertEquals("127.0.0.1", text(d.findViewById(R.id.et_radio_host)));
        assertEquals(String.valueOf(port), text(d.findViewById(R.id.et_radio_port)));
        // The ":a" suffix of the scanned address checks the anonymous box.
        assertTrue(((Checkable) d.findViewById(R.id.ck_anonymous)).isChecked());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_ready_to_connect)));
        d.findViewById(R.id.btn_ftp_connect).performClick();
        waitFor(() -> connected(activity));
    }

    // back
    @Test
    public void backLeavesSelectionFirstThenNeedsASecondPress() throws Exception {
        MyFtpActivity activity = open();
        RecyclerView local = activity.findViewById(R.id.local_folder);
        // The local list loads off the main thread, so this waits for its first rows.
        waitFor(() -> local.getAdapter().getItemCount() > 0);
        // A long press on the ".." row shows the selection button in the menu bar.
        row(local, "..").findViewById(R.id.ll_folder).performLongClick();
        View select = activity.findViewById(R.id.btn_enter_menubar);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_local_del_select).getVisibility());

        // The first back press only leaves selection mode and hides both bars.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_local_del_select).getVisibility());
        assertEquals(View.GONE, select.getVisibility());
        assertFalse(activity.isFinishing());
        // The second back press does not finish the screen. Idling lets whatever it posts run.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        // Only the third back press finishes the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // finish, with the client on a server this screen did not start
    @Test
    public void finishStopsTheServerAndClosesTheClient() throws Exception {
        MyFtpActivity activity = open();
        // The service is started directly with control and name extras, so the screen did not
        // start this server. The intent uses the port from setUp's settings file.
        ServiceController<MyFtpServerService> other = Robolectric.buildService(MyFtpServerService.class,
                new Intent(app, MyFtpServerService.class).putExtra("REQ_CONTROL", "SERVER_START").putExtra("REQ_NAME", "FTP SERVER")).create().startCommand(0, 1);
        services.add(other);
        // The server binds on its own thread, so this polls until a TCP connect succeeds. Each
        // probe socket is closed right away.
        waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
        connect(activity);
        // One ESTABLISHED socket on the server side, the connected client's control connection.
        assertEquals(1, established(port));

        activity.findViewById(R.id.btn_ftp_finish).performClick();
        assertTrue(activity.isFinishing());
        // Finishing stops the server service through stopService, even though this screen did not
        // start it.
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The client's connection closes after finishing, so the server side shows no ESTABLISHED
        // socket on the port.
        waitFor(() -> established(port) == 0);
    }
}
