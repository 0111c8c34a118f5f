/*
 * Robolectric tests that MainActivity's game list shows the disc images of the app's GAME folder
 * and leaves out other files, and that the not-found balloon appears when the folder holds no
 * games. Each test writes files, builds the activity, then waits in scanned until the background
 * scan has delivered. It then checks the RecyclerView's bound children and the windows known to
 * WindowManagerGlobal.
 */
package kr.co.tordevex.myps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void mountStorage() {
        // a phone's external storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creating the parent folders first lets a file be written under a folder such as GAME that
     * does not exist yet; the content is size zero bytes, and try-with-resources closes the stream
     * before returning.
     */
    static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Whether a window of the app (a balloon, a dialog) shows this text. */
    static boolean windowShows(String text) {
        // Searches every root view the window manager holds, so popups and dialogs attached
        // outside the activity's content view are found too.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (hasText(root, text)) return true;
        }
        return false;
    }

    static boolean hasText(View view, String text) {
        // contentEquals compares characters with the TextView's CharSequence, so a styled text
        // with the same characters also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            // Depth-first recursion that returns at the first matching descendant.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the game scan of MainAdapter has delivered its result. */
    static RecyclerView scanned(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.gridview_images);
        // Polls at most 100 times, about two seconds of wall time, letting the scan thread work
        // while the main looper runs what it posts; with an empty folder the count stays 0 and all
        // 100 rounds run.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more wait and idle so work posted after the items arrive, such as the balloon, has
        // also run.
        SystemClock.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not lay out the list by itself; measuring and laying it out at
        // 1080x1920 makes the adapter bind child views, so getChildAt returns tiles.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listsTheGamesOfTheGameFolder() throws Exception {
        File gameDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GAME");
        write(new File(gameDir, "Beta.iso"), 4096);
        write(new File(gameDir, "Alpha.iso"), 4096);
        write(new File(gameDir, "notes.txt"), 10);

        // setup drives create, start and resume, which set off the scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = scanned(activity);

        // notes.txt is not counted, and Alpha comes before Beta although Beta was written first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alpha.iso", ((TextView) list.getChildAt(0).findViewById(R.id.tv_game_title)).getText().toString());
        assertEquals("Beta.iso", ((TextView) list.getChildAt(1).findViewById(R.id.tv_game_title)).getText().toString());
        assertFalse(windowShows(activity.getString(R.string.str_game_not_found)));
    }

    @Test
    public void showsTheNoGamesBalloonForAnEmptyFolder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = scanned(activity);

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(windowShows(activity.getString(R.string.str_game_not_found)));
    }
}
