/*
 * Carries one highlight span: a color resource id and start and end positions, where end comes
 * from Matcher.end and so points one past the last character.
 */
package kr.co.tordevex.myps2.editor.texteditor;

public class HighlightInfo {
    int mColor;
    int mStart;
    int mEnd;

    public HighlightInfo(final int color, final int start, final int end) {
        this.mColor = color;
        this.mStart = start;
        this.mEnd = end;
    }

    public int getColor() {
        return this.mColor;
    }

    public int getStart() {
        return this.mStart;
    }

    public int getEnd() {
        return this.mEnd;
    }

}
