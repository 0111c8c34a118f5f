package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.KeyEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * On-screen face-button cluster of the built-in pad. mType (1 to 58) picks a row of TYPES: a grid
 * of four rows anchored at the bottom-right of the area, whose width matches the room MyJoyControl
 * leaves right of the right joystick (its offset minus the 150dp stick minus a 30dp gap). Each
 * cell holds one entry of BUTTONS, a single pad key or a combination pressed together, with a
 * white idle and a blue pressed image. Presses go to NativeApp.safeSetPadButton.
 */
public class classJoyButtons {
    /** The widest grid is 5 columns x 4 rows. */
    private static final int MAX_BUTTONS = 20;

    private static final int K_A = KeyEvent.KEYCODE_BUTTON_A;   // cross
    private static final int K_B = KeyEvent.KEYCODE_BUTTON_B;   // circle
    private static final int K_X = KeyEvent.KEYCODE_BUTTON_X;   // square
    private static final int K_Y = KeyEvent.KEYCODE_BUTTON_Y;   // triangle
    private static final int K_L1 = KeyEvent.KEYCODE_BUTTON_L1;
    private static final int K_R1 = KeyEvent.KEYCODE_BUTTON_R1;
    private static final int K_L2 = KeyEvent.KEYCODE_BUTTON_L2;
    private static final int K_R2 = KeyEvent.KEYCODE_BUTTON_R2;
    private static final int K_L3 = KeyEvent.KEYCODE_BUTTON_THUMBL;
    private static final int K_R3 = KeyEvent.KEYCODE_BUTTON_THUMBR;

    // Indexes into BUTTONS. NO is an empty cell.
    private static final int NO = 0, X = 1, Y = 2, A = 3, B = 4, L1 = 5, R1 = 6, L2 = 7, R2 = 8, L3 = 9, R3 = 10,
            LR1 = 11, LR2 = 12, LR3 = 13, AB = 14, AX = 15, AY = 16, BX = 17, BY = 18, XY = 19,
            ABX = 20, ABY = 21, AXY = 22, BXY = 23, ABXY = 24, L1A = 25, L1B = 26, L1X = 27, L1Y = 28,
            R1A = 29, R1B = 30, R1X = 31, R1Y = 32, L1AB = 33, L1AX = 34, L1AY = 35, L1BX = 36, L1BY = 37, L1XY = 38,
            R1AB = 39, R1AX = 40, R1AY = 41, R1BX = 42, R1BY = 43, R1XY = 44;

