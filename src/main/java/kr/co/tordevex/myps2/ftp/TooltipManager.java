/*
 * Limits how often each of ten tooltips or guides is shown by keeping one counter per tooltip in
 * the "AppSetting" shared preferences file. Every shouldShow method passes its own key to
 * checkAndIncrement, so asking whether to show a tooltip also records one showing. clearCounts
 * removes all ten counters, which gives each tooltip three showings again. setSingleShowForUpdate
 * sets all ten counters to 2, which leaves each tooltip exactly one more showing.
 * hasRemainingCount looks only at the server counter.
 */
package kr.co.tordevex.myps2.ftp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 툴팁 표시 횟수 관리 유틸리티 (최대 3회)
 */
public class TooltipManager {

    /**
     * Name of the preferences file that holds every counter; it is public so other code can open
     * the same file.
     */
    public static final String PREF_NAME = "AppSetting";
    /**
     * A tooltip is shown while its stored count is below this value, so a count of 3 or more hides
     * it for good.
     */
    private static final int MAX_COUNT = 3;

    /**
     * These strings are the stored keys. A key that is absent reads as 0, so renaming one gives
     * that tooltip three fresh showings on existing installs.
     */
    private static final String KEY_SERVER_COUNT = "tooltip_server_count";
    private static final String KEY_CLIENT_COUNT = "tooltip_client_count";
    private static final String KEY_IMPORT_COUNT = "tooltip_import_count";
    private static final String KEY_FILEBROWSER_COUNT = "tooltip_filebrowser_count";
    private static final String KEY_GAME_GUIDE_COUNT = "tooltip_game_guide_count";
    private static final String KEY_PAUSE_MENU = "tooltip_pause_menu";
    private static final String KEY_LAYOUT_EDIT = "tooltip_layout_edit";
    private static final String KEY_PERFORMANCE = "tooltip_performance";
    private static final String KEY_GENERAL_SET = "tooltip_general_set";
    private static final String KEY_ABOUT_SETTINGS = "tooltip_about_settings";

    public static boolean shouldShowAboutTooltip(Context context) {
        return checkAndIncrement(context, KEY_ABOUT_SETTINGS);
    }

    /**
     * A true result has already been counted as a showing, so call this only when the tooltip will
     * really be displayed. The fourth call returns false.
     */
    public static boolean shouldShowServerTooltip(Context context) {
        return checkAndIncrement(context, KEY_SERVER_COUNT);
    }

    public static boolean shouldShowClientTooltip(Context context) {
        return checkAndIncrement(context, KEY_CLIENT_COUNT);
    }

    public static boolean shouldShowImportTooltip(Context context) {
        return checkAndIncrement(context, KEY_IMPORT_COUNT);
    }

    public static boolean shouldShowFileBrowserTooltip(Context context) {
        return checkAndIncrement(context, KEY_FILEBROWSER_COUNT);
    }

    public static boolean shouldShowGameGuide(Context context) {
        return checkAndIncrement(context, KEY_GAME_GUIDE_COUNT);
    }

    public static boolean shouldShowPauseTooltip(Context context) {
        return checkAndIncrement(context, KEY_PAUSE_MENU);
    }

    public static boolean shouldShowLayoutTooltip(Context context) {
        return checkAndIncrement(context, KEY_LAYOUT_EDIT);
    }

    public static boolean shouldShowPerfTooltip(Context context) {
        return checkAndIncrement(context, KEY_PERFORMANCE);
    }

    public static boolean shouldShowGeneralTooltip(Context context) {
        return checkAndIncrement(context, KEY_GENERAL_SET);
    }

    /**
     * Reads the count, using 0 when the key is missing, and stores count + 1 only while the count
     * is below MAX_COUNT. For example, counts of 0, 1 and 2 each return true and store 1, 2 and 3.
     * At 3 it returns false and writes nothing. apply() updates the in-memory preferences at once,
     * so an immediate second call sees the new value.
     */
    private static boolean checkAndIncrement(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(key, 0);
        if (count < MAX_COUNT) {
            prefs.edit().putInt(key, count + 1).apply();
            return true;
        }
        return false;
    }

    /**
     * 아직 표시할 가이드가 남아 있는지 확인
     */
    public static boolean hasRemainingCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the server key is checked, so this can return false while other tooltips still have
        // showings left.
        return prefs.getInt(KEY_SERVER_COUNT, 0) < MAX_COUNT;
    }

    public static void clearCounts(Context context) {
        // Removing a key, rather than writing 0, has the same effect: the next read returns the
        // default of 0, which gives three showings.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_SERVER_COUNT)
                .remove(KEY_CLIENT_COUNT)
                .remove(KEY_IMPORT_COUNT)
                .remove(KEY_FILEBROWSER_COUNT)
                .remove(KEY_GAME_GUIDE_COUNT)
                .remove(KEY_PAUSE_MENU)
                .remove(KEY_LAYOUT_EDIT)
                .remove(KEY_PERFORMANCE)
                .remove(KEY_GENERAL_SET)
                .remove(KEY_ABOUT_SETTINGS)
                .apply();
    }

    public static void setSingleShowForUpdate(Context context) {
        // Writing 2 (MAX_COUNT - 1) means the next check on each key returns true once and stores
        // 3. Counters that were at 0 or at 3 are overwritten too, so a tooltip that was never seen
        // gets one showing, not three.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_SERVER_COUNT, 2)
                .putInt(KEY_CLIENT_COUNT, 2)
                .putInt(KEY_IMPORT_COUNT, 2)
                .putInt(KEY_FILEBROWSER_COUNT, 2)
                .putInt(KEY_GAME_GUIDE_COUNT, 2)
                .putInt(KEY_PAUSE_MENU, 2)
                .putInt(KEY_LAYOUT_EDIT, 2)
                .putInt(KEY_PERFORMANCE, 2)
                .putInt(KEY_GENERAL_SET, 2)
                .putInt(KEY_ABOUT_SETTINGS, 2)
                .apply();
    }
}
