/*
 * Runs an on-screen touch pad of up to nine cells and turns touches into gamepad button presses
 * sent through NativeApp.safeSetPadButton. The number given to setType picks the cell grid and
 * icons in setDefine, and onKeyToHat reads it again on every press to pick the keycode each cell
 * sends, so setDefine must run after setType and before any drawing or touch handling.
 * onTouchEventDown and onTouchEventUp share per-cell arrays that record which pointer holds a
 * cell, whether it shows pressed and how many lifts it has seen. With the toggle on, those lift
 * counts let a shoulder or stick-click key stay down after the finger leaves. onDraw then picks
 * each cell's white or blue icon from the pressed flag.
 */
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

public class classJoyPad {
    /**
     * Nine cells cover the largest grid, the 3x3 d-pad. Every per-cell array below is indexed 0 to
     * 8, but what an index means depends on the layout: the 2x2 grid uses 0, 1, 3 and 4, and the
     * 2x3 grid uses 0 to 5.
     */
    private static final int MAX_BUTTONS = 9;
    /**
     * Values up to 5 select the 3x3 d-pad, 6 to 13 the 2x2 grid and 14 and above the 2x3 grid.
     * Values above 30 get the 2x3 rects but no icons or keycodes.
     */
    private int mType = 1;
    /**
     * Touch area of each cell in pixels. The entries are created once and changed in place by
     * setDefine, which sets only the cells its layout uses, so the other cells keep the bounds
     * they had before. A fresh Rect is empty, and Rect.contains never matches an empty rect.
     */
    private final Rect[] m_rects = new Rect[MAX_BUTTONS];
    /**
     * 0 when the cell is idle and 1 when it is pressed. onDraw uses this value directly as the
     * second index into m_btns_images, so it must stay 0 or 1.
     */
    private final int[] m_status;
    /**
     * Index of the pointer that currently holds the cell, or -1. Lifts and slide-offs act only on
     * cells whose entry equals the event's pointer index.
     */
    private final int[] m_selected;
    /**
     * For a latched key, how many qualifying lifts it has seen: 0 right after the press, 1 or more
     * once latched, and back to 0 when the latch is released.
     */
    private final int[] m_func_status;
    /**
     * The cell's own index while it is engaged, or -1 when it is free. onTouchEventDown sends a
     * key-down only for a free cell.
     */
    private final int[] m_func_selected;
    /**
     * 1 if the cell's last press or release went through isFuncKey as true, 0 if it sent another
     * keycode or none. It is -1 after setDefine, after a latched release, and for cells that take
     * the two-key return path in onKeyToHat.
     */
    private final int[] m_func_key;
    /**
     * When true, cells holding a func key latch: they stay down after their first lift and are
     * released by a later lift inside the cell.
     */
    private boolean m_is_dpad_lr_toggle;
    /**
     * Two icons per cell: [0] is tinted white for idle and [1] blue for pressed. An entry is null
     * where the layout shows no icon.
     */
    private final VectorDrawable[][] m_btns_images;

    /**
     * Allocates the nine empty rects and the state arrays, which start at 0. The -1 defaults that
     * the touch methods compare against are written by setDefine, not here, so setDefine has to
     * run before any touch arrives.
     */
    public classJoyPad() {
        int index;
        for (index = 0; index < MAX_BUTTONS; ++index) {
            m_rects[index] = new Rect();
        }

        m_status = new int[MAX_BUTTONS];
        m_selected = new int[MAX_BUTTONS];
        m_func_status = new int[MAX_BUTTONS];
        m_func_selected = new int[MAX_BUTTONS];
        m_func_key = new int[MAX_BUTTONS];
        m_btns_images = new VectorDrawable[(MAX_BUTTONS)][2];
    }

    public void setType(int type) {
        mType = type;
    }

    public void setDpadLRToggle(boolean val) {
        m_is_dpad_lr_toggle = val;
    }

