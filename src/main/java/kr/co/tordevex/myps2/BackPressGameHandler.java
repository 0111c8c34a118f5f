/*
 * Handles back presses on the game screen with a confirm-to-exit step. The first press records its
 * time and floats a guide balloon. Any press within two seconds of that recorded time dismisses
 * the guide and finishes the activity. onBackPressed decides between the two paths from the stored
 * timestamp. showStartGuide and dismissGuide share the single balloon field, which the balloon's
 * dismiss listener also resets to null. A weak reference to the activity lets a press after the
 * activity is gone do nothing.
 */
package kr.co.tordevex.myps2;

import android.view.View;

import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.ref.WeakReference;

// =========================================================================
// BackPressGameHandler
// =========================================================================
public class BackPressGameHandler {
    // =========================================================================
    // 상수
    // =========================================================================
    private static final long EXIT_DELAY = 2000L;        // 2초
    /**
     * How long the guide stays visible before dismissing itself; equal to EXIT_DELAY, so the guide
     * disappears about when the exit window closes.
     */
    private static final long GUIDE_DURATION = 2000L;    // 2초

    // =========================================================================
    // 멤버 변수
    // =========================================================================
    private final WeakReference<ParentActivity> m_activityRef;  // Activity 참조
    /**
     * Resource id of the guide message, read with getString each time a balloon is built.
     */
    private final int m_resourceId;            // 안내문 리소스 ID
    /**
     * Timestamp of the press that opened the exit window. The initial 0 guarantees the first press
     * falls outside it.
     */
    private long m_backKeyPressedTime = 0;     // 마지막 백 키 누른 시간
    /**
     * Holds the visible balloon, or null once it dismisses itself or is removed by dismissGuide.
     */
    private Balloon m_currentBalloon = null;   // 현재 표시 중인 풍선

    public BackPressGameHandler(ParentActivity activity, int resourceId) {
        this.m_activityRef = new WeakReference<>(activity);
        this.m_resourceId = resourceId;
    }

    // =========================================================================
    // 백키 처리
    // =========================================================================
    public void onBackPressed() {
        ParentActivity activity = m_activityRef.get();
        // Returns without effect if the activity has been garbage-collected.
        if (activity == null) return;

        long currentTime = System.currentTimeMillis();

        // Strictly greater-than: a second press exactly 2000 ms after the first still exits. For
        // example, a first press at 5000 means a press at 7000 exits and a press at 7001 shows the
        // guide again.
        if (currentTime > m_backKeyPressedTime + EXIT_DELAY) {
            // ✅ 첫 번째 백 키 → 안내문 표시
            m_backKeyPressedTime = currentTime;
            // Only this branch updates the timestamp, so the exit branch leaves it as is.
            showStartGuide(activity);

        } else {
            // ✅ 두 번째 백 키 → 안내 제거 후 종료
            dismissGuide();
            // Removes the balloon before finishing, so nothing stays attached to the closing
            // window.
            activity.finish();
        }
    }

    // =========================================================================
    // 안내 풍선 표시
    // =========================================================================
    public void showStartGuide(ParentActivity activity) {
        // Returns early if a guide is still showing, which keeps a single balloon at a time.
        if (m_currentBalloon != null && m_currentBalloon.isShowing()) return;

        // Anchors to the full decor view, so the placement does not depend on which view has
        // focus.
        View anchorView = activity.getWindow().getDecorView();

        // The balloon follows the activity's lifecycle and fades in. It closes itself after
        // GUIDE_DURATION or on a tap, and its dismiss listener resets the field.
        m_currentBalloon = new Balloon.Builder(activity)
                .setArrowSize(0)                        // 화살표 없음
                .setWidth(Integer.MIN_VALUE)
                .setPadding(14)                         // 패딩
                .setTextSize(15f)                       // 텍스트 크기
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

        // Shown under the decor view's bottom edge, pulled up by 100 so it lands on screen.
        m_currentBalloon.showAlignBottom(anchorView, 0, -100);
    }


    // =========================================================================
    // 안내 제거
    // =========================================================================
    private void dismissGuide() {
        // Safe to call when the balloon already dismissed itself, because the listener has nulled
        // the field.
        if (m_currentBalloon != null) {
            m_currentBalloon.dismiss();
            m_currentBalloon = null;
        }
    }


}
