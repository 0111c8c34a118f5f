/*
 * Image button that keeps clicking while it is held down. On ACTION_DOWN a touch listener posts a
 * runnable after the initial delay, and the runnable calls performClick and reposts itself every
 * repeat period. Release, cancel, dragging outside the bounds, or detaching from the window
 * removes the pending runnable through stopRepetition. With the defaults, the first repeat fires
 * 500 ms after touch-down and then every 50 ms.
 */
package kr.co.tordevex.myps2.utilsmy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class AutoRepeatButton extends AppCompatImageButton {

    private int mInitialDelayInMilliseconds = 500;
    private int mRepeatPeriodInMilliseconds = 50;
    /**
     * Bound to the main looper, so the runnable, and thus performClick, runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsRepeating = false;

    private final Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked again on each tick, so a disabled or released button stops even
            // if no UP event removed the callback; held for one second, clicks land at 500, 550
            // ... 1000 ms, eleven in all.
            if (isEnabled() && isPressed()) {
                performClick();
                mHandler.postDelayed(this, mRepeatPeriodInMilliseconds);
            } else {
                stopRepetition();
            }
        }
    };

    public AutoRepeatButton(Context context) {
        super(context);
        init();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Any queued runnable is cleared first so that a new press never leaves
                        // two repeat chains running.
                        stopRepetition();
                        mIsRepeating = true;
                        mHandler.postDelayed(mRepeatRunnable, mInitialDelayInMilliseconds);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        stopRepetition();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float x = event.getX();
                        float y = event.getY();
                        // Coordinates are relative to the view, so a point outside 0..width or
                        // 0..height means the finger has left the button.
                        if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
                            stopRepetition();
                        }
                        break;
                    }
                }
                // Returning false lets the button's own touch handling run too, which sets the
                // pressed state the runnable checks and still delivers the normal click on
                // release.
                return false;
            }
        });
    }

    private void stopRepetition() {
        mIsRepeating = false;
        mHandler.removeCallbacks(mRepeatRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRepetition();
        super.onDetachedFromWindow();
    }

    public void setInitialDelay(int initialDelayInMilliseconds) {
        mInitialDelayInMilliseconds = initialDelayInMilliseconds;
    }

    public void setRepeatPeriod(int repeatPeriodInMilliseconds) {
        mRepeatPeriodInMilliseconds = repeatPeriodInMilliseconds;
    }
}
