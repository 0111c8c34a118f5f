/*
 * Runs a two-step back-press exit: the first press shows a floating guide balloon, and a second
 * press within two seconds closes the activity. onBackPressed reads the press time against the
 * stored timestamp and either calls showStartGuide or calls dismissGuide and then finish. The
 * balloon field is shared state. It is cleared both by the balloon's own dismiss listener and by
 * dismissGuide, so showStartGuide can tell whether a guide is still visible. The activity is held
 * through a weak reference, so the handler does not keep a destroyed screen alive.
 */
package kr.co.tordevex.myps2;

import android.view.View;

import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.ref.WeakReference;

// =========================================================================
// BackPressCloseHandler
// =========================================================================
public class BackPressCloseHandler {
    // =========================================================================
    // 상수
    // =========================================================================
    private static final long EXIT_DELAY = 2000L;        // 2초
    /**
     * Auto-dismiss time for the guide, the same length as the exit window.
     */
    private static final long GUIDE_DURATION = 2000L;    // 2초

    // =========================================================================
    // 멤버 변수
    // =========================================================================
    private final WeakReference<ParentActivity> m_activityRef;  // Activity 참조
    /**
     * String resource shown as the guide text; resolved on each showing through the activity.
     */
    private final int m_resourceId;            // 안내문 리소스 ID
    /**
     * Starts at 0, so the first press is always later than 0 + 2000 ms and shows the guide.
     */
    private long m_backKeyPressedTime = 0;     // 마지막 백 키 누른 시간
    /**
     * Non-null only while a guide balloon exists; reset to null on dismiss.
     */
    private Balloon m_currentBalloon = null;   // 현재 표시 중인 풍선

    public BackPressCloseHandler(ParentActivity activity, int resourceId) {
        this.m_activityRef = new WeakReference<>(activity);
        this.m_resourceId = resourceId;
    }

    // =========================================================================
    // 백키 처리
    // =========================================================================
    public void onBackPressed() {
        ParentActivity activity = m_activityRef.get();
        // Once the activity has been collected, presses are ignored.
        if (activity == null) return;

        long currentTime = System.currentTimeMillis();

        // Example: a press at 10000 stores 10000; a press at 11500 (not above 12000) finishes; a
        // press at 12500 instead shows the guide again and restarts the window.
        if (currentTime > m_backKeyPressedTime + EXIT_DELAY) {
            // 첫 번째 백 키 → 안내문 표시
            m_backKeyPressedTime = currentTime;
            showStartGuide(activity);
        } else {
            // 두 번째 백 키 → 안내 제거 후 종료
            dismissGuide();
            activity.finish();
        }
    }

    // =========================================================================
    // 안내 풍선 표시
    // =========================================================================
    public void showStartGuide(ParentActivity activity) {
        // Skips building a second balloon while one is still on screen, so repeated calls don't
        // stack guides.
        if (m_currentBalloon != null && m_currentBalloon.isShowing()) return;

        // The window's decor view is the anchor, so the guide is placed against the whole screen
        // rather than one widget.
        View anchorView = activity.getWindow().getDecorView();

        // Ties the balloon to the activity's lifecycle, fades it, auto-dismisses it after
        // GUIDE_DURATION, and closes it on tap; the dismiss listener clears the field.
        m_currentBalloon = new Balloon.Builder(activity)
                .setArrowSize(0)
                .setWidth(Integer.MIN_VALUE)
                .setPadding(14)
                .setTextSize(15f)
                .setText(activity.getString(m_resourceId))
                .setBackgroundColorResource(R.color.white)
                .setTextColorResource(R.color.black)
                .setIconSize(20)
                .setIconSpace(10)
                .setAlpha(1.0f)
                .setElevation(10)
                .setCornerRadius(12f)
                .setFocusable(false)
                .setLifecycleOwner(activity)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setAutoDismissDuration(GUIDE_DURATION)
                .setDismissWhenClicked(true)
                .setOnBalloonDismissListener(() -> m_currentBalloon = null)
                .build();

        // Aligned to the bottom of the decor view and shifted up by 100 so it sits inside the
        // visible area.
        m_currentBalloon.showAlignBottom(anchorView, 0, -100);
    }

    // =========================================================================
    // 안내 제거
    // =========================================================================
    private void dismissGuide() {
        // No-op when no guide was created or it already dismissed itself.
        if (m_currentBalloon != null) {
            m_currentBalloon.dismiss();
            m_currentBalloon = null;
        }
    }

}
