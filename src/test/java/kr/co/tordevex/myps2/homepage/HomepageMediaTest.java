package kr.co.tordevex.myps2.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

import kr.co.tordevex.myps2.MainActivity;
import kr.co.tordevex.myps2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The help video page, opened by the "how-to" button of the main screen's About dialog. No network: the WebView is a stand-in that records what it is asked to load. */
@RunWith(RobolectricTestRunner.class)
public class HomepageMediaTest {
    static final String EMBED = "https://www.youtube.com/embed/bJVdMii3Ve0";

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Main screen, About button, "how-to" button: the page it starts. */
    static HomepageMedia openHowTo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_app_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_game_howto).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        HomepageMedia page = Robolectric.buildActivity(HomepageMedia.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static void touch(HomepageMedia page, int action, float y) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 160, y, 0));
    }

    @Test
    public void loadsTheVideoWithItsRefererAndReloadsItOnPull() {
        HomepageMedia page = openHowTo();
        WebView web = page.findViewById(R.id.webview_media);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(EMBED, shadow.getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://kr.co.tordevex.myps2"), shadow.getLastAdditionalHttpHeaders());

        // the page moves on (a time mark in the player), then the user pulls down from the top
        shadow.pushEntryToHistory(EMBED + "?start=30");
        SwipeRefreshLayout swipe = page.findViewById(R.id.swiperefresh_media);
        touch(page, MotionEvent.ACTION_DOWN, 100);
        for (int y = 120; y <= 440; y += 20) touch(page, MotionEvent.ACTION_MOVE, y);
        touch(page, MotionEvent.ACTION_UP, 440);
        assertTrue(swipe.isRefreshing());
        // SwipeRefreshLayout calls its listener at the end of the spinner's view animation, which
        // Robolectric does not run to its end: the listener (the page) is called as the layout would
        page.onRefresh();
        assertEquals(EMBED + "?start=30", shadow.getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://kr.co.tordevex.myps2"), shadow.getLastAdditionalHttpHeaders());
        assertFalse(swipe.isRefreshing());

        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenClosesOnASecondPress() {
        HomepageMedia page = openHowTo();
        ShadowWebView shadow = shadowOf((WebView) page.findViewById(R.id.webview_media));
        // a video in full screen: back first leaves full screen
        View video = new View(page);
        boolean[] hidden = {false};
        shadow.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        page.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent().getParent());
        assertTrue(hidden[0]);
        shadow.pushEntryToHistory(EMBED);
        shadow.pushEntryToHistory("https://www.youtube.com/watch?v=other"); // a link followed in the page

        page.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(EMBED, page.<WebView>findViewById(R.id.webview_media).getUrl());
        assertFalse(page.isFinishing());
        page.getOnBackPressedDispatcher().onBackPressed(); // no history left: hint only
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        assertTrue(shadowOf(page.getApplication()).getLatestPopupWindow().isShowing());
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** What the page's client answers a web page of origin asking for the microphone. */
    static String askMicrophone(WebChromeClient client, String origin) {
        String[] answer = {"none"};
        client.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }

    @Test
    public void givesTheMicrophoneOnlyToTheVideoPageAndOnlyWithThePermission() {
        HomepageMedia page = openHowTo();
        WebChromeClient client = shadowOf((WebView) page.findViewById(R.id.webview_media)).getWebChromeClient();
        assertEquals("deny", askMicrophone(client, "https://www.youtube.com")); // the app lacks the permission
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grant", askMicrophone(client, "https://www.youtube.com"));
        assertEquals("deny", askMicrophone(client, "https://other.example.org"));
    }
}