    /**
     * {image, keycodes...}: a combination sends all its keycodes with the same up/down state, as
     * UserButtons.onKeyToPad does for the same combination ids.
     */
    private static final int[][] BUTTONS = {
            /* NO   */ {0},
            /* X    */ {R.drawable.vector_ps_square, K_X},
            /* Y    */ {R.drawable.vector_ps_triangle, K_Y},
            /* A    */ {R.drawable.vector_ps_cross, K_A},
            /* B    */ {R.drawable.vector_ps_circle, K_B},
            /* L1   */ {R.drawable.vector_ps_alphabet_l1, K_L1},
            /* R1   */ {R.drawable.vector_ps_alphabet_r1, K_R1},
            /* L2   */ {R.drawable.vector_ps_alphabet_l2, K_L2},
            /* R2   */ {R.drawable.vector_ps_alphabet_r2, K_R2},
            /* L3   */ {R.drawable.vector_ps_alphabet_l3, K_L3},
            /* R3   */ {R.drawable.vector_ps_alphabet_r3, K_R3},
            /* LR1  */ {R.drawable.vector_ps_alphabet_lr1, K_L1, K_R1},
            /* LR2  */ {R.drawable.vector_ps_alphabet_lr2, K_L2, K_R2},
            /* LR3  */ {R.drawable.vector_ps_alphabet_lr3, K_L3, K_R3},
            /* AB   */ {R.drawable.vector_ps_alphabet_ab, K_A, K_B},
            /* AX   */ {R.drawable.vector_ps_alphabet_ax, K_A, K_X},
            /* AY   */ {R.drawable.vector_ps_alphabet_ay, K_A, K_Y},
            /* BX   */ {R.drawable.vector_ps_alphabet_bx, K_B, K_X},
            /* BY   */ {R.drawable.vector_ps_alphabet_by, K_B, K_Y},
            /* XY   */ {R.drawable.vector_ps_alphabet_xy, K_X, K_Y},
            /* ABX  */ {R.drawable.vector_ps_alphabet_abx, K_A, K_B, K_X},
            /* ABY  */ {R.drawable.vector_ps_alphabet_aby, K_A, K_B, K_Y},
            /* AXY  */ {R.drawable.vector_ps_alphabet_axy, K_A, K_X, K_Y},
            /* BXY  */ {R.drawable.vector_ps_alphabet_bxy, K_B, K_X, K_Y},
            /* ABXY */ {R.drawable.vector_ps_alphabet_abxy, K_A, K_B, K_X, K_Y},
            /* L1A  */ {R.drawable.vector_ps_alphabet_l1a, K_L1, K_A},
            /* L1B  */ {R.drawable.vector_ps_alphabet_l1b, K_L1, K_B},
            /* L1X  */ {R.drawable.vector_ps_alphabet_l1x, K_L1, K_X},
            /* L1Y  */ {R.drawable.vector_ps_alphabet_l1y, K_L1, K_Y},
            /* R1A  */ {R.drawable.vector_ps_alphabet_r1a, K_R1, K_A},
            /* R1B  */ {R.drawable.vector_ps_alphabet_r1b, K_R1, K_B},
            /* R1X  */ {R.drawable.vector_ps_alphabet_r1x, K_R1, K_X},
            /* R1Y  */ {R.drawable.vector_ps_alphabet_r1y, K_R1, K_Y},
            /* L1AB */ {R.drawable.vector_ps_alphabet_l1ab, K_L1, K_A, K_B},
            /* L1AX */ {R.drawable.vector_ps_alphabet_l1ax, K_L1, K_A, K_X},
            /* L1AY */ {R.drawable.vector_ps_alphabet_l1ay, K_L1, K_A, K_Y},
            /* L1BX */ {R.drawable.vector_ps_alphabet_l1bx, K_L1, K_B, K_X},
            /* L1BY */ {R.drawable.vector_ps_alphabet_l1by, K_L1, K_B, K_Y},
            /* L1XY */ {R.drawable.vector_ps_alphabet_l1xy, K_L1, K_X, K_Y},
            /* R1AB */ {R.drawable.vector_ps_alphabet_r1ab, K_R1, K_A, K_B},
            /* R1AX */ {R.drawable.vector_ps_alphabet_r1ax, K_R1, K_A, K_X},
            /* R1AY */ {R.drawable.vector_ps_alphabet_r1ay, K_R1, K_A, K_Y},
            /* R1BX */ {R.drawable.vector_ps_alphabet_r1bx, K_R1, K_B, K_X},
            /* R1BY */ {R.drawable.vector_ps_alphabet_r1by, K_R1, K_B, K_Y},
            /* R1XY */ {R.drawable.vector_ps_alphabet_r1xy, K_R1, K_X, K_Y},
    };

