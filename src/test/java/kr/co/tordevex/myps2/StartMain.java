/*
 * Links every entry of the folder named by the games property, or of the working directory when it
 * is unset, into GAME under the app's external files folder. It then builds MainActivity with
 * setup and idles the main looper until the game grid has items or about five seconds pass. Last,
 * it lays the grid out at 1080 by 1920 and prints the game count, each tile's title and serial,
 * and the not-found balloon if one shows.
 */
package kr.co.tordevex.myps2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not part of the test suite): the games of the folder
 * named by -Dgames are linked into the app's GAME folder, MainActivity is created through the real
 * AppApplication, and what the main screen shows is printed. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File games = new File(System.getProperty("games", "."));
        File gameDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GAME");
        gameDir.mkdirs();
        // listFiles gives null when the folder is missing or isn't a directory, and then nothing
        // is linked.
        File[] files = games.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Entries are linked rather than copied; a name already present in GAME makes
            // createSymbolicLink throw.
            Files.createSymbolicLink(new File(gameDir, f.getName()).toPath(), f.getAbsoluteFile().toPath());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.gridview_images);
        // At most 100 rounds of 50 ms; with an empty folder the count stays 0 and every round
        // runs.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates tile views only in layout, and only the ones that fit this
        // height, so a long list prints fewer tiles than its count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("Main screen, games folder " + games.getAbsolutePath() + ": "
                + list.getAdapter().getItemCount() + " game(s)");
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            System.out.println("  tile " + (i + 1) + ": "
                    + ((TextView) tile.findViewById(R.id.tv_game_title)).getText()
                    + " [" + ((TextView) tile.findViewById(R.id.tv_game_serial)).getText() + "]");
        }
        if (MainActivityTest.windowShows(activity.getString(R.string.str_game_not_found))) {
            System.out.println("  balloon: " + activity.getString(R.string.str_game_not_found));
        }
    }
}
