/*
 * Draws an on-screen joystick as two circles inside a rectangle and turns finger positions into at
 * most two directional pad presses with a pressure, sent through NativeApp.safeSetPadButton. The
 * onEdit* calls drag or resize the rectangle within the size given by setViewSize. The
 * onTouchEvent* calls follow one finger, move the knob and choose the pressed directions.
 * ButtonDefine supplies the four pad codes, which are 0 until it is called, and setRect supplies
 * the geometry. m_joystickstate gates drawing and the onEdit* and onTouchEvent* calls.
 */
package kr.co.tordevex.myps2.controlsmy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

import kr.co.tordevex.myps2.NativeApp;

public class UserJoystick extends View {
    /**
     * When false, nothing is drawn and the edit and touch handlers return without effect.
     */
    private boolean m_joystickstate = true;
    /**
     * Id of the finger steering the knob, or -1 when none is down.
     */
    private int m_fingerId = -1;

	/**
	 * True from an onEditDown inside the rectangle until the next onEditUp; edit moves change the
	 * rectangle only while it is set.
	 */
	private boolean m_move;
	/**
	 * Base size from setRect; resizing multiplies it by the scale instead of changing it.
	 */
	public int m_height;
	public int m_width;
	/**
	 * Drag bounds for edit mode, set by setViewSize.
	 */
	private int mViewHeight;
	private int mViewWidth;
	public ScaleGestureDetector mScaleDetector;
	public Rect m_rects;
	/**
	 * Knob centre: the rectangle centre at rest, following the finger during touches.
	 */
	public float mCenterX;
	public float mCenterY;
	public float mMoveRadius ;
	public float mBackRadius;
	/**
	 * Share of the half-width given to the knob, with the rest going to the back circle, so a
	 * 200-wide rect gets a knob radius of 40 and a back radius of 60.
	 */
	private final float mPercentage = 40.0f;
	/**
	 * Working scale changed by pinching during an edit; m_scale_factor is the committed one,
	 * copied in on onEditDown and back on onEditUp.
	 */
	public float mScaleFactor ;	
	public float m_scale_factor= 1.0f;
    private int mPadColor;
    private int mButtonColor;
    private Paint mPaint;
	/**
	 * Grab point inside the rectangle, so a drag keeps the same spot of the rectangle under the
	 * finger.
	 */
	private int mYDelta;
	private int mXDelta;	
	/**
	 * Pad codes for the current direction, two slots for diagonals, with -1 marking an empty slot.
	 */
	private int[] m_selected;
	private int PAD_UP;
	private int PAD_RIGHT;
	private int PAD_DOWN;
	private int PAD_LEFT;
	public float getBackRadius(int w)
	{
		return w / 2.0f * (1 - mPercentage / 100);
	}
	
	public float getMoveRadius(int w )
	{
		return w / 2.0f * (mPercentage / 100);
	}
	