    /**
     * One row per type: {grid width in dp, columns, cells row by row from the top}; there are
     * always four rows. Widths 120/180/240/300 dp are 2 to 5 columns of 60dp (the 300x240 area is
     * a 5x4 grid of 60dp), and 160/200/250 dp hold 3, 4 and 4 columns of smaller or spaced-out
     * buttons. The two right columns always end with square, triangle over cross, circle.
     */
    private static final int[][] TYPES = {
            /*  1 */ {120, 2,  NO, NO,  NO, NO,  X, Y,  A, B},
            /*  2 */ {120, 2,  NO, NO,  L1, R1,  X, Y,  A, B},
            /*  3 */ {120, 2,  L2, R2,  L1, R1,  X, Y,  A, B},
            /*  4 */ {120, 2,  L3, R3,  L1, R1,  X, Y,  A, B},
            /*  5 */ {120, 2,  L3, R3,  L2, R2,  X, Y,  A, B},
            /*  6 */ {120, 2,  LR1, LR2,  L1, R1,  X, Y,  A, B},
            /*  7 */ {180, 3,  LR2, L2, R2,  LR1, L1, R1,  L3, X, Y,  R3, A, B},
            /*  8 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  XY, X, Y,  AB, A, B},
            /*  9 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  AX, X, Y,  BY, A, B},
            /* 10 */ {240, 4,  LR2, L3, L2, R2,  LR1, R3, L1, R1,  LR3, XY, X, Y,  ABXY, AB, A, B},
            /* 11 */ {240, 4,  LR2, L3, L2, R2,  LR1, R3, L1, R1,  LR3, AX, X, Y,  ABXY, BY, A, B},
            /* 12 */ {240, 4,  LR2, L3, L2, R2,  LR1, R3, L1, R1,  LR3, AY, X, Y,  ABXY, BX, A, B},
            /* 13 */ {240, 4,  ABX, L3, L2, R2,  ABY, R3, L1, R1,  AXY, XY, X, Y,  BXY, AB, A, B},
            /* 14 */ {240, 4,  XY, L3, L2, R2,  AB, R3, L1, R1,  AX, AY, X, Y,  BY, BX, A, B},
            /* 15 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  AY, X, Y,  BX, A, B},
            /* 16 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  ABX, X, Y,  ABY, A, B},
            /* 17 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  AXY, X, Y,  BXY, A, B},
            /* 18 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  L1X, X, Y,  L1A, A, B},
            /* 19 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  L1Y, X, Y,  L1B, A, B},
            /* 20 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  R1X, X, Y,  R1A, A, B},
            /* 21 */ {240, 4,  L1X, R1X, L2, R2,  L1Y, R1Y, L1, R1,  L1A, R1A, X, Y,  L1B, R1B, A, B},
            /* 22 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  R1Y, X, Y,  R1B, A, B},
            /* 23 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  L1XY, X, Y,  L1AB, A, B},
            /* 24 */ {180, 3,  L3, L2, R2,  R3, L1, R1,  R1XY, X, Y,  R1AB, A, B},
            /* 25 */ {180, 3,  LR3, L2, R2,  ABXY, L1, R1,  XY, X, Y,  AB, A, B},
            /* 26 */ {180, 3,  LR2, L2, R2,  LR1, L1, R1,  XY, X, Y,  AB, A, B},
            /* 27 */ {180, 3,  LR3, L2, R2,  LR2, L1, R1,  LR1, X, Y,  ABXY, A, B},
            /* 28 */ {240, 4,  L1AB, L3, L2, R2,  L1AX, R3, L1, R1,  L1AY, L1BY, X, Y,  L1BX, L1XY, A, B},
            /* 29 */ {300, 5,  ABX, XY, L3, L2, R2,  ABY, AB, R3, L1, R1,  AXY, AX, AY, X, Y,  BXY, BY, BX, A, B},
            /* 30 */ {240, 4,  R1AB, L3, L2, R2,  R1AX, R3, L1, R1,  R1AY, R1BY, X, Y,  R1BX, R1XY, A, B},
            /* 31 */ {240, 4,  L1X, L3, L2, R2,  L1Y, R3, L1, R1,  L1A, XY, X, Y,  L1B, AB, A, B},
            /* 32 */ {240, 4,  R1X, L3, L2, R2,  R1Y, R3, L1, R1,  R1A, XY, X, Y,  R1B, AB, A, B},
            /* 33 */ {240, 4,  ABX, LR2, L2, R2,  ABY, LR1, L1, R1,  AXY, L3, X, Y,  BXY, R3, A, B},
            /* 34 */ {300, 5,  L1X, R1X, L3, L2, R2,  L1Y, R1Y, R3, L1, R1,  L1A, R1A, XY, X, Y,  L1B, R1B, AB, A, B},
            /* 35 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  XY, X, Y,  AB, A, B},
            /* 36 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  AX, X, Y,  BY, A, B},
            /* 37 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  AY, X, Y,  BX, A, B},
            /* 38 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  ABX, X, Y,  ABY, A, B},
            /* 39 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  AXY, X, Y,  BXY, A, B},
            /* 40 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  ABXY, X, Y,  LR1, A, B},
            /* 41 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  L1X, X, Y,  L1A, A, B},
            /* 42 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  L1Y, X, Y,  L1B, A, B},
            /* 43 */ {200, 4,  LR2, L2, L3, R3,  LR1, R2, L1, R1,  LR3, XY, X, Y,  ABXY, AB, A, B},
            /* 44 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  R1X, X, Y,  R1A, A, B},
            /* 45 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  R1Y, X, Y,  R1B, A, B},
            /* 46 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  L1XY, X, Y,  L1AB, A, B},
            /* 47 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  R1XY, X, Y,  R1AB, A, B},
            /* 48 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  L1AX, X, Y,  L1BY, A, B},
            /* 49 */ {200, 4,  R1AX, L2, L3, R3,  R1AY, R2, L1, R1,  R1BX, R1XY, X, Y,  R1BY, R1AB, A, B},
            /* 50 */ {160, 3,  L2, L3, R3,  R2, L1, R1,  L1AY, X, Y,  L1BX, A, B},
            /* 51 */ {200, 4,  ABX, L2, L3, R3,  ABY, R2, L1, R1,  AXY, XY, X, Y,  BXY, AB, A, B},
            /* 52 */ {200, 4,  XY, L2, L3, R3,  AB, R2, L1, R1,  AX, AY, X, Y,  BY, BX, A, B},
            /* 53 */ {200, 4,  L1X, L2, L3, R3,  L1Y, R2, L1, R1,  L1A, XY, X, Y,  L1B, AB, A, B},
            /* 54 */ {200, 4,  R1X, L2, L3, R3,  R1Y, R2, L1, R1,  R1A, XY, X, Y,  R1B, AB, A, B},
            /* 55 */ {200, 4,  L1X, R1X, L3, R3,  L1Y, R1Y, L1, R1,  L1A, R1A, X, Y,  L1B, R1B, A, B},
            /* 56 */ {200, 4,  L1AB, L2, L3, R3,  L1AX, R2, L1, R1,  L1AY, L1BY, X, Y,  L1BX, L1XY, A, B},
            /* 57 */ {200, 4,  R1AB, L2, L3, R3,  R1AX, R2, L1, R1,  R1AY, R1BY, X, Y,  R1BX, R1XY, A, B},
            /* 58 */ {250, 4,  ABX, L3, L2, R2,  ABY, R3, L1, R1,  AXY, ABXY, X, Y,  BXY, LR1, A, B},
    };

