package kr.co.tordevex.myps2.editor.texteditor;

import android.text.Layout;
import android.widget.ScrollView;

import java.util.Arrays;

/**
 * Line numbers of MyEditorText, per layout row: mArrGoodLines tells whether the row starts a line
 * of the text (a wrapped continuation row does not), mArrRealLines holds the 1-based number of the
 * text line the row belongs to. Example: "ab\ncdef" wrapped as "ab", "cd", "ef" gives
 * {true, true, false} and {1, 2, 2}.
 */
public class LineUtils {
    public boolean[] mArrGoodLines = new boolean[0];
    public int[] mArrRealLines = new int[0];

    public LineUtils() {
    }

    /**
     * Sizes both arrays to lineCount and fills the rows from startLine on; rows before it keep
     * their values. Without a layout each row is taken as a line of its own.
     */
    public void updateHasNewLineArray(int startLine, int lineCount, Layout layout, String text) {
        mArrGoodLines = Arrays.copyOf(mArrGoodLines, lineCount);
        mArrRealLines = Arrays.copyOf(mArrRealLines, lineCount);
        for (int i = Math.max(startLine, 0); i < lineCount; i++) {
            mArrGoodLines[i] = i == 0 || layout == null || text.charAt(layout.getLineStart(i) - 1) == '\n';
            mArrRealLines[i] = i == 0 ? 1 : mArrRealLines[i - 1] + (mArrGoodLines[i] ? 1 : 0);
        }
    }

    /**
     * First row shown at the scroll position, for a child of childHeight pixels with lineCount rows.
     */
    public static int getFirstVisibleLine(ScrollView scrollView, int childHeight, int lineCount) {
        if (childHeight <= 0 || lineCount <= 0) return 0;
        int line = (int) ((long) scrollView.getScrollY() * lineCount / childHeight);
        return Math.max(0, Math.min(line, lineCount - 1));
    }

    /**
     * One past the last row shown when deviceHeight pixels are visible, between 1 and lineCount.
     */
    public static int getLastVisibleLine(ScrollView scrollView, int childHeight, int lineCount, int deviceHeight) {
        if (childHeight <= 0 || lineCount <= 0) return 1;
        int line = (int) (((long) scrollView.getScrollY() + deviceHeight) * lineCount / childHeight) + 1;
        return Math.max(1, Math.min(line, lineCount));
    }
}
