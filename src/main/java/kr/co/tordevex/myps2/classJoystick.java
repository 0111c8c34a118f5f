/*
 * A virtual stick drawn on a canvas that turns one finger's position into up to two pressed
 * directional pad buttons with an analog pressure. setRect must run first to size the outer ring
 * and the knob. onTouchEventDown records which pointer owns the stick, onTouchEventMove follows
 * only that pointer, and onTouchEventUp re-centres the knob and releases all four buttons. Each
 * move releases all four buttons and then presses the ones for the current direction through
 * NativeApp.safeSetPadButton.
 */
package kr.co.tordevex.myps2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class classJoystick {
    private final Paint mPaint;
    private float mRadius;
    private float mButtonRadius;
    private float mCenterX;
    private float mCenterY;
    private float mPosX;
    private float mPosY;
    private final int mButtonColor;
    private final int mPadColor;
    /**
     * The four button codes passed to the native pad call; the caller decides which codes they
     * are.
     */
    private final int PAD_UP;
    private final int PAD_RIGHT;
    private final int PAD_DOWN;
    private final int PAD_LEFT;
    /**
     * Up to two buttons chosen by calculateDirection, where -1 marks an unused entry.
     */
    private final int[] m_selected;
    /**
     * Pointer id that owns the stick, or -1 when no finger is down.
     */
    private int m_fingerId = -1; // ActivePointerId

    public classJoystick(int up, int right, int down, int left) {
        this.PAD_UP = up;
        this.PAD_RIGHT = right;
        this.PAD_DOWN = down;
        this.PAD_LEFT = left;

        this.mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);

        this.mPadColor = Color.parseColor("#626262");
        this.mButtonColor = Color.parseColor("#89BCC0");

        m_selected = new int[2];
    }

    public void setRect(int left, int top, int width, int height) {
        // 40% of the half width becomes the knob radius and the remaining 60% becomes the travel
        // radius; width 200 gives a knob radius of 40 and a ring radius of 60, centred in the
        // rectangle.
        this.mRadius = width / 2f;
        final int PAD_RATIO = 40;
        this.mButtonRadius = (PAD_RATIO / 100f) * mRadius;
        this.mRadius *= (100 - PAD_RATIO) / 100f;
        this.mCenterX = left + (width / 2f);
        this.mCenterY = top + (height / 2f);
        this.mPosX = mCenterX;
        this.mPosY = mCenterY;
    }

    public void onDraw(Canvas canvas) {
        mPaint.setColor(mPadColor);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);

        mPaint.setColor(mButtonColor);
        canvas.drawCircle(mPosX, mPosY, mButtonRadius, mPaint);
    }

    public void move(int posX, int posY) {
        this.mPosX = posX;
        this.mPosY = posY;

        float displacement = (float) Math.hypot((mPosX - mCenterX), (mPosY - mCenterY));

        // The knob is clamped to the ring edge along the same line, but displacement keeps the
        // unclamped distance, and that distance later sets the pressure.
        if (displacement > mRadius) {
            float ratio = mRadius / displacement;
            mPosX = mCenterX + (mPosX - mCenterX) * ratio;
            mPosY = mCenterY + (mPosY - mCenterY) * ratio;
        }

        // The angle points from the finger towards the centre: a finger left of centre gives 0
        // degrees, above gives 90, right gives 180 or -180, and below gives -90, because screen y
        // grows downward.
        float radian = (float) Math.atan2((mCenterY - mPosY), (mCenterX - mPosX));
        calculateDirection(Math.toDegrees(radian), displacement);
    }

    public void onTouchEventReset() {
        NativeApp.safeSetPadButton(PAD_UP, 0, false);
        NativeApp.safeSetPadButton(PAD_RIGHT, 0, false);
        NativeApp.safeSetPadButton(PAD_DOWN, 0, false);
        NativeApp.safeSetPadButton(PAD_LEFT, 0, false);
    }

    public void onTouchEventDown(int posX, int posY, int pointId) {
        this.m_fingerId = pointId;
        move(posX, posY);
    }

    public void onTouchEventMove(int posX, int posY, int pointId) {
        if (m_fingerId == pointId)
            move(posX, posY);
    }

    public void onTouchEventUp(int pointId) {
        if (m_fingerId == pointId) {
            m_fingerId = -1;

            mPosX = mCenterX;
            mPosY = mCenterY;

            onTouchEventReset();
        }
    }

    private void calculateDirection(double degree, float displacement) {
        // Cleared on each call, so a straight direction leaves the second entry at -1.
        m_selected[0] = m_selected[1] = -1;

        // There are eight 45-degree sectors centred on 0, ±45, ±90, ±135 and 180; diagonal sectors
        // press two buttons, so 45 degrees (finger up-left) presses up and left.
        if (degree>=22.5 && degree<67.5) {
            m_selected[0] = PAD_UP;
            m_selected[1] = PAD_LEFT;
        }
        else if (degree >= 67.5 && degree < 112.5) {
            m_selected[0] = PAD_UP;
        }
        else if (degree >= 112.5 && degree < 157.5) {
            m_selected[0] = PAD_UP;
            m_selected[1] = PAD_RIGHT;
        }
        else if ((degree>=0 && degree<22.5) || (degree<0 && degree>-22.5)) {
            m_selected[0] = PAD_LEFT;
        }
        else if ((degree>=157.5 && degree<=180) || (degree>=-180 && degree<-157.5)) {
            m_selected[0] = PAD_RIGHT;
        }
        else if (degree >= -67.5 && degree < -22.5) {
            m_selected[0] = PAD_LEFT;
            m_selected[1] = PAD_DOWN;
        }
        else if (degree >= -112.5 && degree < -67.5) {
            m_selected[0] = PAD_DOWN;
        }
        else if (degree >= -157.5 && degree < -112.5) {
            m_selected[0] = PAD_RIGHT;
            m_selected[1] = PAD_DOWN;
        }

        // 같은축의 대각선 이동시 부드러운 움직임 적용
        onTouchEventReset();

        final float MAX_DISPLACEMENT_SIZE = 80.0f;
        // Pressure grows linearly up to 1 at 80 units from the centre and stays at 1 beyond that;
        // a displacement of 40 gives 0.5 and 120 gives 1.0.
        float pressure = Math.min(displacement, MAX_DISPLACEMENT_SIZE) / MAX_DISPLACEMENT_SIZE;
        if (m_selected[0] > -1)
            NativeApp.safeSetPadButton(m_selected[0], pressure, true);

        if (m_selected[1] > -1)
            NativeApp.safeSetPadButton(m_selected[1], pressure, true);
    }
}