    private int mType = 3;
    /** Cells the current type does not use are empty, so they are never hit. */
    private final Rect[] m_rects = new Rect[MAX_BUTTONS];
    /** Index into BUTTONS for each cell, NO when the cell is empty. */
    private final int[] m_buttons = new int[MAX_BUTTONS];
    /** 0 idle, 1 pressed: indexes the image pair. */
    private final int[] m_status = new int[MAX_BUTTONS];
    /** Pointer id holding the cell, or -1. */
    private final int[] m_selected = new int[MAX_BUTTONS];
    /** Indexed [cell][m_status]: 0 is the white idle image, 1 is the blue pressed image. */
    private final VectorDrawable[][] m_btns_images = new VectorDrawable[MAX_BUTTONS][2];

    public classJoyButtons() {
        for (int index = 0; index < MAX_BUTTONS; ++index) {
            m_rects[index] = new Rect();
            m_selected[index] = -1;
        }
    }

    /**
     * Only stored. The layout changes in setDefine, which MyJoyControl calls right after.
     */
    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Builds the layout of the current type in the width x height area whose top-left corner is
     * (x, y), in pixels. The grid sits at the right edge. A type outside 1..58 gets type 1, which
     * is also the width MyJoyControl uses for it.
     */
    public void setDefine(Context ctx, int x, int y, int width, int height) {
        Drawable draw1, draw2;
        int[] def = TYPES[(mType >= 1 && mType <= TYPES.length) ? mType - 1 : 0];
        int cols = def[1];
        int rows = (def.length - 2) / cols;
        int grid_width = Utils.getDpToPixel(def[0]);
        float pitch_x = grid_width / (float) cols;
        float pitch_y = height / (float) rows;
        // Buttons are square, centred in their grid slot.
        int size = (int) Math.min(pitch_x, pitch_y);
        int left = x + width - grid_width;

        for (int i = 0; i < MAX_BUTTONS; i++) {
            // A key still held is released before the cell changes.
            if (m_selected[i] != -1)
                onKeyToPad(i, false);
            m_status[i] = 0;
            m_selected[i] = -1;
            m_buttons[i] = (i < cols * rows) ? def[2 + i] : NO;
            m_btns_images[i][0] = null;
            m_btns_images[i][1] = null;
            if (m_buttons[i] == NO) {
                m_rects[i].setEmpty();
                continue;
            }
            int cx = left + (int) ((i % cols + 0.5f) * pitch_x);
            int cy = y + (int) ((i / cols + 0.5f) * pitch_y);
            m_rects[i].set(cx - size / 2, cy - size / 2, cx - size / 2 + size, cy - size / 2 + size);

            // Two separate loads, each mutated, so the white and blue tints do not share drawable
            // state. The cast needs every resource here to be a vector drawable.
            int res_id = BUTTONS[m_buttons[i]][0];
            draw1 = AppCompatResources.getDrawable(ctx, res_id);
            draw2 = AppCompatResources.getDrawable(ctx, res_id);
            if (draw1 != null && draw2 != null) {
                m_btns_images[i][0] = (VectorDrawable) draw1.mutate();
                m_btns_images[i][1] = (VectorDrawable) draw2.mutate();

                DrawableCompat.setTint(m_btns_images[i][0], Color.WHITE);
                DrawableCompat.setTint(m_btns_images[i][1], Color.BLUE);
            }
        }
    }

