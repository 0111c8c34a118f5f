/*
 * Draws user-placed virtual pad buttons and turns touches on them into pad key presses sent
 * through NativeApp.safeSetPadButton. Buttons live in m_virtual_button, filled by addButton or
 * load_define and written out by save_define. Editing runs onEditDown, onEditMove, onEditUp in
 * order: down picks a button and loads its scale into the shared mScaleFactor, the scale listener
 * changes that value, move drags or resizes, and up stores it back. Play uses onTouchEventDown and
 * onTouchEventUp, which set m_status for onDraw and press or release keys through onKeyToPad;
 * m_joybuttonstate gates drawing, editing and touches alike.
 */
package kr.co.tordevex.myps2.controlsmy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import kr.co.tordevex.myps2.NativeApp;

public class UserButtons extends View {

    /**
     * Height and width bound dragging in onEditMove; they stay 1 until setViewSize is called,
     * which pins every dragged button at 0.
     */
    private int mViewHeight;
    private int mViewWidth;
    /**
     * Offset from the touch point to the button's top-left corner, taken in onEditDown, so a drag
     * keeps the finger on the same spot of the button.
     */
    private int mYDelta;
    private int mXDelta;
    /**
     * Working scale shared by all buttons: it holds the scale of whichever button onEditDown last
     * picked.
     */
    private float mScaleFactor;
    /**
     * True by default; when false, onDraw draws nothing and every touch and edit handler returns
     * at once.
     */
    private boolean m_joybuttonstate = true;

    /**
     * Order matters: onEditDel and onEditDown stop at the first hit, so an earlier entry wins
     * where buttons overlap, while onDraw paints later entries on top.
     */
    public ArrayList<UserButtonDefine> m_virtual_button = new ArrayList<UserButtonDefine>();