    /**
     * Builds the layout in a control_size square whose top-left corner is (x, y), in pixels. Until
     * this runs, every image is null, so onDraw draws nothing.
     */
    public void setDefine(Context ctx, int x, int y, int control_size) {
        Drawable draw1, draw2;
        // Resource id per cell, where -1 means no icon. Each layout branch fills only the cells it
        // uses.
        final int[] res_id = new int[MAX_BUTTONS];

        // Clearing every icon first means a cell left out of the new layout draws nothing, even if
        // an earlier layout gave it an icon.
        for (int index = 0; index < MAX_BUTTONS; ++index) {
            res_id[index] = -1;

            m_btns_images[index][0] = null;
            m_btns_images[index][1] = null;
        }
        // onKeyToHat tests the same three ranges. A new type must be added to both with the same
        // cell indices, or its icon and its keycode land on different cells.
        if (mType > 5 && mType < 14) {
            // 2x2 shoulder button layout
            int button_size = (int) (control_size / 2.5f);
            // With control_size 300, button_size is (int)(300 / 2.5) = 120 and the grid is 240 px
            // square. The cast truncates, so 301 also gives 120.
            int button_size_2 = (int) (button_size * 2.0f);
            // Only the rows are pushed down by this gap; both columns still start at x.
            int space = Utils.getDpToPixel(20);

            if (m_rects != null) {
                // Cells 0 and 1 form the top row and cells 3 and 4 the bottom row, which matches
                // the 3x3 numbering. Cells 2 and 5 to 8 are not set in this layout.
                m_rects[0].set(x, y + space, x + button_size, y + space + button_size);
                m_rects[1].set(x + button_size, y + space, x + button_size_2, y + space + button_size);

                m_rects[3].set(x, y + space + button_size, x + button_size, y + space + button_size_2);
                m_rects[4].set(x + button_size, y + space + button_size, x + button_size_2, y + space + button_size_2);
            }
            // Types 6 to 8 show a single button in the bottom-left cell, and the other cells stay
            // blank.
            if (mType == 6) {
                res_id[3] = R.drawable.vector_ps_alphabet_l1;
            } else if (mType == 7) {
                res_id[3] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 8) {
                // Type 8 shows one combined icon in cell 3, and onKeyToHat sends two keys for it.
                res_id[3] = R.drawable.vector_ps_alphabet_lr;
            } else if (mType == 9) {
                res_id[3] = R.drawable.vector_ps_alphabet_l1;
                res_id[4] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 10) {
                res_id[0] = R.drawable.vector_ps_alphabet_l2;
                res_id[1] = R.drawable.vector_ps_alphabet_r2;
                res_id[3] = R.drawable.vector_ps_alphabet_l1;
                res_id[4] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 11) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[1] = R.drawable.vector_ps_alphabet_r3;
                res_id[3] = R.drawable.vector_ps_alphabet_l1;
                res_id[4] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 12) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[1] = R.drawable.vector_ps_alphabet_r3;
                res_id[3] = R.drawable.vector_ps_alphabet_l2;
                res_id[4] = R.drawable.vector_ps_alphabet_r2;
            } else if (mType == 13) {
                // Cell 1 stays blank in type 13. Cells 0, 3 and 4 each show a paired icon.
                res_id[0] = R.drawable.vector_ps_alphabet_lr3;
                res_id[3] = R.drawable.vector_ps_alphabet_lr1;
                res_id[4] = R.drawable.vector_ps_alphabet_lr2;
            }
        } else if (mType > 13) {
            // 2 columns x 3 rows button layout
            int btn_size = (int) (control_size / 3.0f);

            // The cell index is row * 2 + column, so rows hold cells 0-1, 2-3 and 4-5. With
            // control_size 300, btn_size is 100 and cell 5 (row 2, column 1) spans x+100 to x+200
            // and y+200 to y+300, giving a grid 200 wide and 300 tall. Cells 6 to 8 are not set.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    if (m_rects[(i * 2) + j] != null) {
                        m_rects[(i * 2) + j].set((j * btn_size) + x, (i * btn_size) + y, ((j + 1) * btn_size) + x, ((i + 1) * btn_size) + y);
                    }
                }
            }
            // Types 14 to 17 put the four face icons in the lower two rows and, except in 14, a
            // pair on the top row. Types 18 to 20 move the face icons to the upper rows and put
            // the pair at the bottom.
            if (mType == 14) {
                res_id[2] = R.drawable.vector_ps_square;
                res_id[3] = R.drawable.vector_ps_triangle;
                res_id[4] = R.drawable.vector_ps_cross;
                res_id[5] = R.drawable.vector_ps_circle;
            } else if (mType == 15) {
                res_id[0] = R.drawable.vector_ps_alphabet_l1;
                res_id[1] = R.drawable.vector_ps_alphabet_r1;
                res_id[2] = R.drawable.vector_ps_square;
                res_id[3] = R.drawable.vector_ps_triangle;
                res_id[4] = R.drawable.vector_ps_cross;
                res_id[5] = R.drawable.vector_ps_circle;
            } else if (mType == 16) {
                res_id[0] = R.drawable.vector_ps_alphabet_l2;
                res_id[1] = R.drawable.vector_ps_alphabet_r2;
                res_id[2] = R.drawable.vector_ps_square;
                res_id[3] = R.drawable.vector_ps_triangle;
                res_id[4] = R.drawable.vector_ps_cross;
                res_id[5] = R.drawable.vector_ps_circle;
            } else if (mType == 17) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[1] = R.drawable.vector_ps_alphabet_r3;
                res_id[2] = R.drawable.vector_ps_square;
                res_id[3] = R.drawable.vector_ps_triangle;
                res_id[4] = R.drawable.vector_ps_cross;
                res_id[5] = R.drawable.vector_ps_circle;
            } else if (mType == 18) {
                res_id[0] = R.drawable.vector_ps_square;
                res_id[1] = R.drawable.vector_ps_triangle;
                res_id[2] = R.drawable.vector_ps_cross;
                res_id[3] = R.drawable.vector_ps_circle;
                res_id[4] = R.drawable.vector_ps_alphabet_l1;
                res_id[5] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 19) {
                res_id[0] = R.drawable.vector_ps_square;
                res_id[1] = R.drawable.vector_ps_triangle;
                res_id[2] = R.drawable.vector_ps_cross;
                res_id[3] = R.drawable.vector_ps_circle;
                res_id[4] = R.drawable.vector_ps_alphabet_l2;
                res_id[5] = R.drawable.vector_ps_alphabet_r2;
            } else if (mType == 20) {
                res_id[0] = R.drawable.vector_ps_square;
                res_id[1] = R.drawable.vector_ps_triangle;
                res_id[2] = R.drawable.vector_ps_cross;
                res_id[3] = R.drawable.vector_ps_circle;
                res_id[4] = R.drawable.vector_ps_alphabet_l3;
                res_id[5] = R.drawable.vector_ps_alphabet_r3;
            } else if (mType == 21) {
                // Type 21 leaves the top two rows blank and shows only the bottom row.
                res_id[4] = R.drawable.vector_ps_arrow_left;
                res_id[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 22) {
                res_id[2] = R.drawable.vector_ps_arrow_up;
                res_id[3] = R.drawable.vector_ps_arrow_down;
                res_id[4] = R.drawable.vector_ps_arrow_left;
                res_id[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 23) {
                res_id[0] = R.drawable.vector_ps_alphabet_l1;
                res_id[1] = R.drawable.vector_ps_alphabet_r1;
                res_id[2] = R.drawable.vector_ps_arrow_up;
                res_id[3] = R.drawable.vector_ps_arrow_down;
                res_id[4] = R.drawable.vector_ps_arrow_left;
                res_id[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 24) {
                res_id[0] = R.drawable.vector_ps_alphabet_l2;
                res_id[1] = R.drawable.vector_ps_alphabet_r2;
                res_id[2] = R.drawable.vector_ps_arrow_up;
                res_id[3] = R.drawable.vector_ps_arrow_down;
                res_id[4] = R.drawable.vector_ps_arrow_left;
                res_id[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 25) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[1] = R.drawable.vector_ps_alphabet_r3;
                res_id[2] = R.drawable.vector_ps_arrow_up;
                res_id[3] = R.drawable.vector_ps_arrow_down;
                res_id[4] = R.drawable.vector_ps_arrow_left;
                res_id[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 26) {
                res_id[0] = R.drawable.vector_ps_arrow_up;
                res_id[1] = R.drawable.vector_ps_arrow_down;
                res_id[2] = R.drawable.vector_ps_arrow_left;
                res_id[3] = R.drawable.vector_ps_arrow_right;
                res_id[4] = R.drawable.vector_ps_alphabet_l1;
                res_id[5] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 27) {
                res_id[0] = R.drawable.vector_ps_arrow_up;
                res_id[1] = R.drawable.vector_ps_arrow_down;
                res_id[2] = R.drawable.vector_ps_arrow_left;
                res_id[3] = R.drawable.vector_ps_arrow_right;
                res_id[4] = R.drawable.vector_ps_alphabet_l2;
                res_id[5] = R.drawable.vector_ps_alphabet_r2;
            } else if (mType == 28) {
                res_id[0] = R.drawable.vector_ps_arrow_up;
                res_id[1] = R.drawable.vector_ps_arrow_down;
                res_id[2] = R.drawable.vector_ps_arrow_left;
                res_id[3] = R.drawable.vector_ps_arrow_right;
                res_id[4] = R.drawable.vector_ps_alphabet_l3;
                res_id[5] = R.drawable.vector_ps_alphabet_r3;
            } else if (mType == 29) {
                // Type 29 leaves the top row blank.
                res_id[2] = R.drawable.vector_ps_alphabet_l2;
                res_id[3] = R.drawable.vector_ps_alphabet_r2;
                res_id[4] = R.drawable.vector_ps_alphabet_l1;
                res_id[5] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 30) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[1] = R.drawable.vector_ps_alphabet_r3;
                res_id[2] = R.drawable.vector_ps_alphabet_l2;
                res_id[3] = R.drawable.vector_ps_alphabet_r2;
                res_id[4] = R.drawable.vector_ps_alphabet_l1;
                res_id[5] = R.drawable.vector_ps_alphabet_r1;
            }
        } else {
            // 3x3 d-pad layout
            int btn_size = (int) (control_size / 3.0f);
            // With control_size 300, btn_size is 100 and btn_size_2 is 200. Cell 4, the centre, gets
            // no rect or image here.
            int btn_size_2 = (int) (btn_size * 2.0f);
            // Each direction cell reaches twice this gap past its own square toward the centre.
            int space = Utils.getDpToPixel(10);

            if (m_rects != null) {
                // The corner cells 0, 2, 6 and 8 are plain btn_size squares.
                m_rects[0].set(x, y, x + btn_size, y + btn_size);
                // Up (1) and down (7) reach 2*space toward the centre vertically, and left (3) and
                // right (5) do the same sideways, so neighbouring direction cells overlap. With
                // btn_size 100, up covers y to y+100+2*space and left covers x to x+100+2*space. A
                // touch in the square from (x+100, y+100) to (x+100+2*space, y+100+2*space) is in
                // both, and because onTouchEventDown checks every cell, it presses up and left
                // together.
                m_rects[1].set(x + btn_size, y, x + btn_size + btn_size, y + btn_size + space + space);
                m_rects[2].set(x + btn_size_2, y, x + btn_size_2 + btn_size, y + btn_size);
                m_rects[3].set(x, y + btn_size, x + btn_size + space + space, y + btn_size + btn_size);
                m_rects[5].set(x + btn_size_2 - space - space, y + btn_size, x + btn_size_2 + btn_size, y + btn_size + btn_size);
                m_rects[6].set(x, y + btn_size_2, x + btn_size, y + btn_size_2 + btn_size);
                m_rects[7].set(x + btn_size, y + btn_size_2 - space - space, x + btn_size + btn_size, y + btn_size_2 + btn_size);
                m_rects[8].set(x + btn_size_2, y + btn_size_2, x + btn_size_2 + btn_size, y + btn_size_2 + btn_size);
            }
            // Every 3x3 type shows the four directions. Types 2 to 5 add corner icons. Type 1 and
            // any value below 2 leave the corners without icons, though their rects still take
            // touches.
            res_id[1] = R.drawable.vector_ps_pad_top;
            res_id[3] = R.drawable.vector_ps_pad_left;
            res_id[5] = R.drawable.vector_ps_pad_right;
            res_id[7] = R.drawable.vector_ps_pad_bottom;
            if (mType == 2) {
                res_id[6] = R.drawable.vector_ps_alphabet_l1;
                res_id[8] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 3) {
                res_id[0] = R.drawable.vector_ps_alphabet_l2;
                res_id[2] = R.drawable.vector_ps_alphabet_r2;
                res_id[6] = R.drawable.vector_ps_alphabet_l1;
                res_id[8] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 4) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[2] = R.drawable.vector_ps_alphabet_r3;
                res_id[6] = R.drawable.vector_ps_alphabet_l1;
                res_id[8] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 5) {
                res_id[0] = R.drawable.vector_ps_alphabet_l3;
                res_id[2] = R.drawable.vector_ps_alphabet_r3;
                res_id[6] = R.drawable.vector_ps_alphabet_l2;
                res_id[8] = R.drawable.vector_ps_alphabet_r2;
            }
        }
        // Resets every cell's press state. No key-up is sent here for a cell that was held when
        // setDefine ran.
        for (int k = 0; k < MAX_BUTTONS; k++) {
            m_status[k] = 0;
            m_selected[k] = -1;
            m_func_status[k] = 0;
            m_func_selected[k] = -1;
            m_func_key[k] = -1;
            if (res_id[k] > -1) {
                // Two separate loads followed by mutate give each copy its own drawable state, so
                // tinting the pressed copy blue leaves the idle copy white.
                draw1 = AppCompatResources.getDrawable(ctx, res_id[k]);
                draw2 = AppCompatResources.getDrawable(ctx, res_id[k]);
                // If either load returns null, both copies stay null and the cell draws nothing,
                // while its rect still takes touches.
                if (draw1 != null && draw2 != null) {
                    // The cast requires each resource to load as a VectorDrawable.
                    m_btns_images[k][0] = (VectorDrawable) draw1.mutate();
                    m_btns_images[k][1] = (VectorDrawable) draw2.mutate();

                    DrawableCompat.setTint(m_btns_images[k][0], Color.WHITE);
                    DrawableCompat.setTint(m_btns_images[k][1], Color.BLUE);
                }
            }
        }
    }

    /**
     * Draws, in index order, the copy that m_status selects for each cell. The bounds are set just
     * before each draw, so the copy currently in use sits at the cell's latest rect even after
     * setDefine has moved it.
     */
    public void onDraw(Canvas canvas) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            VectorDrawable draw = m_btns_images[i][m_status[i]];
            if (draw != null) {
                Rect rect = m_rects[i];
                if (rect != null) {
                    draw.setBounds(rect);
                }
                draw.draw(canvas);
            }
        }
    }

    /**
     * Tests every cell against one pointer's position. A free cell under the point is claimed by
     * this pointer, shown pressed and sent down. A cell not under the point is released here only
     * if it holds an ordinary key, this pointer holds it and the toggle is off, which lets a
     * finger slide off a direction cell. Example: in type 1, pointer 0 lands on cell 1, DPAD_UP
     * goes down and m_func_key[1] becomes 0. A later call for pointer 0 outside cell 1 sends
     * DPAD_UP up.
     */
    public void onTouchEventDown(int x, int y, int touch_index) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            // Rect.contains includes the left and top edges and excludes the right and bottom
            // ones. In the 2x3 grid with btn_size 100, a point at x+100 therefore belongs to
            // column 1 only.
            if (m_rects[i].contains(x, y)) {
                // A held cell is skipped, so repeated calls for the same point do not send the
                // key-down again.
                if (m_func_selected[i] == -1) {
                    m_func_selected[i] = i;
                    m_selected[i] = touch_index;
                    m_status[i] = 1;
                    onKeyToHat(i, true);
                } else if (m_func_status[i] >= 1) {
                    // A touch on a latched key after its first lift: this pointer's lift
                    // releases it.
                    m_selected[i] = touch_index;
                }
            } else if (m_func_key[i] == 0 && !m_is_dpad_lr_toggle && m_selected[i] == touch_index) {
                // Func keys (m_func_key 1) and two-key cells (-1) are never released by sliding
                // off, and with the toggle on no cell is released this way.
                m_func_selected[i] = -1;
                m_selected[i] = -1;
                m_status[i] = 0;
                onKeyToHat(i, false);
            }
        }
    }

    /**
     * Handles one pointer's lift against every cell. With the toggle off, or for a cell whose last
     * press was not a func key, any cell this pointer holds is released wherever the lift lands.
     * With the toggle on, a func-key cell counts its lifts instead. The first lift leaves it down,
     * and a later lift inside the cell by the pointer that holds it releases it.
     */
    public void onTouchEventUp(int x, int y, int touch_index) {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            if (m_func_key[i] != 1 || !m_is_dpad_lr_toggle) {
                // Only the pointer index is compared, so the cell is released whether or not the
                // lift is inside it.
                if (m_selected[i] == touch_index) {
                    m_func_selected[i] = -1;
                    m_selected[i] = -1;
                    m_status[i] = 0;
                    onKeyToHat(i, false);
                }
            } else if (m_func_selected[i] == i && m_selected[i] == touch_index) {
                // Only the lifts of the pointer that holds the latched key count.
                if (m_rects[i].contains(x, y)) {
                    // Example with the toggle on, type 2, cell 6 (L1). A press and a lift inside
                    // send L1 down and raise m_func_status to 1, so L1 stays down and the cell
                    // stays blue. A second touch on cell 6 takes over m_selected, and its lift
                    // inside reaches this branch and sends L1 up.
                    if (m_func_status[i] >= 1) {
                        m_status[i] = 0;
                        m_func_key[i] = -1;
                        m_func_status[i] = m_status[i];
                        m_func_selected[i] = -1;
                        onKeyToHat(i, false);
                    } else {
                        // First lift inside the cell: the key stays down and the icon stays blue;
                        // only the count changes.
                        m_func_status[i] = m_func_status[i] + 1;
                    }
                } else {
                    // A lift outside the cell never releases a latched key, whatever the count, so
                    // the key stays down until a lift inside.
                    m_func_status[i] = m_func_status[i] + 1;
                }
            }
        }
    }

    /**
     * Sends the same down or up state for two keycodes, one after the other, so both change
     * together.
     */
    private void button_12(boolean is_down, int keycode_0, int keycode_1) {
        NativeApp.safeSetPadButton(keycode_0, 0.0f, is_down);
        NativeApp.safeSetPadButton(keycode_1, 0.0f, is_down);
    }

    /**
     * Looks up the keycode for cell i under the current mType, records in m_func_key whether it is
     * a func key, then sends it down or up. A cell the type does not map leaves keycode at -1,
     * which is still passed on, and gets m_func_key 0. The two-key cells of types 8 and 13 go
     * through button_12 and return before m_func_key is written, so those cells keep -1 and are
     * released on lift rather than latched.
     */
    private void onKeyToHat(int i, boolean is_down) {
        int keycode = -1;
        // These ranges match the layout branches in setDefine, so index i names the same cell here
        // as there.
        if (mType > 5 && mType < 14) {
            if (mType == 6) {
                if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                }
            } else if (mType == 7) {
                if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 8) {
                if (i == 3) {
                    // Type 8's single cell holds L1 and R1 together.
                    button_12(is_down, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                    return;
                }
            } else if (mType == 9) {
                if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 10) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 11) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 12) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                }
            } else if (mType == 13) {
                // each button presses the left and right pair together
                if (i == 0) {
                    button_12(is_down, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR);
                    return;
                } else if (i == 3) {
                    button_12(is_down, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                    return;
                } else if (i == 4) {
                    button_12(is_down, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2);
                    return;
                }
            }
        } else if (mType > 13) {
            // In the 2x3 types, i is row * 2 + column, as set in setDefine.
            if (mType == 14) {
                if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                }
            } else if (mType == 15) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                }
            } else if (mType == 16) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                }
            } else if (mType == 17) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                }
            } else if (mType == 18) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 19) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                }
            } else if (mType == 20) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_B;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                }
            } else if (mType == 21) {
                if (i == 4) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if (mType == 22) {
                if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if (mType == 23) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if (mType == 24) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if (mType == 25) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            } else if (mType == 26) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 27) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                }
            } else if (mType == 28) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                }
            } else if (mType == 29) {
                if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 30) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 1) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 3) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 4) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 5) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            }
        } else {
            // d-pad directions on the middle cells, shoulder buttons on the corners
            if (i == 1) {
                keycode = KeyEvent.KEYCODE_DPAD_UP;
            } else if (i == 3) {
                keycode = KeyEvent.KEYCODE_DPAD_LEFT;
            } else if (i == 5) {
                keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (i == 7) {
                keycode = KeyEvent.KEYCODE_DPAD_DOWN;
            }
            // The direction mapping above applies to every 3x3 type, and this part only adds
            // corner cells. In type 1, cells 0, 2, 6 and 8 and the centre cell 4 keep keycode -1.
            if (mType == 2) {
                if (i == 6) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 8) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 3) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                } else if (i == 6) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 8) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 4) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 6) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (i == 8) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R1;
                }
            } else if (mType == 5) {
                if (i == 0) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (i == 2) {
                    keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (i == 6) {
                    keycode = KeyEvent.KEYCODE_BUTTON_L2;
                } else if (i == 8) {
                    keycode = KeyEvent.KEYCODE_BUTTON_R2;
                }
            }
        }
        // This runs on both press and release, and the touch methods read the result to choose
        // between slide-off release, release on lift and latching. Example: in type 3, cell 0
        // gives L2, a func key, so the entry is 1, and cell 1 gives DPAD_UP, so it is 0.
        m_func_key[i] = isFuncKey(keycode) ? 1 : 0;
        NativeApp.safeSetPadButton(keycode, 0.0f, is_down);
    }

    /**
     * True for the six shoulder and stick-click keycodes: L1, L2, R1, R2 and the two thumb
     * buttons. Only these can latch when the toggle is on; directions, face buttons and -1 give
     * false.
     */
    private boolean isFuncKey(int keycode) {
        return keycode == KeyEvent.KEYCODE_BUTTON_L1 ||
                keycode == KeyEvent.KEYCODE_BUTTON_L2 ||
                keycode == KeyEvent.KEYCODE_BUTTON_THUMBL ||
                keycode == KeyEvent.KEYCODE_BUTTON_R1 ||
                keycode == KeyEvent.KEYCODE_BUTTON_R2 ||
                keycode == KeyEvent.KEYCODE_BUTTON_THUMBR;
    }
}