    public void onDraw(Canvas canvas) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            VectorDrawable draw = m_btns_images[i][m_status[i]];
            if (draw != null) {
                draw.setBounds(m_rects[i]);
                draw.draw(canvas);
            }
        }
    }

    /**
     * A pointer going down or moving. A free cell under (x, y) is pressed for this pointer. A
     * cell this pointer held but no longer covers is released, so a finger can slide from one
     * button to another.
     */
    public void onTouchEventDown(int x, int y, int pointerId) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            if (m_rects[i].contains(x, y)) {
                // A cell already held by another pointer ignores new touches.
                if (m_selected[i] == -1) {
                    m_selected[i] = pointerId;
                    m_status[i] = 1;
                    onKeyToPad(i, true);
                }
            } else if (m_selected[i] == pointerId) {
                m_selected[i] = -1;
                m_status[i] = 0;
                onKeyToPad(i, false);
            }
        }
    }

    /**
     * A pointer lifting, or leaving the button area: every cell it holds is released.
     */
    public void onTouchEventUp(int pointerId) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            if (m_selected[i] == pointerId) {
                m_selected[i] = -1;
                m_status[i] = 0;
                onKeyToPad(i, false);
            }
        }
    }

    /**
     * Sends every keycode of cell i's button with the same up/down state.
     */
    private void onKeyToPad(int i, boolean is_down) {
        int[] button = BUTTONS[m_buttons[i]];
        for (int k = 1; k < button.length; k++) {
            NativeApp.safeSetPadButton(button[k], 0.0f, is_down);
        }
    }
}