    public UserJoystick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UserJoystickInit();
    }

    public UserJoystick(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	UserJoystickInit();
    }

    public UserJoystick(Context context) {
    	super(context);
    	UserJoystickInit();
    }

    public UserJoystick(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        UserJoystickInit();
    }

    /**
     * Shared by every constructor; sizes start at 1 rather than 0, and both scales start at 1.
     */
    public void UserJoystickInit(){
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
	    mPaint.setFilterBitmap(true);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(6.0f);	    	    
	    mPadColor = Color.parseColor("#626262");
	    mButtonColor = Color.parseColor("#89BCC0");
	    m_selected = new int [2];
	    mViewHeight = 1;
	    mViewWidth = 1;
	    mYDelta = 1;
	    mXDelta = 1;
	    m_height = 1;
	    m_width = 1;
	    m_move = false;
	    m_rects = new Rect();
	    m_scale_factor= 1.0f;
	    mScaleFactor = 1.0f;
	    mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }
    
    public void setJoystickState(boolean b_joy_state)
    {
    	m_joystickstate = b_joy_state;
    	invalidate();
    }

    /**
     * These codes are what calculateDirection presses and onTouchEventReset releases.
     */
    public void ButtonDefine(int u, int r, int d, int l)
    {
    	PAD_UP = u;
    	PAD_RIGHT = r;
    	PAD_DOWN = d;
    	PAD_LEFT = l;
    }
	
	/**
	 * A new view size also drops any committed pinch scale back to 1.
	 */
	public void setViewSize(int w, int h)
	{
	    mViewWidth = w;
	    mViewHeight = h;
	    m_scale_factor= 1.0f;
	    mScaleFactor = 1.0f;
	}
	/**
	 * Radii come from the width only, so a non-square rect gets circles sized by its width.
	 */
	public void setRect(int x, int y, int w, int h)
	{
	    m_width = w;
	    m_height = h;
	    m_rects.set(x, y, x + w, y + h);
	    mCenterX = m_rects.centerX();
	    mCenterY = m_rects.centerY();
	    mMoveRadius = getMoveRadius(m_width);
	    mBackRadius = getBackRadius(m_width);	
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(m_joystickstate) {
			mPaint.setColor(mPadColor);
			canvas.drawCircle(m_rects.centerX(), m_rects.centerY(), mBackRadius, mPaint);

			mPaint.setColor(mButtonColor);
			canvas.drawCircle(mCenterX, mCenterY, mMoveRadius, mPaint);
		}
	}

	/**
	 * The working scale resumes from the last committed one.
	 */
	public void onEditDown(int editType, int x, int y)
	{
		if(m_joystickstate) {
			if (m_rects.contains(x, y)) {
				m_move = true;
				mXDelta = x - m_rects.left;
				mYDelta = y - m_rects.top;
				mScaleFactor = m_scale_factor;
			}
		}
	}
	
	public void onEditMove(int editType, int x, int y)
	{
		if(!m_joystickstate)
			return;

		if (m_move) {
			// Edit type 2 resizes around the current center, using the base size times the working scale.
			// For example, width 200 at scale 1.5 gives a 300-wide rect.
			if (editType == 2) {
				int rw = (int) (m_width * mScaleFactor);
				int rh = (int) (m_height * mScaleFactor);
				int rcx = (int) (-rw * 0.5f) + m_rects.centerX();
				int rcy = (int) (-rh * 0.5f) + m_rects.centerY();
				m_rects.set(rcx, rcy, rcx + rw, rcy + rh);
				mMoveRadius = getMoveRadius(rw);
				mBackRadius = getBackRadius(rw);
			} else {
				// Subtracting the grab offset turns the finger position into the rectangle's new
				// top-left corner.
				int x2 = (x - mXDelta);
				int y2 = (y - mYDelta);
				// Keeps the scaled rectangle inside the view: with a 1000-wide view and width 200
				// at scale 1, an x2 of 900 becomes 800 and an x2 of -30 becomes 0.
				int mx = Math.min(Math.max(0, x2), mViewWidth - (int) (m_width * mScaleFactor));
				int my = Math.min(Math.max(0, y2), mViewHeight - (int) (m_height * mScaleFactor));
				m_rects.offsetTo(mx,my);
				mCenterX = m_rects.centerX();
				mCenterY = m_rects.centerY();
			}
		}
		invalidate();
	}

	public void onEditUp()
	{
		if(!m_joystickstate)
			return;

		if (m_move) {
			// Committing here makes the pinched scale the start for the next edit.
			m_scale_factor = mScaleFactor;
			m_move = false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
		    mScaleFactor *= detector.getScaleFactor();
			// Clamped to 0.5–2.0 after each step; 1.8 times a gesture factor of 1.25 gives 2.25,
			// which is stored as 2.0.
			mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));
	        return true;
		}
	}
	
	/**
	 * The angle is taken from the knob to the centre, so with screen y pointing down, a touch
	 * straight left gives 0 degrees and a touch straight above gives 90.
	 */
	public void move(int x, int y)
	{		
		float xt = x;
		float yt = y;
		// Resetting to the rectangle centre makes each call measure from the rest position, not
		// from the previous knob spot.
		mCenterX = m_rects.centerX();
		mCenterY = m_rects.centerY();
		float dx = xt - mCenterX;
		float dy = yt - mCenterY;
		float absPos = (float) Math.hypot(dx, dy);

		// keep the knob inside the back circle
		if (absPos > mBackRadius) {
			// Pulls the point onto the circle edge: with a back radius of 60, a touch 120 to the
			// right puts the knob 60 to the right.
			xt = mCenterX + (dx * mBackRadius / absPos);
			yt = mCenterY + (dy * mBackRadius / absPos);
		}
		float dxa = mCenterX - xt;
		float dya = mCenterY - yt;
		mCenterX = xt;
		mCenterY = yt;
		double degrees = Math.toDegrees(Math.atan2(dya, dxa));		
		// absPos is the unclamped distance, so pressure can reach full even when the back radius
		// is under 80.
		calculateDirection(degrees, absPos);
	}
		
	public void onTouchEventReset()
	{
		NativeApp.safeSetPadButton(PAD_UP, 0.0f, false);	
		NativeApp.safeSetPadButton(PAD_RIGHT, 0.0f, false);	
		NativeApp.safeSetPadButton(PAD_DOWN, 0.0f, false);	
		NativeApp.safeSetPadButton(PAD_LEFT, 0.0f, false);
	}

	/**
	 * A new down always takes over the knob and replaces any earlier finger id.
	 */
	public void onTouchEventDown(int x, int y, int id)
	{
		if(m_joystickstate) {
			m_fingerId = id;
			move(x, y);
		}
	}

	public void onTouchEventMove(int x, int y, int id)
	{
		if(!m_joystickstate)
			return;

		// Moves from other fingers are ignored, so a second touch does not steer this stick.
		if (m_fingerId == id)
			move(x, y);
	}

	public void onTouchEventUp(int id)
	{
		if(!m_joystickstate)
			return;

		if (m_fingerId == id) {
			m_fingerId = -1;
			// The knob snaps back to centre and all directions are released.
			mCenterX = m_rects.centerX();
			mCenterY = m_rects.centerY();
			onTouchEventReset();
		}
		invalidate();
	}

	/**
	 * Splits the angle into eight 45-degree sectors centred on the axes; for example, 100 degrees
	 * falls in 67.5–112.5 and presses only PAD_UP.
	 */
	private void calculateDirection(double degrees, float dist)
	{
		m_selected[0] = -1;
		m_selected[1] = -1;
		if (degrees >= 22.5 && degrees < 67.5) {// left top
			m_selected[0] = PAD_UP;
			m_selected[1] = PAD_LEFT;
		} else if (degrees >= 67.5 && degrees < 112.5) { // top
			m_selected[0] = PAD_UP;
		} else if (degrees >= 112.5 && degrees < 157.5) { // right top
			m_selected[0] = PAD_UP;
			m_selected[1] = PAD_RIGHT;
		} else if (degrees < 22.5 && degrees >= 0 || degrees < 0
				&& degrees > -22.5) { // left
			m_selected[0] = PAD_LEFT;
		} else if (degrees >= 157.5 && degrees <= 180 || degrees >= -180
				&& degrees < -157.5) { // right
			m_selected[0] = PAD_RIGHT;
		} else if (degrees < -22.5 && degrees >= -67.5) { // left bottom
			m_selected[0] = PAD_LEFT;
			m_selected[1] = PAD_DOWN;
		} else if (degrees < -67.5 && degrees >= -112.5) { // bottom
			m_selected[0] = PAD_DOWN;
		} else if (degrees < -112.5 && degrees >= -157.5) { // right bottom
			m_selected[0] = PAD_RIGHT;
			m_selected[1] = PAD_DOWN;
		}
		// Releasing everything before pressing keeps a button from staying held after the
		// direction changes sector.
		onTouchEventReset();
		final float k = 80.0f;
	    // Pressure grows linearly up to 80 pixels: a distance of 40 gives 0.5, and 100 gives 1.0.
	    float pressure = Math.min(dist, k) / k;
		// Pad codes below 0 are never pressed.
		if (m_selected[0] > -1)
			NativeApp.safeSetPadButton(m_selected[0], pressure, true);
		if (m_selected[1] > -1)
			NativeApp.safeSetPadButton(m_selected[1], pressure, true);
	}
}
