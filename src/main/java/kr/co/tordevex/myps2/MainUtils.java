/*
 * Builds storage paths for the app: a base folder is chosen from the current activity, the
 * external files directory when storage is mounted and the internal files directory otherwise, and
 * a sub-path is appended, creating folders as needed. It also splits strings on a separator.
 * checkAppUpdate compares the installed version code with one saved in preferences, and on an
 * increase it clears the cache and resources folders, copies the bundled resources again and saves
 * the new code.
 */
package kr.co.tordevex.myps2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import kr.co.tordevex.myps2.ftp.TooltipManager;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class MainUtils {
    /**
     * Returns "<base>/<strAdd>", e.g. "save" gives ".../files/save". If there is no current
     * activity or a call throws, the result is the empty string.
     */
    public static String getExternalFilesDirAdd(String strAdd) {
        String sRet = "";
        try {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity != null) {
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    sRet = String.format("%s/%s",
                            activity.getApplicationContext().getExternalFilesDir(null),
                            strAdd);
                }
                else {
                    sRet = String.format("%s/%s",
                            activity.getApplicationContext().getFilesDir(),
                            strAdd);
                }
            }
        }
        catch (Exception e) {
        }

        // Creates the folder and its parents if it is missing. Failures are ignored and the path
        // is still returned.
        try {
            File file = new File(sRet);
            if (!file.exists())
                file.mkdirs();
        }
        catch (Exception e) {
        }
        return sRet;
    }

    public static String getLocalImagePath(String strAdd) {
        String strRet = "";
        // With null or empty strAdd the result is "<base>/GAME". The extra format argument is
        // ignored, because the pattern has only one %s.
        String strFormater = TextUtils.isEmpty(strAdd) ? "%s/GAME" : "%s/GAME/%s";

        try {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity != null) {
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    strRet = String.format(strFormater,
                            activity.getApplicationContext().getExternalFilesDir(null),
                            strAdd);
                } else {
                    strRet = String.format(strFormater,
                            activity.getApplicationContext().getFilesDir(),
                            strAdd);
                }
            }
        }
        catch (Exception e) {
        }

        // Only a path ending in "GAME" is created as a folder, so a file name appended under GAME,
        // such as "x.iso", never becomes a directory.
        if (strRet.endsWith("GAME")) {
            try {
                File file = new File(strRet);
                if (!file.exists())
                    file.mkdirs();
            }
            catch (Exception e) {
            }
        }
        return strRet;
    }

    /**
     * The separator is a regular expression, as in String.split. Null or empty input gives a
     * zero-length array, and trailing empty fields are dropped: "a,b,," split on "," gives
     * ["a","b"].
     */
    public static String[] parseWithSeparator(String input, String separator) {
        String[] ret = new String[0];
        if (input != null && !input.isEmpty() ) {
            ret = input.split(separator);
        }
        return ret;
    }

    public static void checkAppUpdate(Context context) {
        try {
            long currentVersionCode;
            // getLongVersionCode exists only from API 28, so older releases read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            else
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            SharedPreferences prefs = context.getSharedPreferences("AppSetting", Context.MODE_PRIVATE);
            // The default of 0 makes the first run count as an update.
            long lastVersionCode = prefs.getLong("last_version_code", 0);
            if (currentVersionCode > lastVersionCode) {
                TooltipManager.setSingleShowForUpdate(context);

                // The folders are cleared and the assets copied before the version is stored. If
                // any step throws, the catch skips the write, and the reset runs again on the next
                // call.
                Utils.deleteFolder(String.format("%s/cache", context.getExternalFilesDir(null)));
                Utils.deleteFolder(String.format("%s/resources", context.getExternalFilesDir(null)));
                Utils.copyAssetAll(context, "resources");
                prefs.edit().putLong("last_version_code", currentVersionCode).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
