/*
 * Draws an on-screen gamepad over the game view and routes touches to it: two sticks, a button
 * cluster and a D-pad, each handled by a helper object. setButtonPosition turns the view size into
 * a hit rectangle per control in m_rects_control and passes matching geometry to each helper.
 * onDraw and onTouchEvent skip any control whose state flag is off. For touches, every pointer is
 * tested against every enabled rectangle. Layout must be computed again whenever the size, the
 * button type, the pad type or the left-stick visibility changes, because the D-pad and
 * right-stick positions depend on them.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.co.tordevex.myps2.utilsmy.Utils;

public class MyJoyControl extends View {
    /**
     * These are indices into m_rects_control, and they set the order in which onTouchEvent visits
     * the controls.
     */
    private static final int CONTROL_JOYSTICK_L = 0;
    private static final int CONTROL_JOYSTICK_R = 1;
    private static final int CONTROL_BUTTONS = 2;
    private static final int CONTROL_PAD = 3;
    private static final int CONTROL_MAX = 4;

    /**
     * One hit rectangle per control. All are allocated in myInit and filled by setButtonPosition.
     */
    private Rect[] m_rects_control;
    private final classJoystick m_joystick_L = new classJoystick(110, 111, 112, 113);
    private final classJoystick m_joystick_R = new classJoystick(120, 121, 122, 123);
    private final classJoyButtons m_joyButtons = new classJoyButtons();
    private final classJoyPad m_joyPad = new classJoyPad();
    /**
     * A control whose flag is false is neither drawn nor given touches. The left-stick flag also
     * decides where the D-pad sits.
     */
    private boolean m_joystickstate_l = true;
    private boolean m_joystickstate_r = true;
    private boolean m_joybuttonstate = true;
    private boolean m_joypadstate = true;
    private int mWidth;
    private int mHeight;

    public MyJoyControl(Context context) {
        super(context);
        myInit();
    }

    public MyJoyControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit();
    }

    public MyJoyControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        myInit();
    }

    public void setJoyPadType(int type) {
        if (m_joyPad != null)
            m_joyPad.setType(type);
        setButtonPosition(m_joystickstate_l);
        invalidate();
    }

    public void setJoyPadToggle(boolean toggle) {
        if (m_joyPad != null)
            m_joyPad.setDpadLRToggle(toggle);
    }

    public void setJoybuttonType(int type) {
        if (m_joyButtons != null)
            m_joyButtons.setType(type);
        setButtonPosition(m_joystickstate_l);
        invalidate();
    }

    /**
     * The value is clamped to 10..255 and mapped to view alpha. For example, 0 becomes 10, about
     * 0.039, and 300 becomes 255, which is 1.0.
     */
    public void setJoystickAlpha(int alpha) {
        alpha = Math.min(Math.max(10, alpha), 255);
        setAlpha((float)alpha/255);
        invalidate();
    }

    /**
     * Left-stick visibility moves the D-pad, so the layout is recomputed.
     */
    public void setJoystickState_L(boolean state) {
        m_joystickstate_l = state;
        setButtonPosition(m_joystickstate_l);
        invalidate();
    }

    /**
     * Only drawing and touch depend on this flag, so no new layout is needed.
     */
    public void setJoystickState_R(boolean state) {
        m_joystickstate_r = state;
        invalidate();
    }

    public void setJoybuttonState(boolean state) {
        m_joybuttonstate = state;
        invalidate();
    }

    public void setJoypadState(boolean state) {
        m_joypadstate = state;
        invalidate();
    }

    private void myInit() {
        // Until setViewSize runs, the size is 1x1, so any earlier layout call places the controls
        // against a 1-pixel view.
        mWidth = mHeight = 1;
        // Every rectangle is allocated here, so the set() calls in setButtonPosition never meet a
        // null.
        m_rects_control = new Rect[CONTROL_MAX];
        for (int i = 0; i < CONTROL_MAX; i++)
            m_rects_control[i] = new Rect();
    }

    /**
     * onSizeChanged calls this with the real view size.
     */
    public void setViewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        setButtonPosition(m_joystickstate_l);
    }

    public void setButtonPosition(boolean isJoyVisible) {
        // With a zero size the previous rectangles are kept.
        if (mWidth == 0 || mHeight == 0)
            return;

        // Joystick Left
        int joyButtonsWidth = Utils.getDpToPixel(200);
        int joyButtonsHeight = Utils.getDpToPixel(150);
        int joyY = mHeight - joyButtonsHeight;
        // rad = min(200dp, 150dp) = 150dp, which is the side of the square stick area. The left
        // hit rectangle is wider (200dp) than the drawn stick, and both are 150dp tall.
        int rad = Math.min(joyButtonsWidth, joyButtonsHeight);
        m_rects_control[CONTROL_JOYSTICK_L].set(0, joyY, joyButtonsWidth, joyY + joyButtonsHeight);
        if (m_joystick_L != null) {
            m_joystick_L.setRect(0, joyY, rad, rad);
        }

        // Buttons
        joyButtonsWidth = Utils.getDpToPixel(300);
        joyButtonsHeight = Utils.getDpToPixel(240);
        // The button cluster is anchored to the bottom-right corner in a 300x240dp box.
        int x = mWidth - joyButtonsWidth;
        int y = mHeight - joyButtonsHeight;
        m_rects_control[CONTROL_BUTTONS].set(x, y, x + joyButtonsWidth, y + joyButtonsHeight);
        if (m_joyButtons != null) {
            m_joyButtons.setDefine(getContext(), x, y, joyButtonsWidth, joyButtonsHeight);
        }

        // D-Pad
        y = joyY - rad; // above the left joystick
        if (!isJoyVisible)
            y = joyY; // in place of the left joystick
        m_rects_control[CONTROL_PAD].set(0, y, rad, y + rad);
        if (m_joyPad != null)
            m_joyPad.setDefine(getContext(), 0, y, rad);

        // Joystick Right
        int rightStickOffset;
        // The right stick's distance from the right edge depends on the button type. Any type not
        // listed, or a null button object, uses 300dp. For example, type 29 gives x = width −
        // 480dp.
        switch (m_joyButtons != null ? m_joyButtons.getType() : 0) {
            case 29:
            case 34:
                rightStickOffset = Utils.getDpToPixel(480);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 21:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
                rightStickOffset = Utils.getDpToPixel(420);
                break;
            case 58:
                rightStickOffset = Utils.getDpToPixel(430);
                break;
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                rightStickOffset = Utils.getDpToPixel(360);
                break;
            case 43:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                rightStickOffset = Utils.getDpToPixel(380);
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 50:
                rightStickOffset = Utils.getDpToPixel(340);
                break;
            default:
                rightStickOffset = Utils.getDpToPixel(300);
                break;
        }
        x = mWidth - rightStickOffset;
        // joyY and rad still hold the left-stick values, so the right stick's bottom edge is joyY
        // + rad = mHeight.
        m_rects_control[CONTROL_JOYSTICK_R].set(x, joyY, x + rad, joyY + rad);
        if (m_joystick_R != null) {
            m_joystick_R.setRect(x, joyY, rad, rad);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Sizes of 100 px or less are ignored, and the previous layout stays.
        if (width > 100 && height > 100)
            setViewSize(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw order is buttons, pad, left stick, right stick, so later controls paint over
        // earlier ones where they overlap.
        if (m_joyButtons != null && m_joybuttonstate)
            m_joyButtons.onDraw(canvas);
        if (m_joyPad != null && m_joypadstate)
            m_joyPad.onDraw(canvas);
        if (m_joystick_L != null && m_joystickstate_l)
            m_joystick_L.onDraw(canvas);
        if (m_joystick_R != null && m_joystickstate_r)
            m_joystick_R.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_rects_control == null) {
            return false;
        }

        boolean bRet = false;
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The pointer index comes from the action bits. It is 0 for ACTION_UP and
                    // ACTION_CANCEL. The id of the lifted pointer is passed to every enabled
                    // control.
                    int pointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    if (m_joyButtons != null && m_joybuttonstate)
                        m_joyButtons.onTouchEventUp(pointerId);
                    if (m_joystick_L != null && m_joystickstate_l)
                        m_joystick_L.onTouchEventUp(pointerId);
                    if (m_joystick_R != null && m_joystickstate_r)
                        m_joystick_R.onTouchEventUp(pointerId);
                    if (m_joyPad != null && m_joypadstate) {
                        int pointerCount = event.getPointerCount();
                        for (int i = 0; i < pointerCount; i++) {
                            // The D-pad gets one up call for each pointer's coordinates, all
                            // carrying the lifted pointer's id.
                            m_joyPad.onTouchEventUp((int) event.getX(i), (int) event.getY(i), pointerId);
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Each pointer is tested against every enabled control. Inside a rectangle the
                    // control gets a down. Outside it, the sticks get a move, while the pad and
                    // buttons get an up for that id.
                    int nCount = event.getPointerCount();
                    for (int i = 0; i < nCount; i++) {
                        int id = event.getPointerId(i);
                        int x = (int) event.getX(i);
                        int y = (int) event.getY(i);
                        for (int j = 0; j < CONTROL_MAX; j++) {
                            if (j == CONTROL_PAD) {
                                if (m_joyPad != null && m_joypadstate) {
                                    if (m_rects_control[j].contains(x, y)) {
                                        m_joyPad.onTouchEventDown(x, y, id);
                                    } else {
                                        m_joyPad.onTouchEventUp(x, y, id);
                                    }
                                    // bRet turns true for any enabled control, whether or not it
                                    // was hit, so the event is consumed.
                                    bRet = true;
                                }
                            } else if (j == CONTROL_JOYSTICK_L) {
                                if (m_joystick_L != null && m_joystickstate_l) {
                                    if (m_rects_control[j].contains(x, y)) {
                                        m_joystick_L.onTouchEventDown(x, y, id);
                                    } else {
                                        m_joystick_L.onTouchEventMove(x, y, id);
                                    }
                                    bRet = true;
                                }
                            } else if (j == CONTROL_JOYSTICK_R) {
                                if (m_joystick_R != null && m_joystickstate_r) {
                                    if (m_rects_control[j].contains(x, y)) {
                                        m_joystick_R.onTouchEventDown(x, y, id);
                                    } else {
                                        m_joystick_R.onTouchEventMove(x, y, id);
                                    }
                                    bRet = true;
                                }
                            } else if (j == CONTROL_BUTTONS) {
                                if (m_joyButtons != null && m_joybuttonstate) {
                                    if (m_rects_control[j].contains(x, y)) {
                                        m_joyButtons.onTouchEventDown(x, y, id);
                                    } else {
                                        m_joyButtons.onTouchEventUp(id);
                                    }
                                    bRet = true;
                                }
                            }
                        }
                    }
                    break;

                default:
                    // Other actions return at once with bRet false and no redraw.
                    return bRet;
            }
            // The view is redrawn after each up, down or move it handles. If an exception is
            // caught, the bRet gathered so far is returned.
            invalidate();
        }
        catch (Exception e) {
        }
        return bRet;
    }
}
