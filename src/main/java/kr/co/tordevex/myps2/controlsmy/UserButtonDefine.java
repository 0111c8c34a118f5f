/*
 * Holds one on-screen button's size, hit rectangle, two images and press state, and converts its
 * drawable id to and from a fixed numeric code. UserButtons creates one instance per button and
 * reads and writes the state fields directly while it handles touches and edits. It calls
 * getVectorId when saving a layout and getResId when loading one, so the two tables must stay
 * exact inverses. The codes run 101 to 109 and then 1010 to 1056, so 1010 comes straight after 109
 * and nothing lies between.
 */
package kr.co.tordevex.myps2.controlsmy;

import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;

import kr.co.tordevex.myps2.R;

/**
 * Every field is public and changed in place by UserButtons; no accessor checks the ranges noted
 * below.
 */
public class UserButtonDefine {

    // 버튼 상세정보
    public int m_width;					//너비
    /**
     * Base height, kept unscaled; the drawn height lives in m_rects and differs from this after a
     * resize.
     */
    public int m_height;					//높이
    /**
     * Index into m_btns_images that UserButtons.onDraw uses: 0 shows the white image and 1 the
     * blue pressed image, so only 0 and 1 are valid.
     */
    public int m_status;					//상태
    /**
     * Pointer id of the touch that holds the button, or -1 when none does; touch-up handling
     * releases only buttons whose value matches the lifting pointer.
     */
    public int m_selected;					//선택
    /**
     * 1 while the key is held and -1 otherwise; a new press is accepted only from -1, which keeps
     * a latched toggle from being pressed a second time.
     */
    public int m_func_selected;				//선택 기능
    /**
     * Lift count for a latched toggle: the first lift raises it from 0 to 1 and leaves the key
     * down, and a lift inside the button at 1 or more releases the key and resets it to 0.
     */
    public int m_func_status;				//기능 상태
    /**
     * Serves as both the touch hit area and the drawing bounds, already scaled; empty until
     * addButton or a loaded layout sets it.
     */
    public Rect m_rects;                    //인식영역
    /**
     * Drawable resource id shared by both images; saving stores getVectorId of this value instead
     * of the id itself.
     */
    public int m_res_id;                    //버튼아이디
    /**
     * Passed to UserButtons.onKeyToPad: some values expand to several pad keys pressed together,
     * and every other value goes through as a single key code.
     */
    public int m_key_id;                    //키아이디 - 설정
    /**
     * Pinch scale stored by onEditUp and copied back into the view's working scale by onEditDown;
     * the view's scale listener keeps it between 0.5 and 2.0.
     */
    public float m_scale_factor;      		//축척 계수
    /**
     * When true the button latches: it stays pressed after the first lift until a later lift
     * releases it.
     */
    public boolean m_toggle;                //토글
    /**
     * Set by onEditDown on the touched button and cleared by onEditUp; onEditMove only moves or
     * resizes buttons where this is true.
     */
    public boolean m_move;                    //움직임
    /**
     * Two separately tinted copies of one drawable, white at 0 and blue at 1, picked by m_status;
     * a slot stays null when the drawable does not load.
     */
    public VectorDrawable[] m_btns_images;    //버튼 image

    /**
     * Starts released, with no holding pointer and a scale of 1; the rect is empty until the
     * caller sets it, so nothing can hit the button before then.
     */
    public UserButtonDefine(int w, int h) {
        m_width = w;
        m_height = h;
        m_status = 0;
        m_selected = -1;
        m_func_selected = -1;
        m_func_status = 0;
        m_res_id = 0;
        m_key_id = 0;
        m_scale_factor = 1.0f;
        m_toggle = false;
        m_move = false;
        m_rects = new Rect();
        // Two slots, matching the only values m_status is ever given.
        m_btns_images = new VectorDrawable[2];
    }