    /**
     * Only changes mScaleFactor when the caller passes touch events to it.
     */
    public ScaleGestureDetector mScaleDetector;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies rather than sets, so each gesture step builds on the scale loaded by
            // onEditDown.
            mScaleFactor *= detector.getScaleFactor();
            // Clamps to 0.5 to 2.0; for example 1.8 times 1.25 gives 2.25, which is cut to 2.0.
            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));
            return true;
        }
    }

    public UserButtons(Context context) {
        super(context);
        UserButtonsInit();
    }

    public UserButtons(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        UserButtonsInit();
    }

    public UserButtons(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UserButtonsInit();
    }

    private void UserButtonsInit(){
        mViewHeight = 1;
        mViewWidth = 1;
        mYDelta = 1;
        mXDelta = 1;
        mScaleFactor = 1.0f;
        // getContext is valid here because every constructor calls super before this method.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setJoybuttonState(boolean state){
        m_joybuttonstate = state;
        invalidate();
    }

    /**
     * Does not redraw; the size only bounds later drags in onEditMove.
     */
    public void setViewSize(int width, int height){
        mViewWidth = width;
        mViewHeight = height;
    }

    /**
     * Appends one entry per button to the given list without clearing it. vec_id is -1 for
     * drawables that getVectorId does not know.
     */
    public void save_define(ArrayList<UserSaveDefine> defines){
        if( defines == null){
            defines = new ArrayList<UserSaveDefine>();
        }

        for(UserButtonDefine define : m_virtual_button){
            UserSaveDefine tmp = new UserSaveDefine();
            tmp.toggle = define.m_toggle;
            tmp.width = define.m_width;
            tmp.height = define.m_height;
            tmp.key_id = define.m_key_id;
            // Stores the fixed code instead of the resource id, so the entry can be turned back by
            // getResId.
            tmp.vec_id = UserButtonDefine.getVectorId(define.m_res_id);
            tmp.scale_factor = define.m_scale_factor;
            // The rect is saved as it stands, already scaled, while width and height stay the
            // unscaled base size.
            tmp.left = define.m_rects.left;
            tmp.top = define.m_rects.top;
            tmp.right = define.m_rects.right;
            tmp.bottom =  define.m_rects.bottom;

            defines.add(tmp);
        }
    }

    /**
     * With a null or empty list nothing changes and false is returned; otherwise every current
     * button is replaced and true is returned.
     */
    public boolean load_define(ArrayList<UserSaveDefine> defines){
        if(defines != null && !defines.isEmpty()){
            // Clearing first makes a load replace the layout rather than append to it.
            removeAllButtons();

            for(UserSaveDefine define : defines){
                int res_id = UserButtonDefine.getResId(define.vec_id);
                // addButton builds the rect from the base size and loads and tints both images for
                // the stored drawable.
                addButton(define.left, define.top, define.width, define.height, define.key_id, res_id);
                // The entry just appended by addButton is the last in the list; its rect is then
                // overwritten with the saved one.
                UserButtonDefine define2 = m_virtual_button.get(m_virtual_button.size() - 1);
                // The saved right and bottom carry the pinch scale of the base width and height.
                define2.m_rects.set(define.left, define.top, define.right, define.bottom);
                define2.m_toggle = define.toggle;
                define2.m_scale_factor = define.scale_factor;
            }
            // Press state is not restored: each loaded button starts released, as the constructor
            // leaves it.
            invalidate();

            return true;
        }

        return false;
    }

    /**
     * Builds the rect from the top-left corner and base size, e.g. x 10, y 20, width 100, height
     * 80 gives (10, 20, 110, 100). It does not redraw, so callers invalidate afterwards.
     */
    public void addButton(int x, int y, int width, int height, int key_id, int res_id) {
        UserButtonDefine buttonDefine = new UserButtonDefine(width, height);

        buttonDefine.m_key_id = key_id;             //키코드 설정
        buttonDefine.m_res_id = res_id;                 //버튼이미지 설정

        buttonDefine.m_rects.set(x,y,x + width, y + height);

        // Two separate loads, each mutated, so the white and blue tints do not share drawable
        // state; the resource must be a vector drawable or the cast throws.
        Drawable tmp0 = AppCompatResources.getDrawable(getContext(), res_id);
        Drawable tmp1 = AppCompatResources.getDrawable(getContext(), res_id);
        // A null drawable leaves its slot null; onDraw then skips that image and onTouchEventDown
        // ignores a button with no image at 0.
        if (tmp0 != null) {
            buttonDefine.m_btns_images[0] = (VectorDrawable) tmp0.mutate();
            DrawableCompat.setTint(buttonDefine.m_btns_images[0], Color.WHITE);
        }
        if (tmp1 != null){
            buttonDefine.m_btns_images[1] = (VectorDrawable) tmp1.mutate();
            DrawableCompat.setTint(buttonDefine.m_btns_images[1], Color.BLUE);
        }

        m_virtual_button.add(buttonDefine);

    }

    /**
     * Does not redraw; load_define invalidates once after adding the new buttons.
     */
    public void removeAllButtons(){
        for(UserButtonDefine button : m_virtual_button){
            button.m_btns_images[0] = null;
            button.m_btns_images[1] = null;
        }
        m_virtual_button.clear();
    }

    /**
     * ArrayList.remove matches by equals, which for this class is identity, so only this exact
     * object is removed.
     */
    public void removeButton(UserButtonDefine button){
        if(button != null)
        {
            button.m_btns_images[0] = null;
            button.m_btns_images[1] = null;
            m_virtual_button.remove(button);
            invalidate();
        }
    }

    /**
     * Restores the white and blue tints on every button, undoing the red set by onEditDel, and
     * resets latched toggles; other buttons keep their press state.
     */
    public void resetAllButtonTint(){
        for(UserButtonDefine define : m_virtual_button){
            if(define.m_toggle){
                // A latched button is released before its state is cleared.
                if(define.m_func_selected == 1) onKeyToPad(define.m_key_id, false);
                define.m_func_status = 0;
                define.m_func_selected = -1;
                define.m_selected = -1;
                define.m_status = 0;
            }
            DrawableCompat.setTint(define.m_btns_images[0], Color.WHITE);
            DrawableCompat.setTint(define.m_btns_images[1], Color.BLUE);
        }
        invalidate();
    }

    /**
     * Clears latched toggle state like resetAllButtonTint, but sends no key release and leaves the
     * tints as they are.
     */
    public void resetToggleButton(){
        for(UserButtonDefine define : m_virtual_button){
            if(define.m_toggle){
                define.m_func_status = 0;
                define.m_func_selected = -1;
                define.m_selected = -1;
                define.m_status = 0;
            }
        }
        invalidate();
    }

    /**
     * Tints the first button under the point red and returns it, or returns null with no redraw;
     * the button is only marked here and removeButton does the removal.
     */
    public UserButtonDefine onEditDel(int x, int y){
        UserButtonDefine active_button = null;
        for(UserButtonDefine define : m_virtual_button){
            if(define.m_rects.contains(x,y)){
                DrawableCompat.setTint(define.m_btns_images[0], Color.RED);
                active_button = define;
                invalidate();
                break;
            }
        }
        return active_button;
    }

    /**
     * Marks the first button under the point as moving and loads its stored scale into
     * mScaleFactor; with no hit nothing is marked, so later moves change nothing.
     */
    public void onEditDown(int edit_type, int x, int y){
        if(m_joybuttonstate)
        {
            for(UserButtonDefine define : m_virtual_button){
                if(define.m_rects.contains(x,y)){
                    define.m_move = true;
                    mXDelta = x - define.m_rects.left;
                    mYDelta = y - define.m_rects.top;
                    mScaleFactor = define.m_scale_factor;
                    break;
                }
            }
        }
    }

    /**
     * Applies to every button marked as moving; the scaled size is the unscaled base size times
     * the shared mScaleFactor.
     */
    public void onEditMove(int edit_type, int x, int y){
        if(m_joybuttonstate)
        {
            for(UserButtonDefine define : m_virtual_button){
                if(define.m_move){
                    int layout_width = (int)(define.m_width * mScaleFactor);
                    int layout_height = (int)(define.m_height * mScaleFactor);

                    // Edit type 2 (move and resize) resizes around the current center.
                    // Example: width 100 at scale 1.5 with center x 200 gives left 125 and right
                    // 275.
                    if(edit_type == 2){
                        //zoom center
                        int zoom_left = (int)(-layout_width * 0.5f) + define.m_rects.centerX();
                        // Height follows the same rule as width: height 80 at scale 1.5 with
                        // center y 300 gives top 240 and bottom 360, so the finger position plays
                        // no part here.
                        int zoom_top = (int)(-layout_height * 0.5f) + define.m_rects.centerY();
                        define.m_rects.set(zoom_left, zoom_top, zoom_left + layout_width, zoom_top + layout_height);
                    }else{
                        // Subtracting the grab offset keeps the finger on the same point of the
                        // button while dragging.
                        int new_x = x - mXDelta;
                        int new_y = y - mYDelta;
                        // Keeps the scaled button inside the view: with width 800, scaled width
                        // 150 and offset 30, finger x 700 gives 670, cut to 650, and finger x 10
                        // gives -20, raised to 0.
                        new_x = Math.min( Math.max(0, new_x), mViewWidth - layout_width);
                        new_y = Math.min( Math.max(0, new_y), mViewHeight - layout_height);
                        // offsetTo keeps the rect's current size; the scaled size only sets these
                        // bounds.
                        define.m_rects.offsetTo(new_x,new_y);
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Stores the shared scale into each moving button and clears the mark, even after a plain drag
     * in which the rect was not resized.
     */
    public void onEditUp(){
        if(m_joybuttonstate) {
            for (UserButtonDefine define : m_virtual_button) {
                if (define.m_move) {
                    define.m_scale_factor = mScaleFactor;
                    define.m_move = false;
                }
            }
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        if(m_joybuttonstate)
        {
            for(UserButtonDefine define : m_virtual_button){
                // m_status picks the image, so a pressed button shows the blue copy; bounds are
                // set on every draw so moved or resized rects appear in their new place.
                VectorDrawable drawable = define.m_btns_images[define.m_status];
                if (drawable != null){
                    if (define.m_rects != null){
                        drawable.setBounds(define.m_rects);
                    }
                    drawable.draw(canvas);
                }
            }
        }
    }

    public void onTouchEventDown(int x, int y, int pointer_id){
        if(m_joybuttonstate)
        {
            for(UserButtonDefine define : m_virtual_button){
                // A button whose white image did not load is skipped for touches.
                if(define.m_btns_images[0] != null){
                    // Every button under the point is handled, not just the first, so overlapping
                    // buttons are pressed together.
                    if(define.m_rects.contains(x,y)){
                        // Presses only from the released state; a latched toggle still has
                        // m_func_selected at 1, so it is not pressed again.
                        if(define.m_status != 1 && define.m_func_selected == -1){ //Off state
                            define.m_func_selected = 1;
                            define.m_selected = pointer_id;
                            define.m_status = 1;        //ON
                            // The key goes down on the touch itself, not on the lift.
                            onKeyToPad(define.m_key_id, true);
                        }else if(define.m_toggle && define.m_func_status >= 1){
                            // A touch on a latched button after its first lift: this pointer's
                            // lift releases it.
                            define.m_selected = pointer_id;
                        }
                        // Skips the release check below for a button the pointer is on.
                        continue;
                    }
                    // A non-toggle button still recorded under this pointer id but not under the
                    // new touch is released, so a reused id does not leave its key held.
                    if(!define.m_toggle){
                        if(define.m_selected == pointer_id){
                            define.m_func_selected = -1;
                            define.m_selected = -1;
                            define.m_status = 0;            //OFF
                            onKeyToPad(define.m_key_id, false);
                        }
                    }
                }
            }

            invalidate();
        }
    }

    public void onTouchEventUp(int x, int y, int pointer_id){
        if(m_joybuttonstate)
        {
            // Trace for a toggle: a touch by pointer 0 sets status 1 and holds the key; lifting
            // pointer 0 inside raises the count to 1 and the key stays down. A later touch by
            // pointer 1 on it only records pointer 1, and lifting pointer 1 inside releases the
            // key and resets the count to 0.
            for(UserButtonDefine define : m_virtual_button){
                // Latched toggle: the first lift only counts up and keeps the key held. A later
                // lift inside the button, once the count is 1 or more, releases it. Only the lifts
                // of the pointer that holds the button count.
                if(define.m_toggle && define.m_func_selected == 1 && define.m_selected == pointer_id){        // toggle, currently pressed
                    if(define.m_rects.contains(x,y)){
                        // contains, set up func.
                        if(define.m_func_status >= 1){
                            define.m_func_status = 0;
                            define.m_func_selected = -1;
                            define.m_selected = -1;
                            define.m_status = 0;
                            onKeyToPad(define.m_key_id, false);
                        }else{
                            define.m_func_status ++;
                        }
                    }else{ // no contains
                        // Lifts outside keep raising the count and the key stays held, so only a
                        // lift inside can release a latched button.
                        define.m_func_status ++;
                    }
                }else{      //normal release
                    // Any button held by this pointer is released wherever the finger lifts, even
                    // outside its rect.
                    if(define.m_selected == pointer_id){
                        define.m_func_selected = -1;
                        define.m_selected = -1;
                        define.m_status = 0;
                        onKeyToPad(define.m_key_id, false);
                    }
                }


            }

            invalidate();
        }
    }

    // combination key ids press several pad buttons at once
    private void onKeyToPad(int key_id, boolean pressed){
        // Ids 8 to 16 and 29 to 53 each press two, three or four pad keys with the same pressed
        // flag, e.g. 44 presses R1 and A together and 39 presses A, B, X and Y; a release sends
        // the same keys in the same order.
        if(key_id == 8){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
        }else if(key_id == 9){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2);
        }else if(key_id == 10){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR);
        }else if(key_id == 11){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        }else if(key_id == 12){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 13){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 14){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 15){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 16){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 29){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        }else if(key_id == 30){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 31){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 32){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 33){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 34){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 35){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 36){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 37){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 38){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 39){
            button_14(pressed);
        }else if(key_id == 40){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A);
        }else if(key_id == 41){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B);
        }else if(key_id == 42){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 43){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 44){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A);
        }else if(key_id == 45){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B);
        }else if(key_id == 46){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 47){
            button_12(pressed, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 48){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        }else if(key_id == 49){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 50){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 51){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
        }else if(key_id == 52){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
        }else if(key_id == 53){
            button_13(pressed, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        }else{
            // Every other id is passed through unchanged as a single key code.
            NativeApp.safeSetPadButton(key_id, 0, pressed);
        }
    }

    /**
     * Sends both key codes in order, each with the same pressed flag.
     */
    private void button_12(boolean pressed, int joycode0, int joycode1){
        NativeApp.safeSetPadButton(joycode0, 0, pressed);
        NativeApp.safeSetPadButton(joycode1, 0, pressed);
    }

    /**
     * Sends all three key codes in order, each with the same pressed flag.
     */
    private void button_13(boolean pressed, int joycode0, int joycode1, int joycode2){
        NativeApp.safeSetPadButton(joycode0, 0, pressed);
        NativeApp.safeSetPadButton(joycode1, 0, pressed);
        NativeApp.safeSetPadButton(joycode2, 0, pressed);
    }

    /**
     * Sends the four face buttons A, B, X and Y in that order with the same pressed flag.
     */
    private void button_14(boolean pressed){
        NativeApp.safeSetPadButton(KeyEvent.KEYCODE_BUTTON_A, 0, pressed);
        NativeApp.safeSetPadButton(KeyEvent.KEYCODE_BUTTON_B, 0, pressed);
        NativeApp.safeSetPadButton(KeyEvent.KEYCODE_BUTTON_X, 0, pressed);
        NativeApp.safeSetPadButton(KeyEvent.KEYCODE_BUTTON_Y, 0, pressed);
    }
}
