/*
 * Provides a monospace, multi-line text editor view that draws line numbers in its left padding,
 * keeps an undo/redo history, handles Ctrl and Tab keys, and colours a window of the text by file
 * type. Text edits pass through EditTextChangeListener, which stores an EditItem in EditHistory on
 * each change and then rebuilds the line-number arrays from LineUtils, redraws, and refreshes the
 * undo/redo menu of the current MyEditorActivity. setupEditor must run before the undo, redo,
 * history or persistence methods, because it creates the history and the listener. Nothing is
 * recorded until enableTextChangedListener attaches the listener. The history can be saved to
 * SharedPreferences and restored only if the text's hash still matches.
 */
package kr.co.tordevex.myps2.editor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.LinkedList;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.editor.texteditor.HighlightColorProvider;
import kr.co.tordevex.myps2.editor.texteditor.HighlightDriver;
import kr.co.tordevex.myps2.editor.texteditor.HighlightInfo;
import kr.co.tordevex.myps2.editor.texteditor.LineUtils;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class MyEditorText extends AppCompatEditText {
    /**
     * Checked once per span inside highlight's colouring loop; while true, highlight stops and
     * returns the text with only the spans set so far.
     */
    private boolean mIsReadCancel;

    public MyEditorText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsReadCancel(boolean isReadCancel) {
        mIsReadCancel = isReadCancel;
    }

    private EditHistory mEditHistory;//required by undo and redo
    private EditTextChangeListener mChangeListener;//required by undo and redo
    private boolean mIsUndoOrRedo;//required by undo and redo
    private boolean mShowUndo;//required to update menu
    private boolean mShowRedo;//required to update menu

    /**
     * Character offsets computed by highlight: the visible range, and the earlier offset where
     * colouring actually begins.
     */
    private int mFirstVisibleIndex;
    private int mFirstColoredIndex;
    private int mLastVisibleIndex;
    /**
     * Tracks whether mChangeListener is attached. resetVariables clears it without detaching the
     * listener.
     */
    private boolean mIsEnabledChangeListener;

    //line number
    private final TextPaint mPaintNumbers = new TextPaint();
    /**
     * Passed to the one-argument setTextSize, so it is in sp. setTextSizePlus and setTextSizeMinus
     * clamp it to 10..100.
     */
    private float mfTextSize = 12.0f;
    /**
     * Controls both the wide left padding in updatePadding and whether onDraw paints numbers.
     */
    boolean mIsLineNumbers = true;
    private int mLineCount = 0;
    private int mRealLine = 0;
    /**
     * X coordinate where the right-aligned numbers end; set in setTextSize.
     */
    private int mNumbersWidth;
    private int mPaddingTop;
    private int mLineHeight;
    private LineUtils mLineUtils;
    private boolean mIsTextwrap;
    /**
     * Per layout line, filled from LineUtils and indexed by the layout line number. With wrapping
     * on, only lines whose mIsGoodLineArray entry is true get a number; mRealLineArray holds the
     * number shown.
     */
    private boolean[] mIsGoodLineArray;
    private int[] mRealLineArray;

    /**
     * Must be called before any history, undo/redo or persistence call, since those use
     * mEditHistory without creating it. The change listener is not attached here.
     */
    public void setupEditor() {
        //setup
        mfTextSize = 16.0f;

        mEditHistory = new MyEditorText.EditHistory();
        mChangeListener = new MyEditorText.EditTextChangeListener();

        //setup line number
        mLineUtils = new LineUtils();
        mPaintNumbers.setAntiAlias(true);
        mPaintNumbers.setDither(false);
        mPaintNumbers.setTextAlign(Paint.Align.RIGHT);
        mPaintNumbers.setColor(Color.GRAY);
        setTextColor(Color.BLACK);
        updatePadding();

        // Multi-line input with suggestions turned off.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Simple breaking without hyphenation keeps layout lines matching the text, which the
        // line-number arrays are computed from.
        this.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        this.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

        setTypeface(Typeface.MONOSPACE);
        setTextSize(mfTextSize);
        setFocusable(true);

        // Both a click and gaining focus request the soft keyboard, so the keyboard also appears
        // when focus arrives without a tap.
        setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        });
        setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        //required by undo and redo
        setMaxHistorySize(30);
        // The size limit set just above survives this, since clear only resets the list and
        // position.
        resetVariables();
    }

    /**
     * With line numbers on, the left padding is twice the text size in dp, e.g. 16 gives 32dp.
     * setTextSizePlus and setTextSizeMinus do not call this, so the padding keeps the width from
     * its last call.
     */
    public void updatePadding() {
        final Context context = getContext();
        if (mIsLineNumbers) {
            setPadding(
                    (int) Utils.convertDpToPixel(mfTextSize * 2,
                            context),
                    (int) Utils.convertDpToPixel(5, context),
                    (int) Utils.convertDpToPixel(5, context),
                    0);
        } else {
            setPadding(
                    (int) Utils.convertDpToPixel(5, context),
                    (int) Utils.convertDpToPixel(5, context),
                    (int) Utils.convertDpToPixel(5, context),
                    0);
        }
        // Vertical offset for the number baselines in onDraw. It is separate from the 5dp top
        // padding of the view.
        mPaddingTop = (int) Utils.convertDpToPixel(2, context);
    }

    /**
     * Steps by 2 sp: starting from 16 it gives 14, 12, 10, then stays at 10.
     */
    public void setTextSizeMinus(){
        mfTextSize -= 2;
        if (mfTextSize < 10) mfTextSize = 10;
        this.setTextSize(mfTextSize);
    }

    public void setTextSizePlus(){
        mfTextSize += 2;
        if (mfTextSize > 100) mfTextSize = 100;
        this.setTextSize(mfTextSize);
    }

    public void setTextWrap(boolean wrap) {
        mIsTextwrap = wrap;
    }

    /**
     * Number paint size is size × density × 0.65 px, e.g. 16 at density 2 gives 20.8, truncated to
     * 20. mNumbersWidth is a fixed 25.6dp whatever the size. The line height is cached for the y
     * positions in onDraw.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        final float density =
                getContext().getResources().getDisplayMetrics().density;
        mPaintNumbers.setTextSize((int) (size * density * 0.65f));
        mNumbersWidth = (int) (Utils.convertDpToPixel(32, getContext()) * 0.8);
        mLineHeight = getLineHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Layout layout = getLayout();
        // Falls back to plain drawing until the line arrays exist, which happens after the first
        // afterTextChanged or refreshLineNumbers.
        if (layout == null || mIsGoodLineArray == null || mRealLineArray == null) {
            super.onDraw(canvas);
            return;
        }

        try {
            if (mIsLineNumbers) {
                final int top = getScrollY();
                final int height = getHeight();
                // Layout lines at the top and bottom of the visible area, from the scroll offset
                // and view height.
                int first = layout.getLineForVertical(top);
                int last = layout.getLineForVertical(top + height);
                // Bounded by mLineCount, the count the arrays were filled for, so a newer layout
                // with more lines cannot index past them.
                while (first <= last && first < mLineCount) {
                    boolean isGood = false;
                    if (mIsTextwrap){
                        isGood = mIsGoodLineArray[first];
                    } else {
                        isGood = true;
                    }

                    if (isGood){
                        int nRealLine = mRealLineArray[first];
                        canvas.drawText(
                                String.valueOf(nRealLine),
                                mNumbersWidth,
                                mPaddingTop + mLineHeight * (first + 1),
                                mPaintNumbers);
                    }
                    first++;
                }
            }
        } catch (Exception e) {
        }
        // The text is drawn after the numbers, so it lies on top of them.
        super.onDraw(canvas);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ctrl shortcuts go to the built-in context-menu actions or to undo/redo. Ctrl+S saves
        // through the current MyEditorActivity and is consumed even when no such activity is
        // current.
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_A: // ctrl+a
                    return onTextContextMenuItem(android.R.id.selectAll);
                case KeyEvent.KEYCODE_C: // ctrl+c
                    return onTextContextMenuItem(android.R.id.copy);
                case KeyEvent.KEYCODE_V: // ctrl+v
                    return onTextContextMenuItem(android.R.id.paste);
                case KeyEvent.KEYCODE_X: // ctrl+x
                    return onTextContextMenuItem(android.R.id.cut);
                case KeyEvent.KEYCODE_S: //ctrl+s에 대한 처리
                    Activity activity = AppApplication.getCurrentActivity();
                    if (activity != null && activity instanceof MyEditorActivity) {
                        MyEditorActivity currentActivity = (MyEditorActivity) activity;
                        currentActivity.WriteTextFile(false);
                    }
                    return true;
                case KeyEvent.KEYCODE_Z: // ctrl+z
                    undo();
                    return true;
                case KeyEvent.KEYCODE_Y: // ctrl+y
                    redo();
                    return true;
                default:
                    break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            // Selection ends are ordered, and -1 (no selection) is raised to 0. A reversed
            // selection 8..3 becomes 3..8 before being replaced by four spaces.
            int start = this.getSelectionStart();
            int end = this.getSelectionEnd();

            final int selStart = Math.max(0, Math.min(start, end));
            final int selEnd = Math.max(0, Math.max(start, end));

            final Editable content = this.getText();
            if (content != null) {
                // Goes through the Editable, so an attached change listener records the Tab as one
                // undoable edit.
                content.replace(selStart, selEnd, "    ");
                this.requestFocus();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key-up of these Ctrl shortcuts and of Tab so they are not handled again.
        // All other keys go to super, which also clears the modifier state and clicks on a D-pad
        // center release.
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_A: // ctrl+a
                case KeyEvent.KEYCODE_C: // ctrl+c
                case KeyEvent.KEYCODE_V: // ctrl+v
                case KeyEvent.KEYCODE_X:// ctrl+x
                case KeyEvent.KEYCODE_Y:// ctrl+y
                case KeyEvent.KEYCODE_Z:// ctrl+z
                case KeyEvent.KEYCODE_S://ctrl+s에 대한 처리
                    return true;
                default:
                    break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /*
    Undo and redo section start
 */
    public boolean getCanUndo() {
        // Entries before the position can be undone; entries at or after it can be redone.
        return mEditHistory.mmPosition > 0;
    }

    public boolean getCanRedo() {
        return mEditHistory.mmPosition < mEditHistory.mmHistory.size();
    }

    /**
     * getPrevious steps the position back. The inserted text (mmAfter's length from mmStart) is
     * replaced by mmBefore. E.g. "x" replaced by "ab" at 3 is undone by replacing 3..5 with "x"
     * and putting the caret at 4.
     */
    public void undo() {
        if (mEditHistory == null) return;
        EditItem edit = mEditHistory.getPrevious();
        if (edit == null) return;

        Editable text = getEditableText();
        int start = edit.mmStart;
        int end = start + (edit.mmAfter != null ? edit.mmAfter.length() : 0);

        // The flag makes the listener skip recording this replacement. afterTextChanged still
        // runs, so line numbers and menu state update.
        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmBefore);
        mIsUndoOrRedo = false;

        // Remove any underline spans left in the text.
        for (UnderlineSpan span : text.getSpans(0, text.length(), UnderlineSpan.class)) {
            text.removeSpan(span);
        }

        Selection.setSelection(
                text,
                edit.mmBefore != null ? start + edit.mmBefore.length() : start
        );
    }

    /**
     * Mirror of undo: getNext advances the position, then the removed text's range is replaced by
     * mmAfter, and the caret goes after it.
     */
    public void redo() {
        if (mEditHistory == null) return;
        EditItem edit = mEditHistory.getNext();
        if (edit == null) return;

        Editable text = getEditableText();
        int start = edit.mmStart;
        int end = start + (edit.mmBefore != null ? edit.mmBefore.length() : 0);

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmAfter);
        mIsUndoOrRedo = false;

        // Remove any underline spans left in the text.
        for (UnderlineSpan span : text.getSpans(0, text.length(), UnderlineSpan.class)) {
            text.removeSpan(span);
        }

        Selection.setSelection(
                text,
                edit.mmAfter != null ? start + edit.mmAfter.length() : start
        );
    }

    /**
     * A negative maximum means no limit. A non-negative one trims the oldest entries at once.
     */
    public void setMaxHistorySize(int max) {
        mEditHistory.setMaxHistorySize(max);
    }

    public void resetVariables() {
        if (mEditHistory != null) mEditHistory.clear();

        mIsEnabledChangeListener = false;
        mLineCount = 0;
        mRealLine = 0;
        mIsUndoOrRedo = false;
        mShowUndo = false;
        mShowRedo = false;
        mFirstVisibleIndex = 0;
        mFirstColoredIndex = 0;
    }

    /**
     * The listener is detached during setText so loading a whole text is not recorded as an edit.
     * It is attached afterwards even if it was detached before the call.
     */
    public void replaceTextKeepCursor(Editable editable) {
        disableTextChangedListener();
        if (editable != null) {
            setText(editable);
        } else {
            setText("");
        }
        enableTextChangedListener();
    }

    /**
     * Does not detach the listener, so when attached, this replacement is recorded in the history
     * like a typed edit.
     */
    public void replaceTextKeepCursor(final String str) {
        if (str != null) {
            setText(str);
        } else {
            setText("");
        }
    }

    public void disableTextChangedListener() {
        mIsEnabledChangeListener = false;
        removeTextChangedListener(mChangeListener);
    }

    public void enableTextChangedListener() {
        // Detaching first guarantees the listener is never added twice. After that call the flag
        // is false, so the add always runs.
        disableTextChangedListener();
        if (!mIsEnabledChangeListener) {
            addTextChangedListener(mChangeListener);
            mIsEnabledChangeListener = true;
        }
    }

    /**
     * Clears all spans, picks the visible character range, extends its start back by a fifth of
     * the text length, and colours that span by file extension. The current activity is cast to
     * MyEditorActivity before anything changes. If it is another activity, the cast throws, the
     * exception is caught, and e is returned untouched.
     */
    public Editable highlight(Editable e, boolean highlightAll) {
        if (e == null) return e;
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return e;
        try {
            MyEditorActivity currentActivity = (MyEditorActivity)activity;
            ScrollView scrollView = currentActivity.mScrollViewVertical;
            String fileExtension = currentActivity.getFileExtension();
            e.clearSpans();
            //If text is empty, then change nothing
            if (e.length() == 0) return e;

            final int textLength = e.length();
            final int editorHeight = getHeight();
            final int windowscreenHeight = this.getResources().getDisplayMetrics().heightPixels;

            // The whole text is coloured when asked, or when the view has no height yet, since
            // then no visible lines can be found.
            if (highlightAll || editorHeight <= 0) {//highlight all
                mFirstVisibleIndex = 0;
                mLastVisibleIndex = textLength;
            } else {
                // Visible lines come from the scroll position of the activity's vertical
                // ScrollView, then are mapped to character offsets through the layout.
                mFirstVisibleIndex = getLayout().getLineStart(
                        LineUtils.getFirstVisibleLine(
                                scrollView,
                                editorHeight,
                                mLineCount));
                mLastVisibleIndex = getLayout().getLineEnd(
                        LineUtils.getLastVisibleLine(
                                scrollView,
                                editorHeight,
                                mLineCount,
                                windowscreenHeight) - 1);
            }

            // E.g. text length 1000 with first visible offset 300 starts colouring at 100. The
            // result is clamped to 0..mLastVisibleIndex.
            mFirstColoredIndex = mFirstVisibleIndex - textLength / 5;
            if (mFirstColoredIndex < 0) mFirstColoredIndex = 0;
            if (mLastVisibleIndex > e.length()) mLastVisibleIndex = e.length();
            if (mFirstColoredIndex > mLastVisibleIndex) {
                mFirstColoredIndex = mLastVisibleIndex;
            }

            HighlightDriver highlightDriver = new HighlightDriver(new HighlightColorProvider(), fileExtension);
            // The driver gets only the substring plus its start offset. The returned start and end
            // are used directly as positions in e, so the offset maps them back.
            Iterable<HighlightInfo> iterable = highlightDriver.highlightText(
                    e.subSequence(
                            mFirstColoredIndex,
                            mLastVisibleIndex
                    ),
                    mFirstColoredIndex
            );
            for (HighlightInfo info : iterable) {
                if (mIsReadCancel){
                    return e;
                }
                e.setSpan(
                        new ForegroundColorSpan(getContext().getColor(info.getColor())),
                        info.getStart(),
                        info.getEnd(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        } catch (Exception e1){
        }
        return e;
    }


    public void clearHistory() {
        mEditHistory.clear();
        mShowUndo = getCanUndo();
        mShowRedo = getCanRedo();
    }

    /**
     * Records each edit as one EditItem, unless mIsUndoOrRedo is set, and refreshes line numbers
     * and menu state after every change.
     */
    private final class EditTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mIsUndoOrRedo) return;
            // Kept in a field between this call and onTextChanged. Replacing "cat" at 10 with
            // "dog" yields EditItem(10, "cat", "dog").
            mBeforeChange = s.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mIsUndoOrRedo) return;

            CharSequence afterChange = s.subSequence(start, start + count);
            mEditHistory.add(new MyEditorText.EditItem(start, mBeforeChange, afterChange));
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mLineUtils != null) {
                final int lineCount = getLineCount();
                mLineUtils.updateHasNewLineArray(0, lineCount, getLayout(), s.toString());
                mLineCount = lineCount;
                mIsGoodLineArray = mLineUtils.mArrGoodLines;
                mRealLineArray = mLineUtils.mArrRealLines;

                invalidate();
            }


            updateMenuState();
        }

        /**
         * The options menu is invalidated only when undo or redo availability actually changes,
         * not on every keystroke.
         */
        void updateMenuState() {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity instanceof MyEditorActivity) {
                MyEditorActivity editorActivity = (MyEditorActivity) activity;
                final boolean canUndo = getCanUndo();
                final boolean canRedo = getCanRedo();
                if (canUndo != mShowUndo || canRedo != mShowRedo) {
                    mShowUndo = canUndo;
                    mShowRedo = canRedo;
                    editorActivity.invalidateOptionsMenu();
                }
            }
        }

        private CharSequence mBeforeChange;//required by undo and redo
    }

    /**
     * A linear list with a cursor. Adding after undos discards the undone entries, as in a
     * standard undo stack.
     */
    private final static class EditHistory {
        private int size() {
            return mmHistory.size();
        }

        private void clear() {
            mmPosition = 0;
            mmHistory.clear();
        }

        /**
         * E.g. 5 entries at position 3 after two undos: the last 2 are dropped, the new item
         * appended, and the position becomes 4.
         */
        private void add(MyEditorText.EditItem item) {
            while (mmHistory.size() > mmPosition) {
                mmHistory.removeLast();
            }
            mmHistory.add(item);
            mmPosition++;

            if (mmMaxHistorySize >= 0) trimHistory();
        }

        /**
         * Drops the oldest entries and moves the position with them. E.g. max 30 with 31 entries
         * at position 31 leaves 30 entries at position 30.
         */
        private void trimHistory() {
            while (mmHistory.size() > mmMaxHistorySize) {
                mmHistory.removeFirst();
                mmPosition--;
            }

            if (mmPosition < 0) mmPosition = 0;
        }

        private void setMaxHistorySize(int maxHistorySize) {
            mmMaxHistorySize = maxHistorySize;
            if (mmMaxHistorySize >= 0) trimHistory();
        }

        private MyEditorText.EditItem getPrevious() {
            if (mmPosition == 0) return null;

            mmPosition--;
            return mmHistory.get(mmPosition);
        }

        private MyEditorText.EditItem getNext() {
            if (mmPosition >= mmHistory.size()) return null;

            MyEditorText.EditItem item = mmHistory.get(mmPosition);
            mmPosition++;
            return item;
        }

        private final LinkedList<MyEditorText.EditItem> mmHistory = new LinkedList<>();
        private int mmPosition = 0;
        /**
         * -1 means unlimited until setMaxHistorySize is called.
         */
        private int mmMaxHistorySize = -1;
    }

    /**
     * One recorded replacement: at mmStart, mmBefore was replaced by mmAfter.
     */
    private final static class EditItem {
        public EditItem(final int start, final CharSequence before, final CharSequence after) {
            mmStart = start;
            mmBefore = before;
            mmAfter = after;
        }

        private final int mmStart;
        private final CharSequence mmBefore;
        private final CharSequence mmAfter;
    }

    /**
     * Writes the text hash, limit, position, size, and each item under key.i.start/before/after.
     * The hash lets restore reject a history that no longer matches the text.
     */
    public void storePersistentState(SharedPreferences.Editor outState, String key) {
        outState.putString(key + ".hash", String.valueOf(getText().toString().hashCode()));
        outState.putInt(key + ".maxSize", mEditHistory.mmMaxHistorySize);
        outState.putInt(key + ".position", mEditHistory.mmPosition);
        outState.putInt(key + ".size", mEditHistory.mmHistory.size());

        int i = 0;
        for (MyEditorText.EditItem item : mEditHistory.mmHistory) {
            String itemKey = key + "." + i;
            outState.putInt(itemKey + ".start", item.mmStart);
            outState.putString(itemKey + ".before", item.mmBefore.toString());
            outState.putString(itemKey + ".after", item.mmAfter.toString());
            i++;
        }
    }

    /**
     * Returns true also when nothing was saved. On any false result the partly rebuilt history is
     * cleared.
     */
    public boolean restorePersistentState(SharedPreferences inState, String key) throws IllegalStateException {
        boolean success = doRestorePersistentState(inState, key);
        if (!success) {
            mEditHistory.clear();
        }
        return success;
    }

    private boolean doRestorePersistentState(SharedPreferences inState, String key) {
        final String hash = inState.getString(key + ".hash", null);
        if (hash == null) return true;

        final Editable text = getText();
        if (text == null) return true;
        // A different text hash means offsets in the saved items would not fit the text, so the
        // restore is refused.
        if (Integer.parseInt(hash) != text.toString().hashCode()) return false;

        mEditHistory.clear();

        mEditHistory.mmMaxHistorySize = inState.getInt(key + ".maxSize", -1);
        int size = inState.getInt(key + ".size", -1);
        if (size == -1) return false;

        for (int i = 0; i < size; i++) {
            String itemKey = key + "." + i;
            final int start = inState.getInt(itemKey + ".start", -1);
            final String before = inState.getString(itemKey + ".before", null);
            final String after = inState.getString(itemKey + ".after", null);

            if (start == -1 || before == null || after == null) {
                return false;
            }

            // Items are re-added through add, which advances the position and trims to the
            // restored limit. The saved position then overwrites whatever add left.
            mEditHistory.add(new EditItem(start, before, after));
        }

        mEditHistory.mmPosition = inState.getInt(key + ".position", -1);
        if (mEditHistory.mmPosition == -1) return false;
        return true;
    }

    /**
     * Refresh the line numbers
     */
    public void refreshLineNumbers() {
        // Posted so it runs after the pending layout pass and sees a layout for the current text.
        // It rebuilds the same arrays as afterTextChanged, without touching the history or menu.
        this.post(() -> {
            final Layout layout = getLayout();
            if (layout == null || mLineUtils == null) return;
            final Editable text = getText();
            final String stringPassage = (text != null) ? text.toString() : "";
            final int newLineCount = getLineCount();
            mLineUtils.updateHasNewLineArray(
                    0,
                    newLineCount,
                    layout,
                    stringPassage);

            mLineCount = newLineCount;
            mIsGoodLineArray = mLineUtils.mArrGoodLines;
            mRealLineArray = mLineUtils.mArrRealLines;
            invalidate();
        });
    }

}
