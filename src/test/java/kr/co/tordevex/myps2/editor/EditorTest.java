/*
 * Tests MyEditorActivity on files written into the app's external files folder and opened from
 * MyFtpActivity's local list. openFromLocalList taps each row's menu and its exec button, then
 * collects the editor intents without starting them, and start builds an editor from one of those
 * intents. The screens read and save on their own threads in real time, so idle and idleUntil
 * sleep between main-looper idles, and callers assert only after the awaited state shows. The
 * tests cover encoding detection and line numbers, the large-file question, syntax colours, keys
 * and buttons, saving through a .tmp file, and the exit question.
 */
package kr.co.tordevex.myps2.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The text editor, opened as the FTP screen's local list opens it (row menu, "open"). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Set before each test; write puts every test file here, and the save tests look for the .tmp
     * sibling here too.
     */
    private File root;

    @Before
    public void mountStorage() {
        // Storage is marked mounted before getExternalFilesDir is called, so the folder is
        // available to both the test and the screens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the FTP screen's local list shows this folder
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Idles the main looper while the io threads of the screen work (in real time). */
    static void idle() {
        // Each call takes about 200 ms: sleeping lets the real threads progress, and idling runs
        // whatever they posted to the main looper.
        for (int i = 0; i < 10; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the work of the editor's background threads shows (bounded). */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) {
        // Up to 250 idle calls, about 50 seconds; on timeout it returns without failing, so the
        // assertion that follows reports the failure.
        for (int i = 0; i < 250; i++) {
            try {
                if (done.call()) return;
            } catch (Exception e) {
                // not yet: a save replaces the file by deleting it, then renaming the .tmp file
            }
            idle();
        }
    }

    /**
     * Encodes with the named charset so a test can supply EUC-KR or ASCII bytes; an existing file
     * of that name is overwritten.
     */
    File write(String name, String text, String charset) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    /**
     * Always decodes UTF-8, because a save writes UTF-8 whatever the file's encoding was.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Taps "open" in the row menu of each named file in the FTP screen's local list; returns the intents launched. */
    static List<Intent> openFromLocalList(String... names) throws Exception {
        // The local list is filled from a background thread, so rows exist only once the adapter
        // reports items.
        MyFtpActivity ftp = Robolectric.buildActivity(MyFtpActivity.class).setup().get();
        RecyclerView list = ftp.findViewById(R.id.local_folder);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<Intent> intents = new ArrayList<>();
        for (String name : names) {
            // Measured and laid out for each name because rows exist only after layout; a row
            // beyond this 4000-pixel height is no child, nothing opens, and the lookup of the
            // started activity below fails.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                    row.findViewById(R.id.iv_menu).performClick();
                    row.findViewById(R.id.btn_exec).performClick();
                    idle();
                }
            }
            // Each name must have started one activity for result, and it must target
            // MyEditorActivity; passing a name twice yields two intents for the same file.
            Intent intent = shadowOf(ftp).getNextStartedActivityForResult().intent;
            assertEquals(MyEditorActivity.class.getName(), intent.getComponent().getClassName());
            intents.add(intent);
        }
        return intents;
    }

    static MyEditorActivity start(Intent intent) throws Exception {
        // && binds tighter than ||, so this waits for loaded text or for a showing dialog that
        // isn't the progress dialog, which is the large-file question.
        MyEditorActivity editor = Robolectric.buildActivity(MyEditorActivity.class, intent).setup().get();
        // until the text is read, or the large-file question is asked
        idleUntil(() -> text(editor).length() > 0 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof MyProgressDialog));
        return editor;
    }

    static MyEditorText text(Activity editor) {
        return editor.findViewById(R.id.vi_editortext);
    }

    static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The line numbers MyEditorText draws in its gutter. */
    static List<String> lineNumbers(MyEditorText view) {
        List<String> drawn = new ArrayList<>();
        // The canvas records the strings passed to this drawText overload instead of drawing them;
        // the tests expect that list to hold only the gutter numbers.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                drawn.add(s);
            }
        });
        return drawn;
    }

    /** Colour of the span that covers exactly the first occurrence of token, 0 if none. */
    static int colourOf(Editable text, String token) {
        // Only a span whose start and end equal the token's exactly counts, so a span over a
        // longer stretch gives 0; if several match, the last one wins.
        int start = text.toString().indexOf(token);
        int colour = 0;
        for (ForegroundColorSpan span : text.getSpans(start, start + token.length(), ForegroundColorSpan.class)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + token.length()) colour = span.getForegroundColor();
        }
        return colour;
    }

    static View accessoryKey(Activity editor, String key) {
        // Keys are the TextViews of the first child row of the accessory bar, matched by their
        // label.
        ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.vi_accessory)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (key.equals(((TextView) row.getChildAt(i)).getText().toString())) return row.getChildAt(i);
        }
        throw new AssertionError("no key " + key);
    }

    static void ctrl(Activity editor, int keyCode) {
        // Only the key-down event is sent, with both the Ctrl and left-Ctrl meta bits set.
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog (its listener runs from the main looper). */
    static void choose(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(Activity activity) {
        // Null until a snackbar has been shown; the tests poll this both to wait and to check
        // messages.
        TextView view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void opensUtf8AndEucKrFilesInTheirEncodingWithLineNumbers() throws Exception {
        // The third file is plain ASCII bytes carrying HZ escape sequences, so the editor has to
        // detect that encoding rather than read ASCII.
        write("utf8.txt", "첫 줄 ü\nsecond\nthird", "UTF-8");
        write("korean.txt", "안녕하세요. 한국어 텍스트 파일입니다.\n둘째 줄입니다.\n", "EUC-KR");
        write("hz.txt", "This is HZ text: ~{VPND~} and ~{:::W~} mixed.\n".repeat(3), "US-ASCII");
        List<Intent> intents = openFromLocalList("utf8.txt", "korean.txt", "hz.txt");

        MyEditorActivity utf8 = start(intents.get(0));
        assertEquals("utf8.txt", label(utf8, R.id.tv_file_title));
        assertEquals("첫 줄 ü\nsecond\nthird", text(utf8).getText().toString());
        assertEquals("UTF-8", label(utf8, R.id.button_editor_file_enc));
        // Three lines give the numbers 1 to 3; the Korean text has two newlines, and the empty
        // line after the last one is numbered too.
        assertEquals(List.of("1", "2", "3"), lineNumbers(text(utf8)));

        MyEditorActivity korean = start(intents.get(1));
        assertEquals("korean.txt", label(korean, R.id.tv_file_title));
        assertEquals("안녕하세요. 한국어 텍스트 파일입니다.\n둘째 줄입니다.\n", text(korean).getText().toString());
        assertEquals("EUC-KR", label(korean, R.id.button_editor_file_enc));
        assertEquals(List.of("1", "2", "3"), lineNumbers(text(korean)));

        // an encoding this runtime can't read (HZ): the read fails with a message, not as an empty file
        MyEditorActivity hz = Robolectric.buildActivity(MyEditorActivity.class, intents.get(2)).setup().get();
        idleUntil(() -> snackbar(hz) != null);
        assertEquals("Error: HZ-GB-2312", snackbar(hz));
    }

    @Test
    public void asksBeforeOpeningAFileOverOneMiBAndDoesNotColourIt() throws Exception {
        StringBuilder big = new StringBuilder();
        while (big.length() <= 1024 * 1024) big.append("local x = 1 -- a line of the big file ".repeat(50)).append('\n');
        write("big.lua", big.toString(), "UTF-8");
        // The same file is opened twice: once to refuse, once to accept.
        List<Intent> intents = openFromLocalList("big.lua", "big.lua");

        MyEditorActivity refused = start(intents.get(0));
        assertEquals(refused.getString(R.string.str_btn_editor_read_limit_title), label(dialog(), androidx.appcompat.R.id.alertTitle));
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        // Refusing finishes the screen before any text is loaded.
        assertEquals(0, text(refused).length());

        MyEditorActivity read = start(intents.get(1));
        choose(AlertDialog.BUTTON_POSITIVE);
        // Reading continues after the answer; this waits up to 100 idle calls, about 20 seconds,
        // for the whole text.
        for (int i = 0; i < 100 && text(read).length() < big.length(); i++) idle();
        assertEquals(big.toString(), text(read).getText().toString());
        // The progress dialog is the latest dialog and has been closed, and no colour span covers
        // any part of the text.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, text(read).getText().getSpans(0, big.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void coloursEachKindInItsSyntaxColours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Expected colours are read from the app's resources, so the test follows the palette.
        int keyword = context.getColor(R.color.syntax_keyword), attr = context.getColor(R.color.syntax_attr),
                value = context.getColor(R.color.syntax_attr_value), comment = context.getColor(R.color.syntax_comment),
                string = context.getColor(R.color.syntax_string), number = context.getColor(R.color.syntax_number),
                variable = context.getColor(R.color.syntax_variable);
        // file, text, then pairs of token and expected colour (0: not coloured as a whole)
        Object[][] cases = {
                {"a.lua", "local x = 10\nif x then return \"s\" end\n", "local", keyword, "end", keyword, "10", number, "\"s\"", string},
                {"a.html", "<div class=\"a\"><!-- note --></div>\n", "<div", keyword, "class", attr, "\"a\"", string, "<!-- note -->", comment},
                {"a.css", "body { color: red; } /* c */\n", "color", attr, " red", value, "/* c */", comment},
                {"a.py", "def f(): return None  # c\n", "def", keyword, "None", keyword, "# c", comment},
                {"a.php", "<?php $x = \"s\"; echo $x; // c\n", "$x", variable, "echo", keyword, "\"s\"", string, "// c", comment},
                {"a.sql", "SELECT name FROM t WHERE id = 'a';\n", "SELECT", keyword, "WHERE", keyword, "'a'", string},
                {"a.md", "# Title\n[link](http://x.org) 5\n", "# Title", comment, "[link](http://x.org)", attr, "5", number},
                {"a.conf", "# comment\nurl=http://x.org\n", "# comment", comment, "//x.org", 0},
                {"a.txt", "return 5 // c\n", "return", keyword, "5", number, "// c", comment},
        };
        // All files are written and opened from one FTP screen first; the editors are then started
        // in the same order.
        String[] names = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            names[i] = (String) cases[i][0];
            write(names[i], (String) cases[i][1], "UTF-8");
        }
        List<Intent> intents = openFromLocalList(names);
        for (int i = 0; i < cases.length; i++) {
            Editable text = text(start(intents.get(i))).getText();
            // From index 2 the row alternates token and colour; both colours are compared as hex
            // strings so a failure message shows readable values.
            for (int j = 2; j < cases[i].length; j += 2) {
                assertEquals(names[i] + " " + cases[i][j], Integer.toHexString((Integer) cases[i][j + 1]),
                        Integer.toHexString(colourOf(text, (String) cases[i][j])));
            }
        }
    }

    @Test
    public void editsThroughTheKeysAndButtons() throws Exception {
        write("edit.txt", "abc\n", "UTF-8");
        MyEditorActivity editor = start(openFromLocalList("edit.txt").get(0));
        MyEditorText view = text(editor);
        view.requestFocus();
        // The caret is placed at 3, the end of "abc", before the newline; the InputConnection
        // stands in for the soft keyboard.
        view.setSelection(3);
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());

        keyboard.commitText("d", 1);
        accessoryKey(editor, "{").performClick();
        editor.findViewById(R.id.button_editor_tab).performClick();
        // "d" is typed, the accessory key adds "{", and the tab button adds four spaces, with no
        // closing brace added.
        assertEquals("abcd{    \n", view.getText().toString());
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        // A hardware Tab key adds four more spaces, the same as the button.
        assertEquals("abcd{        \n", view.getText().toString());
        editor.findViewById(R.id.button_editor_undo).performClick();
        // Undo takes back the whole last tab as one step, and redo puts it back.
        assertEquals("abcd{    \n", view.getText().toString());
        editor.findViewById(R.id.button_editor_redo).performClick();
        assertEquals("abcd{        \n", view.getText().toString());

        // cursor buttons move the caret by one, not past the start
        editor.findViewById(R.id.button_cursor_Left).performClick();
        editor.findViewById(R.id.button_cursor_Left).performClick();
        editor.findViewById(R.id.button_cursor_right).performClick();
        // The caret starts at 13, after "abcd{" and eight spaces; left, left, right leaves it at
        // 12.
        assertEquals(12, view.getSelectionStart());
        view.setSelection(0);
        editor.findViewById(R.id.button_cursor_Left).performClick();
        assertEquals(0, view.getSelectionStart());

        // font size 16 sp, steps of 2, at most 100
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, editor.getResources().getDisplayMetrics());
        editor.findViewById(R.id.button_editor_plus).performClick();
        assertEquals(18, view.getTextSize() / sp, 0.01);
        editor.findViewById(R.id.button_editor_minus).performClick();
        editor.findViewById(R.id.button_editor_minus).performClick();
        assertEquals(14, view.getTextSize() / sp, 0.01);
        for (int i = 0; i < 50; i++) editor.findViewById(R.id.button_editor_plus).performClick();
        assertEquals(100, view.getTextSize() / sp, 0.01);

        // word wrap moves the editor out of the horizontal scroll view and back
        editor.findViewById(R.id.button_editor_wrap).performClick();
        assertSame(editor.findViewById(R.id.vertical_scroll), view.getParent());
        editor.findViewById(R.id.button_editor_wrap).performClick();
        assertSame(editor.findViewById(R.id.horizontal_scroll), view.getParent());

        // Ctrl+A, C, X, V
        view.requestFocus();
        ctrl(editor, KeyEvent.KEYCODE_A);
        ctrl(editor, KeyEvent.KEYCODE_C);
        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        // Ctrl+A selects the whole text, so Ctrl+C copies all of it; Ctrl+X then empties the view
        // and two Ctrl+V presses paste it twice.
        assertEquals("abcd{        \n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ctrl(editor, KeyEvent.KEYCODE_X);
        assertEquals("", view.getText().toString());
        ctrl(editor, KeyEvent.KEYCODE_V);
        ctrl(editor, KeyEvent.KEYCODE_V);
        assertEquals("abcd{        \nabcd{        \n", view.getText().toString());

        // view mode: read only, no bottom bar, accessory keys and undo do nothing
        editor.findViewById(R.id.button_editor_note).performClick();
        assertFalse(view.isEnabled());
        assertEquals(View.GONE, editor.findViewById(R.id.ll_bottom_controls).getVisibility());
        // Both presses are checked by the text staying the same.
        accessoryKey(editor, "}").performClick();
        editor.findViewById(R.id.button_editor_undo).performClick();
        assertEquals("abcd{        \nabcd{        \n", view.getText().toString());
        editor.findViewById(R.id.button_editor_note).performClick();
        assertTrue(view.isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_bottom_controls).getVisibility());

        // undo keeps the last 30 edits
        view.setText("");
        // Thirty-five one-letter commits, a to z then a to i; only the last 30 can be undone, so
        // forty undo presses stop at the first five letters and forty redo presses bring all 35
        // back.
        for (int i = 0; i < 35; i++) keyboard.commitText(String.valueOf((char) ('a' + i % 26)), 1);
        for (int i = 0; i < 40; i++) editor.findViewById(R.id.button_editor_undo).performClick();
        assertEquals("abcde", view.getText().toString());
        for (int i = 0; i < 40; i++) editor.findViewById(R.id.button_editor_redo).performClick();
        assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghi", view.getText().toString());

        // a D-pad centre click (hardware keys) brings the keyboard up, as a tap does
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so visibility afterwards can only come from the centre
        // key's down and up events.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void savesAsUtf8ThroughATmpFile() throws Exception {
        File file = write("korean.txt", "안녕하세요. 한국어 텍스트 파일입니다.\n", "EUC-KR");
        MyEditorActivity editor = start(openFromLocalList("korean.txt").get(0));
        MyEditorText view = text(editor);
        // The text is edited straight through the Editable, without key events.
        view.getText().insert(0, "1 ");

        editor.findViewById(R.id.button_editor_save).performClick();
        assertEquals("Save korean.txt?", label(dialog(), android.R.id.message));
        // The dialog asks with the file name; the positive button saves on a background thread,
        // and the success snackbar marks the end.
        choose(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> editor.getString(R.string.str_btn_editor_save_ok).equals(snackbar(editor)));
        // The original EUC-KR bytes are replaced by UTF-8, the .tmp file is gone, and the encoding
        // label now reads UTF-8.
        assertArrayEquals("1 안녕하세요. 한국어 텍스트 파일입니다.\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertFalse(new File(root, "korean.txt.tmp").exists());
        assertEquals("UTF-8", label(editor, R.id.button_editor_file_enc));
        assertEquals(editor.getString(R.string.str_btn_editor_save_ok), snackbar(editor));

        // Ctrl+S saves without asking
        view.getText().insert(0, "2 ");
        view.requestFocus();
        ctrl(editor, KeyEvent.KEYCODE_S);
        // Waits on the file itself; a read that throws while the file is being replaced just
        // counts as not yet done.
        idleUntil(() -> read(file).startsWith("2 "));
        assertEquals("2 1 안녕하세요. 한국어 텍스트 파일입니다.\n", read(file));

        // the text is written to the .tmp file first: when that can't be written, the file stays as it was
        assertTrue(new File(root, "korean.txt.tmp").mkdir());
        view.getText().insert(0, "3 ");
        ctrl(editor, KeyEvent.KEYCODE_S);
        idleUntil(() -> snackbar(editor).startsWith(editor.getString(R.string.str_editor_err_save_failed)));
        assertEquals("2 1 안녕하세요. 한국어 텍스트 파일입니다.\n", read(file));
        assertTrue(snackbar(editor).startsWith(editor.getString(R.string.str_editor_err_save_failed)));
    }

    @Test
    public void exitAsksToSaveAndExitToExitOrToCancel() throws Exception {
        File file = write("exit.txt", "one\n", "UTF-8");
        // The same file is opened twice so that each exit choice starts from a fresh screen.
        List<Intent> intents = openFromLocalList("exit.txt", "exit.txt");

        MyEditorActivity first = start(intents.get(0));
        text(first).getText().insert(0, "X");
        first.getOnBackPressedDispatcher().onBackPressed();
        // Back with unsaved edits shows the exit question; the exit button shows the same
        // question.
        assertEquals(first.getString(R.string.str_editor_exit_confirm_title), label(dialog(), androidx.appcompat.R.id.alertTitle));
        choose(AlertDialog.BUTTON_NEUTRAL); // cancel
        assertFalse(first.isFinishing());
        first.findViewById(R.id.button_editor_exit).performClick();
        choose(AlertDialog.BUTTON_NEGATIVE); // exit without saving
        assertTrue(first.isFinishing());
        // Exiting without saving leaves the file as written.
        assertEquals("one\n", read(file));

        MyEditorActivity second = start(intents.get(1));
        text(second).getText().insert(0, "Y");
        second.findViewById(R.id.button_editor_exit).performClick();
        choose(AlertDialog.BUTTON_POSITIVE); // save and exit
        // Saving runs on another thread and the screen finishes only after it, so this waits.
        idleUntil(second::isFinishing);
        assertTrue(second.isFinishing());
        assertEquals("Yone\n", read(file));

        // save and exit when the save fails: the screen stays open with the edits
        assertTrue(new File(root, "exit.txt.tmp").mkdir());
        // The first intent is reused; the screen now reads "Yone" and adds Z.
        MyEditorActivity third = start(intents.get(0));
        text(third).getText().insert(0, "Z");
        third.findViewById(R.id.button_editor_exit).performClick();
        choose(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> snackbar(third).startsWith(third.getString(R.string.str_editor_err_save_failed)));
        assertFalse(third.isFinishing());
        assertEquals("ZYone\n", text(third).getText().toString());
        // With the .tmp path taken by a directory, the file keeps the second screen's save and the
        // screen keeps its edited text.
        assertEquals("Yone\n", read(file));
    }
}
