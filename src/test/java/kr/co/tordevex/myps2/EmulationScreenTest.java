/*
 * Drives the emulation screen under Robolectric from launch to exit. Each test writes a tiny
 * ISO-9660 game image, starts NativeActivity with that image's path and, when asked, fires the
 * surface callbacks by hand. It then clicks, touches and sends keys, and checks views,
 * preferences, saved files and the values NativeApp reports. The controller field is shared by
 * start(), the tests and leave(); leave() runs both from the @After hook and for restarts inside a
 * test, so a test holds at most one live screen at a time. Posted main-looper work runs only when
 * idle() advances the clock, so UI actions are usually followed by an idle, and the pause state is
 * polled by waitPaused().
 */
package kr.co.tordevex.myps2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import kr.co.tordevex.myps2.controlsmy.UserButtonDefine;
import kr.co.tordevex.myps2.controlsmy.UserButtons;
import kr.co.tordevex.myps2.controlsmy.UserControls;

/**
 * The emulation screen as the main screen's game tile starts it (extra GamePath to an ISO image in
 * the GAME folder), run against the native stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class EmulationScreenTest {
    private ActivityController<NativeActivity> controller;

    /**
     * Runs before each test so the screen sees mounted external storage; the game image and the
     * Documents folder both live under getExternalFilesDir.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void leave() {
        // Walks the screen through pause, stop and destroy in lifecycle order. Tests that restart
        // the screen call this directly, then start() again.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Writes a small ISO-9660 image whose root directory holds SYSTEM.CNF with the given text. */
    static File iso(File file, String cnf) throws Exception {
        // Twenty 2048-byte sectors: sector 16 holds the primary volume descriptor, sector 18 the
        // root directory and sector 19 the file contents, so the image is 40960 bytes.
        byte[] img = new byte[20 * 2048];
        byte[] text = cnf.getBytes(StandardCharsets.US_ASCII);
        // Per ISO-9660, the descriptor starts with type byte 1 followed by the standard identifier
        // "CD001".
        img[16 * 2048] = 1;
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, img, 16 * 2048 + 1, 5);
        // The root directory record sits at offset 156 of the descriptor and points at sector 18
        // with a size of one sector.
        record(img, 16 * 2048 + 156, 18, 2048, "\0");
        int at = 18 * 2048;
        // The root holds "." (name byte 0) and ".." (name byte 1), each 34 bytes long by record(),
        // so SYSTEM.CNF's record starts at 18*2048 + 68.
        at += record(img, at, 18, 2048, "\0");
        at += record(img, at, 18, 2048, "\1");
        // The file's size is the exact length of the text, so a reader sees only the given
        // SYSTEM.CNF lines and not the zero padding after them.
        record(img, at, 19, text.length, "SYSTEM.CNF;1");
        System.arraycopy(text, 0, img, 19 * 2048, text.length);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(img);
        }
        return file;
    }

    /**
     * Writes one ISO-9660 directory record and returns its length, so callers can step to the next
     * record.
     */
    private static int record(byte[] img, int at, int lba, int size, String name) {
        // The record length is 33 fixed bytes plus the name, plus one pad byte when the name
        // length is even, which keeps the total even. For example, "\0" gives 33+1=34 and
        // "SYSTEM.CNF;1" gives 33+12+1=46.
        int len = 33 + name.length() + (name.length() % 2 == 0 ? 1 : 0);
        img[at] = (byte) len;
        for (int i = 0; i < 4; i++) {
            // Writes the little-endian bytes of the extent sector at offsets 2..5 and of the data
            // length at offsets 10..13, lowest byte first.
            img[at + 2 + i] = (byte) (lba >> (8 * i));
            img[at + 10 + i] = (byte) (size >> (8 * i));
        }
        img[at + 32] = (byte) name.length();
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, img, at + 33, name.length());
        return len;
    }

    /** Starts the screen as the main screen's tile does; with surface, the host then creates it. */
    private NativeActivity start(boolean surface) throws Exception {
        // The file name gives the title "Alpha Quest", and the BOOT2 line carries "SLUS_123.45".
        // The pause and gamepad tests expect the title "Alpha Quest" and the serial "SLUS-12345"
        // for this image.
        File game = iso(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GAME/Alpha Quest.iso"),
                "BOOT2 = cdrom0:\\SLUS_123.45;1\r\nVER = 1.00\r\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeActivity.class)
                .putExtra("GamePath", game.getAbsolutePath())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() takes the activity through create, start, resume and visible before any test
        // step.
        controller = Robolectric.buildActivity(NativeActivity.class, intent).setup();
        NativeActivity activity = controller.get();
        if (surface) {
            // The SDL surface is expected as the first child of fl_board.
            SDLSurface view = (SDLSurface) ((FrameLayout) activity.findViewById(R.id.fl_board)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // Robolectric creates no real surface, so the holder's callbacks are fired here with
            // the view's own size. This is what lets the game start.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        }
        // Gives posted work from creation and the surface callbacks 500 ms of main-looper time to
        // run.
        idle(500);
        return activity;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with meta state 0; it is recycled after dispatch because obtain()
        // takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, Rect rect) {
        // DOWN then UP at the rect's centre, which counts as one tap.
        touch(view, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(view, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    }

    /** Two fingers: pointer 0 holds (x0, y0), pointer 1 is at (x1, y), for a pinch. */
    static void pinch(View view, int action, float x0, float x1, float y) {
        // Pointer ids 0 and 1 are both fingers at the same y; only the x of each pointer differs.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after the coords: meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, touchscreen source, flags 0. Callers put pointer index 1 into the action
        // for POINTER_DOWN/UP, so the second finger is the one that goes down or lifts.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A private field of a view part, for what the view draws (pressed images, stick knobs, hit areas), or of another part. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there or a NoSuchFieldException ends the test. A wrong T shows up
        // later as a ClassCastException at the use site.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean waitPaused(boolean paused) throws InterruptedException {
        // Polls up to 100 times at 10 ms, about one second, and returns the state as it is then;
        // callers assert on that result, so a timeout fails the assertion instead of hanging.
        for (int i = 0; i < 100 && NativeApp.safeIsPaused() != paused; i++) Thread.sleep(10);
        return NativeApp.safeIsPaused();
    }

    static List<UserButtonDefine> userButtons(NativeActivity activity) {
        // Returns the live button list of the user layout, which sits as the first child of
        // cl_user_buttons. Edits made through the screen show up in a list fetched earlier, and
        // tests keep Rect references from it.
        return ((UserButtons) ((UserControls) activity.findViewById(R.id.cl_user_buttons)).getChildAt(0)).m_virtual_button;
    }

    static String describe(List<UserButtonDefine> buttons) {
        StringBuilder out = new StringBuilder();
        for (UserButtonDefine button : buttons) {
            // Each button adds its key id, its rect as "[l,t][r,b]" and then "T " when toggled or
            // " " otherwise. For example, key 96 at (370,170,430,230) gives "96[370,170][430,230]
            // ". Every entry ends in one space, so split(" ").length equals the button count.
            out.append(button.m_key_id).append(button.m_rects.toShortString()).append(button.m_toggle ? "T " : " ");
        }
        return out.toString();
    }

    @Test
    public void startsTheGameWhenItsSurfaceIsCreatedAndShowsTheFps() throws Exception {
        // Written before start() so the screen sees the preference when it builds its views.
        prefs().edit().putBoolean("joy_show_fps", true).commit();
        NativeActivity activity = start(false);
        assertEquals(0f, NativeApp.safeGetFPS(), 0f);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.fl_board)).getChildCount());

        SDLSurface view = (SDLSurface) ((FrameLayout) activity.findViewById(R.id.fl_board)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 800, 400);
        }
        assertEquals(60f, NativeApp.safeGetFPS(), 0f);
        TextView fps = activity.findViewById(R.id.tv_game_fps);
        // Polls up to 40 times, sleeping 100 ms and then idling the looper, about four seconds in
        // all, until the label gets text.
        for (int i = 0; i < 40 && fps.getText().length() == 0; i++) {
            Thread.sleep(100);
            idle(10);
        }
        assertEquals(View.VISIBLE, fps.getVisibility());
        assertEquals("60.00", fps.getText().toString());
    }

    /**
     * With the right stick enabled, each pad part sets only its own status cells while pressed,
     * clears them on release and leaves the sticks alone.
     */
    @Test
    public void builtInPadPressesAndReleasesItsControls() throws Exception {
        prefs().edit().putBoolean("joy_stick_r", true).commit();
        NativeActivity activity = start(true);
        MyJoyControl pad = activity.findViewById(R.id.myjoycontrol);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_layout_buttons).getVisibility());

        // d-pad (type 1): up
        Object dpad = field(pad, "m_joyPad");
        // Index 1 of the d-pad rects is the up cell, so pressing it sets status[1] alone out of
        // the 9 entries.
        Rect up = ((Rect[]) field(dpad, "m_rects"))[1];
        touch(pad, MotionEvent.ACTION_DOWN, up.centerX(), up.centerY());
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 0, 0, 0}, (int[]) field(dpad, "m_status"));
        touch(pad, MotionEvent.ACTION_UP, up.centerX(), up.centerY());
        assertArrayEquals(new int[9], (int[]) field(dpad, "m_status"));

        // face buttons: every cell of every layout type presses only itself, and no stick
        Object buttons = field(pad, "m_joyButtons");
        Object rightStick = field(pad, "m_joystick_R");
        // The status array is read once per type and checked after each touch, so the pad must
        // update that same array in place; a new array would leave these checks looking at stale
        // values.
        for (int type = 1; type <= 58; type++) {
            pad.setJoybuttonType(type);
            Rect[] cells = field(buttons, "m_rects");
            int[] status = field(buttons, "m_status");
            float knob = field(rightStick, "mPosX");
            for (int i = 0; i < cells.length; i++) {
                // Empty rects are cells that the current layout type does not use.
                if (cells[i].isEmpty()) continue;
                int[] expected = new int[cells.length];
                expected[i] = 1;
                touch(pad, MotionEvent.ACTION_DOWN, cells[i].centerX(), cells[i].centerY());
                assertArrayEquals("type " + type + " cell " + i, expected, status);
                // The right stick's knob x must not move while a face button is held.
                assertEquals(knob, (float) field(rightStick, "mPosX"), 0f);
                touch(pad, MotionEvent.ACTION_UP, cells[i].centerX(), cells[i].centerY());
                assertArrayEquals(new int[cells.length], status);
            }
        }

        // sticks: the knob follows the finger and comes back on release
        for (Object stick : new Object[]{field(pad, "m_joystick_L"), rightStick}) {
            // Touches 30 px above the stick centre; the knob y follows within 0.5 px and returns
            // exactly to the centre on release.
            float x = field(stick, "mCenterX"), y = field(stick, "mCenterY");
            touch(pad, MotionEvent.ACTION_DOWN, x, y - 30);
            assertEquals(y - 30, (float) field(stick, "mPosY"), 0.5f);
            touch(pad, MotionEvent.ACTION_UP, x, y - 30);
            assertEquals(y, (float) field(stick, "mPosY"), 0f);
        }

        for (int id : new int[]{R.id.btn_mame_start, R.id.btn_mame_select}) {
            View button = activity.findViewById(id);
            touch(button, MotionEvent.ACTION_DOWN, 5, 5);
            assertTrue(button.isPressed());
            touch(button, MotionEvent.ACTION_UP, 5, 5);
            assertFalse(button.isPressed());
        }

        // shoulder keys latched by the toggle: another finger lifting meanwhile keeps the latch
        pad.setJoyPadType(2);
        pad.setJoyPadToggle(true);
        Rect l1 = ((Rect[]) field(dpad, "m_rects"))[6];
        touch(pad, MotionEvent.ACTION_DOWN, l1.centerX(), l1.centerY());
        pinch(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), l1.centerX(), pad.getWidth() / 2f, l1.centerY());
        pinch(pad, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), l1.centerX(), pad.getWidth() / 2f, l1.centerY());
        touch(pad, MotionEvent.ACTION_UP, l1.centerX(), l1.centerY());
        // Still 1 after both fingers lift, because the latch ignores another finger's POINTER_UP
        // and its own UP. A later full tap clears it.
        assertEquals(1, ((int[]) field(dpad, "m_status"))[6]);
        tap(pad, l1);
        assertEquals(0, ((int[]) field(dpad, "m_status"))[6]);
    }

    /**
     * Moves, scales, deletes, latches and adds user buttons, saves them, and checks that landscape
     * and portrait each load their own file while default restores the first layout.
     */
    @Test
    public void userLayoutIsEditedSavedAndLoadedBackPerOrientation() throws Exception {
        NativeActivity activity = start(true);
        UserControls controls = activity.findViewById(R.id.cl_user_buttons);
        // Opens the left option panel, switches the user layout on and enters edit mode. After
        // that the user controls are visible and the built-in pad is gone.
        activity.findViewById(R.id.btn_option_left).performClick();
        activity.findViewById(R.id.btn_option_control_enable).performClick();
        activity.findViewById(R.id.btn_option_control_edit).performClick();
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_layout_buttons).getVisibility());
        List<UserButtonDefine> buttons = userButtons(activity);
        String defaults = describe(buttons);

        // move the circle to the middle, then pinch it to 1.25 times its size
        activity.findViewById(R.id.btn_control_move).performClick();
        // This Rect is the button's live object, so the moves below change it in place.
        Rect circle = buttons.get(0).m_rects;
        touch(controls, MotionEvent.ACTION_DOWN, circle.centerX(), circle.centerY());
        touch(controls, MotionEvent.ACTION_MOVE, 400, 200);
        touch(controls, MotionEvent.ACTION_UP, 400, 200);
        // The 60x60 circle is centred on the finger's end point (400,200): 400-30=370 and
        // 200-30=170.
        assertEquals(new Rect(370, 170, 430, 230), circle);
        activity.findViewById(R.id.btn_control_scale).performClick();
        touch(controls, MotionEvent.ACTION_DOWN, 400, 200);
        // The fingers start 200 px apart (400 and 600) and spread to 250 px through moves at
        // 620..650, a 1.25 ratio. The assertion then checks only that the width grew past 60 and
        // the centre stayed at x=400.
        pinch(controls, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600, 200);
        for (int x = 620; x <= 650; x += 10) pinch(controls, MotionEvent.ACTION_MOVE, 400, x, 200);
        pinch(controls, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 650, 200);
        touch(controls, MotionEvent.ACTION_UP, 400, 200);
        assertTrue(circle.width() > 60 && circle.centerX() == 400);

        // delete the cross
        activity.findViewById(R.id.btn_control_delete).performClick();
        // In delete mode, tapping button 1 asks for confirmation, and confirming removes it, so
        // the list is one shorter than the default count taken from describe().
        tap(controls, buttons.get(1).m_rects);
        confirm();
        assertEquals(defaults.split(" ").length - 1, buttons.size());

        // latch the triangle: one tap holds it, the next releases it
        activity.findViewById(R.id.btn_control_toggle).performClick();
        // After the deletion, index 1 holds the next default button, kept here as triangle.
        UserButtonDefine triangle = buttons.get(1);
        tap(controls, triangle.m_rects);
        confirm();
        // The second click on the toggle mode button comes before the taps below, which then press
        // and release the button instead of opening the toggle dialog.
        activity.findViewById(R.id.btn_control_toggle).performClick();
        assertTrue(triangle.m_toggle);
        tap(controls, triangle.m_rects);
        assertEquals(1, triangle.m_status);
        tap(controls, triangle.m_rects);
        assertEquals(0, triangle.m_status);
        // ... and another finger lifting meanwhile keeps the latch
        touch(controls, MotionEvent.ACTION_DOWN, triangle.m_rects.centerX(), triangle.m_rects.centerY());
        pinch(controls, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), triangle.m_rects.centerX(), 300, triangle.m_rects.centerY());
        pinch(controls, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), triangle.m_rects.centerX(), 300, triangle.m_rects.centerY());
        touch(controls, MotionEvent.ACTION_UP, triangle.m_rects.centerX(), triangle.m_rects.centerY());
        assertEquals(1, triangle.m_status);
        tap(controls, triangle.m_rects);
        assertEquals(0, triangle.m_status);

        // add a cross from the palette: it comes in the middle
        activity.findViewById(R.id.btn_control_add).performClick();
        idle(100);
        Dialog palette = ShadowDialog.getLatestDialog();
        ((RecyclerView) palette.findViewById(R.id.rv_color_palette)).getChildAt(2).findViewById(R.id.btn_picker_button).performClick();
        confirm();
        assertEquals(96, buttons.get(buttons.size() - 1).m_key_id);
        assertEquals(new Rect(370, 170, 430, 230), buttons.get(buttons.size() - 1).m_rects);

        activity.findViewById(R.id.btn_control_save).performClick();
        confirm();
        String edited = describe(buttons);
        File documents = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Documents");
        // Saving in landscape writes Documents/ps2_user_control.dat under the app's external files
        // folder.
        assertTrue(new File(documents, "ps2_user_control.dat").exists());

        // Destroys and restarts the screen; the edited layout must come back from the saved file.
        leave();
        activity = start(true);
        assertEquals(edited, describe(userButtons(activity)));

        // portrait keeps its own layout and file
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(500);
        assertEquals(new Rect(340, 740, 400, 800), userButtons(activity).get(0).m_rects);
        activity.findViewById(R.id.btn_control_save).performClick();
        confirm();
        // The portrait layout has its own file, and going back to landscape must still show the
        // edited layout.
        assertTrue(new File(documents, "ps2_user_control_portrait.dat").exists());
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(500);
        assertEquals(edited, describe(userButtons(activity)));

        // Default, once confirmed, restores the first layout, and a fresh start afterwards loads
        // that same default.
        activity.findViewById(R.id.btn_control_default).performClick();
        confirm();
        assertEquals(defaults, describe(userButtons(activity)));
        leave();
        assertEquals(defaults, describe(userButtons(start(true))));
    }

    /**
     * Moves a button in non-edit move mode, disables the user layout, then starts a new game and
     * checks that the saved layout comes back unchanged.
     */
    @Test
    public void closingTheLeftPanelWithTheBuiltInPadKeepsTheSavedUserLayout() throws Exception {
        NativeActivity activity = start(true);
        activity.findViewById(R.id.btn_option_left).performClick();
        activity.findViewById(R.id.btn_option_control_enable).performClick();
        activity.findViewById(R.id.btn_control_move).performClick();
        idle(500);
        UserControls controls = activity.findViewById(R.id.cl_user_buttons);
        Rect circle = userButtons(activity).get(0).m_rects;
        touch(controls, MotionEvent.ACTION_DOWN, circle.centerX(), circle.centerY());
        touch(controls, MotionEvent.ACTION_MOVE, 400, 200);
        touch(controls, MotionEvent.ACTION_UP, 400, 200);
        // Disabling takes the snapshot compared after the restart.
        activity.findViewById(R.id.btn_option_control_disable).performClick();
        String saved = describe(userButtons(activity));
        assertEquals(new Rect(370, 170, 430, 230), circle);
        leave();

        // next game, built-in pad: the user layout view is never laid out
        activity = start(true);
        // Three clicks on the left option button open, close and reopen the panel. The close
        // happens with the built-in pad showing and the user layout view never laid out, yet
        // enabling it afterwards must show the saved layout.
        activity.findViewById(R.id.btn_option_left).performClick();
        activity.findViewById(R.id.btn_option_left).performClick();
        activity.findViewById(R.id.btn_option_left).performClick();
        activity.findViewById(R.id.btn_option_control_enable).performClick();
        idle(500);
        assertEquals(saved, describe(userButtons(activity)));
    }

    /**
     * The back button pauses the game into an overlay that shows the title and serial and lets
     * slot 1 be saved and loaded; continue resumes the game and exit finishes the screen.
     */
    @Test
    public void pauseOverlayShowsTheGameAndSavesAndLoadsASlot() throws Exception {
        NativeActivity activity = start(true);
        activity.findViewById(R.id.btn_mame_back).performClick();
        idle(100);
        assertTrue(waitPaused(true));
        assertEquals("Alpha Quest", text(activity.getWindow().getDecorView(), R.id.tv_game_title));
        assertEquals("SLUS-12345", text(activity.getWindow().getDecorView(), R.id.tv_game_serial));
        // Clicking the serial copies it to the clipboard as plain text.
        activity.findViewById(R.id.tv_game_serial).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("SLUS-12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        RecyclerView slots = activity.findViewById(R.id.rv_saveload);
        View row = slots.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.str_empty_slot), text(row, R.id.tv_pause_date));
        assertFalse(row.findViewById(R.id.btn_pause_load).isEnabled());
        // Slot rows start empty with load disabled; saving row 0 and confirming creates the file
        // for slot 1.
        row.findViewById(R.id.btn_pause_save).performClick();
        idle(100);
        confirm();
        // The row is fetched again after the save, because the adapter may bind the position to
        // another view holder.
        row = slots.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(new File(NativeApp.safeGetGamePathSlot(1)).exists());
        assertNotEquals(activity.getString(R.string.str_empty_slot), text(row, R.id.tv_pause_date));
        assertTrue(row.findViewById(R.id.btn_pause_load).isEnabled());
        // Only the saved slot enables load; row 1 stays disabled.
        assertFalse(slots.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_pause_load).isEnabled());

        row.findViewById(R.id.btn_pause_load).performClick();
        // Loading closes the overlay and resumes the game, as continue does below.
        assertNull(activity.findViewById(R.id.rv_saveload));
        assertFalse(waitPaused(false));

        activity.findViewById(R.id.btn_mame_back).performClick();
        assertTrue(waitPaused(true));
        activity.findViewById(R.id.btn_pause_continue).performClick();
        assertNull(activity.findViewById(R.id.rv_saveload));
        assertFalse(waitPaused(false));

        activity.findViewById(R.id.btn_mame_back).performClick();
        activity.findViewById(R.id.btn_pause_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each control of the joystick dialog takes effect at once in NativeApp, in preferences or on
     * the pad, with no confirm step.
     */
    @Test
    public void joystickDialogChangesPreferencesCoreAndPad() throws Exception {
        NativeActivity activity = start(true);
        MyJoyControl pad = activity.findViewById(R.id.myjoycontrol);
        activity.findViewById(R.id.btn_mame_joystick).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();

        boolean osd = NativeApp.safeGetOSD(), cheats = NativeApp.safeGetEnableCheats();
        CompoundButton osdSwitch = dialog.findViewById(R.id.ck_game_osd);
        assertEquals(osd, osdSwitch.isChecked());
        osdSwitch.performClick();
        dialog.findViewById(R.id.ck_game_cheats).performClick();
        assertEquals(!osd, NativeApp.safeGetOSD());
        assertEquals(!cheats, NativeApp.safeGetEnableCheats());

        dialog.findViewById(R.id.ck_show_fps).performClick();
        assertTrue(prefs().getBoolean("joy_show_fps", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_game_fps).getVisibility());

        dialog.findViewById(R.id.ck_joystick_button).performClick();
        // Switching the built-in buttons off stores false, and a touch on the cell at index 6 then
        // leaves all 20 status cells at 0.
        assertFalse(prefs().getBoolean("joy_buttons", true));
        Rect cross = ((Rect[]) field(field(pad, "m_joyButtons"), "m_rects"))[6];
        touch(pad, MotionEvent.ACTION_DOWN, cross.centerX(), cross.centerY());
        assertArrayEquals(new int[20], (int[]) field(field(pad, "m_joyButtons"), "m_status"));
        touch(pad, MotionEvent.ACTION_UP, cross.centerX(), cross.centerY());

        ((Spinner) dialog.findViewById(R.id.spinner_setting_aspect)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_joystick_dpad)).setSelection(2);
        idle(100);
        assertEquals(3, NativeApp.safeGetAspectRatio());
        assertEquals("3", prefs().getString("dpad_type", "1"));
        assertEquals(3, (int) field(field(pad, "m_joyPad"), "mType"));

        // the buttons' opacity bar, dragged to its end
        dialog.findViewById(R.id.btn_tab_opacity).performClick();
        idle(100);
        SeekBar bar = dialog.findViewById(R.id.sb_joystick_opacity_buttons);
        // Drags from near the left edge to past the right end, which clamps the bar at its
        // maximum: 255 stored, shown as "100%" and full alpha on the pad.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 10, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() + 10, bar.getHeight() / 2f);
        assertEquals(255, prefs().getInt("joy_opacity_button", 0));
        assertEquals("100%", text(dialog.getWindow().getDecorView(), R.id.tv_opacity_buttons_value));
        assertEquals(1f, activity.findViewById(R.id.cl_layout_buttons).getAlpha(), 0f);

        // On the control tab, turning on the user layout hides the built-in pad and shows the user
        // buttons.
        dialog.findViewById(R.id.btn_tab_control).performClick();
        dialog.findViewById(R.id.ck_show_user_control).performClick();
        idle(500);
        assertTrue(prefs().getBoolean("user_control", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_user_buttons).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_layout_buttons).getVisibility());
    }

    /**
     * Clicks the button in the group whose text equals label and returns it. If no button matches,
     * it throws an AssertionError carrying the label, which fails the test.
     */
    static MaterialButton choose(Dialog dialog, int group, String label) {
        ViewGroup flex = dialog.findViewById(group);
        for (int i = 0; i < flex.getChildCount(); i++) {
            MaterialButton button = (MaterialButton) flex.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return button;
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Returns the text of the first checked button in the group, or null if none is checked.
     */
    static String checked(Dialog dialog, int group) {
        ViewGroup flex = dialog.findViewById(group);
        for (int i = 0; i < flex.getChildCount(); i++) {
            MaterialButton button = (MaterialButton) flex.getChildAt(i);
            if (button.isChecked()) return button.getText().toString();
        }
        return null;
    }

    /**
     * Each choice in the system dialog is sent to the core at once, and reopening the dialog reads
     * the choices back from the core.
     */
    @Test
    public void systemDialogSendsChoicesToTheCoreAndShowsThemWhenReopened() throws Exception {
        NativeActivity activity = start(true);
        activity.findViewById(R.id.btn_option_right).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        choose(dialog, R.id.flex_limitermode, "Turbo");
        choose(dialog, R.id.flex_render_upscale, "2x");
        choose(dialog, R.id.flex_render_preloading, "Full");
        choose(dialog, R.id.flex_speedhack_eecyclerate, "2");
        choose(dialog, R.id.flex_speedhack_eecycleskip, "1");
        choose(dialog, R.id.flex_render_gpu, "Software");
        // The asserted mapping from label to core value: Turbo 1, 2x 2.0, Full 2, "2" 2, "1" 1,
        // Software 13.
        assertEquals(1, NativeApp.safeGetSpeedhackLimitermode());
        assertEquals(2.0f, NativeApp.safeGetRenderUpscalemultiplier(), 0f);
        assertEquals(2, NativeApp.safeGetRenderPreloading());
        assertEquals(2, NativeApp.safeGetSpeedhackEecyclerate());
        assertEquals(1, NativeApp.safeGetSpeedhackEecycleskip());
        assertEquals(13, NativeApp.safeGetRenderGpu());
        // With Software chosen, the upscale group is disabled and the preloading group is dimmed
        // to half alpha; choosing Vulkan (14) enables upscale again.
        assertFalse(dialog.findViewById(R.id.flex_render_upscale).isEnabled());
        assertEquals(0.5f, dialog.findViewById(R.id.flex_render_preloading).getAlpha(), 0f);

        dialog.findViewById(R.id.btn_video_close).performClick();
        activity.findViewById(R.id.btn_option_right).performClick();
        idle(100);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Turbo", checked(dialog, R.id.flex_limitermode));
        assertEquals("Software", checked(dialog, R.id.flex_render_gpu));
        assertEquals("2x", checked(dialog, R.id.flex_render_upscale));
        assertEquals("Full", checked(dialog, R.id.flex_render_preloading));
        assertEquals("2", checked(dialog, R.id.flex_speedhack_eecyclerate));
        assertEquals("1", checked(dialog, R.id.flex_speedhack_eecycleskip));
        assertFalse(dialog.findViewById(R.id.flex_render_upscale).isEnabled());
        choose(dialog, R.id.flex_render_gpu, "Vulkan");
        assertEquals(14, NativeApp.safeGetRenderGpu());
        assertTrue(dialog.findViewById(R.id.flex_render_upscale).isEnabled());
    }

    /**
     * Device id 7 matches the InputDevice registered in the gamepad test. The scan code and meta
     * state are 0, and times are 0 because only action, code, repeat and flags matter here.
     */
    static KeyEvent key(int action, int code, int repeat, int flags) {
        return new KeyEvent(0, 0, action, code, repeat, 0, 7, 0, flags, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * Gamepad keys and stick motion are consumed while playing; a long-pressed SELECT pauses the
     * game, after which stick motion is no longer consumed.
     */
    @Test
    public void gamepadKeysAndSticksGoToTheControllerManager() throws Exception {
        NativeActivity activity = start(true);
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));

        InputDevice device = new InputDevice.Builder().setId(7).setName("Gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        // The device must be known to the InputManager before a stick event from id 7 is sent.
        Shadow.<ShadowInputManager>extract(activity.getSystemService(InputManager.class)).addInputDevice(device);
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // One pointer with AXIS_X at 0.5, sent as a joystick MOVE from device 7.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(activity.dispatchGenericMotionEvent(stick));

        // SELECT held opens the pause overlay, which then keeps the keys from the game
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, 0, 0));
        // The repeat with FLAG_LONG_PRESS is what marks SELECT as held; the first DOWN alone is a
        // normal press.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, 1, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(waitPaused(true));
        assertEquals("SLUS-12345", text(activity.getWindow().getDecorView(), R.id.tv_game_serial));
        // While the overlay is open, the same stick event returns false.
        assertFalse(activity.dispatchGenericMotionEvent(stick));
    }

    /**
     * The first back press shows the balloon hint and keeps the screen; a second press finishes
     * it.
     */
    @Test
    public void backShowsTheBalloonAndASecondBackLeaves() throws Exception {
        NativeActivity activity = start(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(100);
        PopupWindow balloon = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(balloon.isShowing());
        assertEquals(activity.getString(R.string.backbutton_game),
                text(balloon.getContentView(), com.skydoves.balloon.R.id.balloon_text));
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * When the native libraries are reported missing, the screen shows only the library error
     * dialog, builds no game board and finishes on OK.
     */
    @Test
    public void withoutTheLibrariesOnlyTheErrorDialogShowsAndOkLeaves() {
        // The load result is this public flag; the libraries are loaded once per class loader, so it
        // is set false here as a failed System.loadLibrary leaves it.
        NativeApp.libraryLoaded = false;
        // The intent has no GamePath; the screen must stop at the error dialog before it reads any
        // extras.
        try {
            controller = Robolectric.buildActivity(NativeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), NativeActivity.class)).setup();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(controller.get().getString(R.string.str_popup_app_library_error_message),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertNull(controller.get().findViewById(R.id.fl_board));
            confirm();
            assertTrue(controller.get().isFinishing());
        } finally {
            // Restored in finally so that later tests in the same class loader see the libraries
            // as loaded, even when an assertion here fails.
            NativeApp.libraryLoaded = true;
        }
    }
}