    /**
     * Compares the drawable id against each known drawable in turn and returns the code of the
     * first match; any other id, including 0, gives -1. Example: vector_ps_circle gives 104, and
     * getResId(104) gives vector_ps_circle again. Adding a drawable needs a new, unused code here
     * and the matching branch in getResId.
     */
    public static int getVectorId(int id) {
        // -1 is the not-found result, and getResId maps -1 back to -1.
        int ret_vec = -1;
        // R.drawable values come from the build, so they are only compared here; the literal codes
        // on the right are what a saved layout keeps.
        if (id == R.drawable.vector_ps_square)
            ret_vec = 101;
        else if (id == R.drawable.vector_ps_triangle)
            ret_vec = 102;
        else if (id == R.drawable.vector_ps_cross)
            ret_vec = 103;
        else if (id == R.drawable.vector_ps_circle)
            ret_vec = 104;
        else if (id == R.drawable.vector_ps_pad_start)
            ret_vec = 105;
        else if (id == R.drawable.vector_ps_pad_select)
            ret_vec = 106;
        else if (id == R.drawable.vector_ps_start)
            ret_vec = 107;
        else if (id == R.drawable.vector_ps_select)
            ret_vec = 108;
        else if (id == R.drawable.vector_ps_alphabet_l1)
            ret_vec = 109;
        else if (id == R.drawable.vector_ps_alphabet_r1)
            ret_vec = 1010;
        else if (id == R.drawable.vector_ps_alphabet_l2)
            ret_vec = 1011;
        else if (id == R.drawable.vector_ps_alphabet_r2)
            ret_vec = 1012;
        else if (id == R.drawable.vector_ps_alphabet_l3)
            ret_vec = 1013;
        else if (id == R.drawable.vector_ps_alphabet_r3)
            ret_vec = 1014;
        else if (id == R.drawable.vector_ps_alphabet_lr1)
            ret_vec = 1015;
        else if (id == R.drawable.vector_ps_alphabet_lr2)
            ret_vec = 1016;
        else if (id == R.drawable.vector_ps_alphabet_lr3)
            ret_vec = 1017;
        else if (id == R.drawable.vector_ps_pad_left)
            ret_vec = 1018;
        else if (id == R.drawable.vector_ps_pad_top)
            ret_vec = 1019;
        else if (id == R.drawable.vector_ps_pad_right)
            ret_vec = 1020;
        else if (id == R.drawable.vector_ps_pad_bottom)
            ret_vec = 1021;
        else if (id == R.drawable.vector_ps_arrow_left)
            ret_vec = 1022;
        else if (id == R.drawable.vector_ps_arrow_up)
            ret_vec = 1023;
        else if (id == R.drawable.vector_ps_arrow_right)
            ret_vec = 1024;
        else if (id == R.drawable.vector_ps_arrow_down)
            ret_vec = 1025;
        else if (id == R.drawable.vector_ps_alphabet_ab)
            ret_vec = 1026;
        else if (id == R.drawable.vector_ps_alphabet_ax)
            ret_vec = 1027;
        else if (id == R.drawable.vector_ps_alphabet_ay)
            ret_vec = 1028;
        else if (id == R.drawable.vector_ps_alphabet_bx)
            ret_vec = 1029;
        else if (id == R.drawable.vector_ps_alphabet_by)
            ret_vec = 1030;
        else if (id == R.drawable.vector_ps_alphabet_xy)
            ret_vec = 1031;
        else if (id == R.drawable.vector_ps_alphabet_abx)
            ret_vec = 1032;
        else if (id == R.drawable.vector_ps_alphabet_aby)
            ret_vec = 1033;
        else if (id == R.drawable.vector_ps_alphabet_axy)
            ret_vec = 1034;
        else if (id == R.drawable.vector_ps_alphabet_bxy)
            ret_vec = 1035;
        else if (id == R.drawable.vector_ps_alphabet_abxy)
            ret_vec = 1036;
        else if (id == R.drawable.vector_ps_alphabet_l1a)
            ret_vec = 1037;
        else if (id == R.drawable.vector_ps_alphabet_l1b)
            ret_vec = 1038;
        else if (id == R.drawable.vector_ps_alphabet_l1x)
            ret_vec = 1039;
        else if (id == R.drawable.vector_ps_alphabet_l1y)
            ret_vec = 1040;
        else if (id == R.drawable.vector_ps_alphabet_r1a)
            ret_vec = 1041;
        else if (id == R.drawable.vector_ps_alphabet_r1b)
            ret_vec = 1042;
        else if (id == R.drawable.vector_ps_alphabet_r1x)
            ret_vec = 1043;
        else if (id == R.drawable.vector_ps_alphabet_r1y)
            ret_vec = 1044;
        else if (id == R.drawable.vector_ps_alphabet_l1ab)
            ret_vec = 1045;
        else if (id == R.drawable.vector_ps_alphabet_l1ax)
            ret_vec = 1046;
        else if (id == R.drawable.vector_ps_alphabet_l1ay)
            ret_vec = 1047;
        else if (id == R.drawable.vector_ps_alphabet_l1bx)
            ret_vec = 1048;
        else if (id == R.drawable.vector_ps_alphabet_l1by)
            ret_vec = 1049;
        else if (id == R.drawable.vector_ps_alphabet_l1xy)
            ret_vec = 1050;
        else if (id == R.drawable.vector_ps_alphabet_r1ab)
            ret_vec = 1051;
        else if (id == R.drawable.vector_ps_alphabet_r1ax)
            ret_vec = 1052;
        else if (id == R.drawable.vector_ps_alphabet_r1ay)
            ret_vec = 1053;
        else if (id == R.drawable.vector_ps_alphabet_r1bx)
            ret_vec = 1054;
        else if (id == R.drawable.vector_ps_alphabet_r1by)
            ret_vec = 1055;
        else if (id == R.drawable.vector_ps_alphabet_r1xy)
            ret_vec = 1056;

        // A button saved with -1 cannot get its drawable back, because getResId returns -1 for it.
        return ret_vec;
    }

    /**
     * Inverse of getVectorId: turns a stored code back into a drawable id, for example 1010 back
     * to vector_ps_alphabet_r1. Unknown codes give -1.
     */
    public static int getResId(int id) {
        // Starts at -1, so any code outside 101 to 109 and 1010 to 1056 returns -1; load_define
        // passes the result straight to addButton.
        int res_id = -1;
        // Each branch mirrors one in getVectorId; a code listed in only one of the two tables
        // loses its drawable on the next save and load.
        if (id == 101)
            res_id = R.drawable.vector_ps_square;
        else if (id == 102)
            res_id = R.drawable.vector_ps_triangle;
        else if (id == 103)
            res_id = R.drawable.vector_ps_cross;
        else if (id == 104)
            res_id = R.drawable.vector_ps_circle;
        else if (id == 105)
            res_id = R.drawable.vector_ps_pad_start;
        else if (id == 106)
            res_id = R.drawable.vector_ps_pad_select;
        else if (id == 107)
            res_id = R.drawable.vector_ps_start;
        else if (id == 108)
            res_id = R.drawable.vector_ps_select;
        else if (id == 109)
            res_id = R.drawable.vector_ps_alphabet_l1;
        else if (id == 1010)
            res_id = R.drawable.vector_ps_alphabet_r1;
        else if (id == 1011)
            res_id = R.drawable.vector_ps_alphabet_l2;
        else if (id == 1012)
            res_id = R.drawable.vector_ps_alphabet_r2;
        else if (id == 1013)
            res_id = R.drawable.vector_ps_alphabet_l3;
        else if (id == 1014)
            res_id = R.drawable.vector_ps_alphabet_r3;
        else if (id == 1015)
            res_id = R.drawable.vector_ps_alphabet_lr1;
        else if (id == 1016)
            res_id = R.drawable.vector_ps_alphabet_lr2;
        else if (id == 1017)
            res_id = R.drawable.vector_ps_alphabet_lr3;
        else if (id == 1018)
            res_id = R.drawable.vector_ps_pad_left;
        else if (id == 1019)
            res_id = R.drawable.vector_ps_pad_top;
        else if (id == 1020)
            res_id = R.drawable.vector_ps_pad_right;
        else if (id == 1021)
            res_id = R.drawable.vector_ps_pad_bottom;
        else if (id == 1022)
            res_id = R.drawable.vector_ps_arrow_left;
        else if (id == 1023)
            res_id = R.drawable.vector_ps_arrow_up;
        else if (id == 1024)
            res_id = R.drawable.vector_ps_arrow_right;
        else if (id == 1025)
            res_id = R.drawable.vector_ps_arrow_down;
        else if (id == 1026)
            res_id = R.drawable.vector_ps_alphabet_ab;
        else if (id == 1027)
            res_id = R.drawable.vector_ps_alphabet_ax;
        else if (id == 1028)
            res_id = R.drawable.vector_ps_alphabet_ay;
        else if (id == 1029)
            res_id = R.drawable.vector_ps_alphabet_bx;
        else if (id == 1030)
            res_id = R.drawable.vector_ps_alphabet_by;
        else if (id == 1031)
            res_id = R.drawable.vector_ps_alphabet_xy;
        else if (id == 1032)
            res_id = R.drawable.vector_ps_alphabet_abx;
        else if (id == 1033)
            res_id = R.drawable.vector_ps_alphabet_aby;
        else if (id == 1034)
            res_id = R.drawable.vector_ps_alphabet_axy;
        else if (id == 1035)
            res_id = R.drawable.vector_ps_alphabet_bxy;
        else if (id == 1036)
            res_id = R.drawable.vector_ps_alphabet_abxy;
        else if (id == 1037)
            res_id = R.drawable.vector_ps_alphabet_l1a;
        else if (id == 1038)
            res_id = R.drawable.vector_ps_alphabet_l1b;
        else if (id == 1039)
            res_id = R.drawable.vector_ps_alphabet_l1x;
        else if (id == 1040)
            res_id = R.drawable.vector_ps_alphabet_l1y;
        else if (id == 1041)
            res_id = R.drawable.vector_ps_alphabet_r1a;
        else if (id == 1042)
            res_id = R.drawable.vector_ps_alphabet_r1b;
        else if (id == 1043)
            res_id = R.drawable.vector_ps_alphabet_r1x;
        else if (id == 1044)
            res_id = R.drawable.vector_ps_alphabet_r1y;
        else if (id == 1045)
            res_id = R.drawable.vector_ps_alphabet_l1ab;
        else if (id == 1046)
            res_id = R.drawable.vector_ps_alphabet_l1ax;
        else if (id == 1047)
            res_id = R.drawable.vector_ps_alphabet_l1ay;
        else if (id == 1048)
            res_id = R.drawable.vector_ps_alphabet_l1bx;
        else if (id == 1049)
            res_id = R.drawable.vector_ps_alphabet_l1by;
        else if (id == 1050)
            res_id = R.drawable.vector_ps_alphabet_l1xy;
        else if (id == 1051)
            res_id = R.drawable.vector_ps_alphabet_r1ab;
        else if (id == 1052)
            res_id = R.drawable.vector_ps_alphabet_r1ax;
        else if (id == 1053)
            res_id = R.drawable.vector_ps_alphabet_r1ay;
        else if (id == 1054)
            res_id = R.drawable.vector_ps_alphabet_r1bx;
        else if (id == 1055)
            res_id = R.drawable.vector_ps_alphabet_r1by;
        else if (id == 1056)
            res_id = R.drawable.vector_ps_alphabet_r1xy;

        return res_id;
    }
}
