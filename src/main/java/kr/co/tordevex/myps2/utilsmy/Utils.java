/*
 * Static helpers for an Android app that mostly act on whichever activity
 * AppApplication.getCurrentActivity() reports, and quietly do nothing when it reports null or the
 * activity is finishing. They cover dp-to-pixel conversion, the keyboard, typed wrappers around
 * the default SharedPreferences, dialogs, snackbars and toasts, the network check, lenient string
 * and number parsing, copying assets into the app's external files directory, starting activities
 * and intents, system bars and insets, touch feedback, the battery check and tooltips. The class
 * keeps no state of its own. UI work is posted with runOnUiThread, so callers on other threads
 * still reach the UI thread. Most failures are caught and turned into a default value, a toast or
 * nothing at all.
 */
package kr.co.tordevex.myps2.utilsmy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.ExternalService;
import kr.co.tordevex.myps2.MyProgressCircle;
import kr.co.tordevex.myps2.NativeApp;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.customtabsclient.CustomTabsActivityHelper;
import kr.co.tordevex.myps2.homepage.HomepageMedia;

public class Utils {
    /**
     * Uses the current activity's resources, or the system resources when no activity is current,
     * so it can be called without a Context. Example: dp 10 at density 2.0 gives 20.0, truncated
     * to 20.
     */
    public static int getDpToPixel(int dp)
    {
        // Returned as is only when applyDimension or the resource lookup throws. A caller then
        // gets 12 whatever dp was passed.
        float px = 12;
        try {
            Activity activity = AppApplication.getCurrentActivity();
            Resources r = (activity != null)?activity.getResources():Resources.getSystem();
            px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    r.getDisplayMetrics()
            );
        } catch (Exception e) {
            // keep fallback value
        }
        // The cast truncates toward zero, so 10.5 becomes 10. dpToPx rounds instead.
        return (int) px;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 gives the scale, because 160 dpi is the baseline density. Example: 480
        // dpi gives 3.0, so 4 dp becomes 12.0 px. The result is not rounded, and a null context
        // throws.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160);
    }

    public static int dpToPx(Context cxt, int dp) {
        float density;

        // With no context the input is returned unchanged, as if the density were 1.
        if (cxt == null)
            return dp;

        density = cxt.getApplicationContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. Example: density 2.625 and dp 3 give 7.875, returned as 8.
        return Math.round(dp * density);
    }

    public static void HideKeyboard(View view) {
        if (view == null) return;

        // The input method manager comes from the current activity, but the window token comes
        // from the given view. The keyboard is only hidden when an activity is current.
        Activity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // Focus is cleared even when no activity was found, so the view loses its cursor either
        // way.
        view.clearFocus();
    }

    public static void setDoneActionAndHideKeyboard(Context context, EditText... editTexts) {
        for (EditText editText : editTexts) {
            // Replaces any editor-action listener already set on each field.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // IME actions arrive with a null event, so the null check must come before
                // getKeyCode. A hardware Enter key arrives as a key event, with any actionId.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    v.clearFocus();
                    // Returning true consumes the action. Other action IDs return false, so the
                    // field's default handling still runs.
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * A null context falls back to the current activity's application context. With neither,
     * nothing is written.
     */
    public static void setBooleanPref(Context context, String key, boolean value) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously, so a get right after this already sees the value.
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            // With no context and no current activity the result is false, whatever defValue is.
            if (activity == null) return false;
            context = activity.getApplicationContext();
        }
        boolean value = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // If the key holds another type, getBoolean throws ClassCastException. The catch then
            // leaves the result at false, not defValue.
            value = prefs.getBoolean(key, defValue);
        }catch (Exception e){ }
        return value;
    }

    public static void setIntPref(Context context, String key, int value) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }
    /**
     * Follows the same pattern as getBooleanPref. It returns 0 when no context can be found or the
     * stored value is not an int, and defValue only when the key is missing.
     */
    public static int getIntPref(Context context, String key, int defValue) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return 0;
            context = activity.getApplicationContext();
        }
        int value = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getInt(key, defValue);
        }catch (Exception e){ }
        return value;
    }

    public static void setLongPref(Context context, String key, long value) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns 0 rather than defValue when no context is available or the stored value is not a
     * long.
     */
    public static long getLongPref(Context context, String key, long defValue) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return 0;
            context = activity.getApplicationContext();
        }
        long value = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getLong(key, defValue);
        }catch (Exception e){ }
        return value;
    }

    public static void setFloatPref(Context context, String key, float value) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, value);
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns 0f rather than defValue when no context is available or the stored value is not a
     * float.
     */
    public static float getFloatPref(Context context, String key, float defValue) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return 0f;
            context = activity.getApplicationContext();
        }
        float value = 0f;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getFloat(key, defValue);
        }catch (Exception e){ }
        return value;
    }

    public static void setStringPref(Context context, String key, String value) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns "" rather than defValue when no context is available or the stored value is not a
     * string. A null defValue comes back as null when the key is missing.
     */
    public static String getStringPref(Context context, String key, String defValue) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return "";
            context = activity.getApplicationContext();
        }
        String value = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getString(key, defValue);
        }catch (Exception e){ }
        return value;
    }

    /**
     * Removes every key in the default preferences file. It does not touch only those written
     * through this class.
     */
    public static void clearAllPref(Context context) {
        if (context == null) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity == null) return;
            context = activity.getApplicationContext();
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null when there is no live activity or the window rejects the dialog, so callers
     * must null-check the result before dismissing it. The dialog is created and shown on the
     * calling thread, not posted.
     */
    public static MyProgressCircle ShowAlertLoading(boolean cancelable, String sMsg) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        MyProgressCircle progress = new MyProgressCircle(activity, true);
        progress.setCancelable(cancelable);
        // Touch-outside cancelling follows the same flag as back-key cancelling.
        progress.setCanceledOnTouchOutside(cancelable);
        progress.setMessage(sMsg);
        try {
            progress.show();
        } catch (WindowManager.BadTokenException e) {
            // Dialog could not be added to the window manager
            return null;
        }

        return progress;
    }

    public static void ShowAlertOk(int msgId)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Built inside the runnable so the dialog is created on the UI thread of the activity
            // captured above.
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.str_popup_notice)
                    .setMessage(msgId)
                    .setPositiveButton(R.string.str_popup_ok, null)
                    .setIcon(R.drawable.ic_info_outline)
                    .create();

            alertDialog.show();
            // The icon view is looked up after show(), once the dialog's views exist. It may still
            // be null, hence the check.
            ImageView iv = alertDialog.findViewById(android.R.id.icon);
            if (iv != null) {
                iv.setColorFilter(Color.parseColor("#2196F3"), PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * <h3>showCustomSnackbar</h3>
     * <p>custom snackbar in application</p>
     *
     * @param id          text string resource id
     * @param backgroundColor   background color
     * @param anchor      anchor view
     * @param args        arguments
     */
    public static void showCustomSnackbar(int id, int backgroundColor, View anchor, Object... args) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        // getString(id, args) formats the resource with the varargs. A call without extra
        // arguments resolves to the three-argument overload below instead.
        showCustomSnackbar(activity.getString(id, args), backgroundColor, anchor);
    }

    public static void showCustomSnackbar(int id, int backgroundColor, View anchor) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        showCustomSnackbar(activity.getString(id), backgroundColor, anchor);
    }

    public static void showCustomSnackbar(String str, int backgroundColor, View anchor) {
        Activity activity = AppApplication.getCurrentActivity();
        // A finishing or destroyed activity is skipped, because a snackbar cannot attach to its
        // views.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        activity.runOnUiThread(() -> {
            try {
                View contentView;
                if (anchor != null) {
                    contentView = anchor;
                } else {
                    contentView = activity.findViewById(android.R.id.content);
                }

                // The decor view is the last resort when android.R.id.content cannot be found.
                if (contentView == null) contentView = activity.getWindow().getDecorView();
                
                Snackbar snackbar = Snackbar.make(contentView, str, Snackbar.LENGTH_SHORT);
                snackbar.setBackgroundTint(backgroundColor);
                
                // The text colour is chosen for contrast. Pure white has luminance 1.0 and gets
                // black text; pure blue has luminance about 0.07 and gets white text.
                int textColor = isColorLight(backgroundColor) ? Color.BLACK : Color.WHITE;
                snackbar.setTextColor(textColor);

                // When the given anchor is visible, any anchor view on the snackbar is cleared.
                // The anchor still serves as the view the snackbar was made from.
                if (anchor != null && anchor.getVisibility() == View.VISIBLE) {
                    snackbar.setAnchorView(null);
                }
                
                View snackbarView = snackbar.getView();
                // 패딩 0
                snackbarView.setPadding(0, 0, 0, 0);
                // 최소 높이 0
                snackbarView.setMinimumHeight(0);
                
                TextView tv = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
                if (tv != null) {
                    tv.setTextColor(textColor);
                    // 센터
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tv.setGravity(android.view.Gravity.CENTER);
                    // 라인 수 3
                    tv.setMaxLines(3);
                    // text 13
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tv.setIncludeFontPadding(false);
                    
                    ViewGroup.LayoutParams tvParams = tv.getLayoutParams();
                    // WRAP_CONTENT together with the zeroed padding and minimum height above lets
                    // the bar shrink to its text.
                    tvParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setLayoutParams(tvParams);
                    
                    // 패딩 최소화 (높이 조정 위해)
                    int padPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
                    tv.setPadding(tv.getPaddingLeft(), padPx, tv.getPaddingRight(), padPx);
                    tv.setLineSpacing(0, 1.0f);
                }

                // snackbar content 높이
                ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                snackbarView.setLayoutParams(params);

                // Tapping anywhere on the bar dismisses it before its short timeout.
                snackbarView.setOnClickListener(v -> snackbar.dismiss());
                snackbar.show();

            } catch (Exception e) {
                // Any failure while building or showing the snackbar falls back to a short toast
                // with the same text.
                Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean isColorLight(int color) {
        // Transparent is treated as light, so black text is used. Luminance alone would rate it as
        // black and pick white.
        if (color == Color.TRANSPARENT) return true;
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    // show snackbar on the current activity, falls back to a toast
    public static void ShowSnackbar(Object msg, int duration)
    {
        // msg may be a String or a string resource Integer. Any other type, or an empty string,
        // shows nothing.
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> {
            String message;
            if (msg instanceof String) {
                message = (String) msg;
            } else if (msg instanceof Integer) {
                message = activity.getString((Integer) msg);
            } else {
                // A null msg also ends here, since it matches neither instanceof test.
                return;
            }
            if (message.isEmpty()) return;
            
            try {
                View root = null;
                Window window = activity.getWindow();
                if (window != null) {
                    root = window.getDecorView();
                }
                
                if (root != null) {
                    // The content frame is searched for inside the decor view first, and then
                    // through the activity as a second try.
                    root = root.findViewById(android.R.id.content);
                }
                if (root == null) {
                    root = activity.findViewById(android.R.id.content);
                }

                if (root != null) {
                    // duration is compared with 1, the value of Toast.LENGTH_LONG, so callers pass
                    // Toast constants. 1 maps to Snackbar.LENGTH_LONG and anything else to
                    // LENGTH_SHORT. The same raw value is passed to the fallback toast.
                    int length = (duration == 1) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
                    Snackbar snackbar = Snackbar.make(root, message, length);
                    
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.parseColor("#cc009688"));

                    TextView tv = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
                    if (tv != null) {
                        tv.setTextColor(Color.WHITE);
                        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tv.setGravity(android.view.Gravity.CENTER);
                        tv.setMaxLines(5);
                    }

                    snackbarView.setOnClickListener(v -> snackbar.dismiss());
                    snackbar.show();
                } else {
                    // With no root view the message is shown as a toast, so it is still seen.
                    showFallbackToast(activity, message, duration);
                }
            } catch (Exception e) {
                showFallbackToast(activity, message, duration);
            }
        });
    }

    public static void ShowToast(Object msg, int duration)
    {
        // Unlike ShowSnackbar, this only needs a current activity; finishing and destroyed states
        // are not checked here.
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            String message;
            if (msg instanceof String) {
                message = (String) msg;
            } else if (msg instanceof Integer) {
                message = activity.getString((Integer) msg);
            } else {
                return;
            }
            if (message.isEmpty()) return;
            showFallbackToast(activity, message, duration);
        });
    }

    /**
     * Uses the application context so the toast does not hold on to the activity. duration goes
     * straight to Toast.makeText.
     */
    private static void showFallbackToast(Activity activity, String message, int duration) {
        try {
            Toast.makeText(activity.getApplicationContext(), message, duration).show();
        } catch (Exception ignored) {
            // UI already being destroyed, ignore
        }
    }

    public static String getStringResId(int id)
    {
        Activity activity = AppApplication.getCurrentActivity();
        // Returns "" when no activity is current, so callers cannot tell this apart from an empty
        // resource.
        if (activity == null) return "";
        return activity.getString(id);
    }

    public static boolean getLanguageKo()
    {
        // check device language
        String lang = Locale.getDefault().getLanguage();
        // Compares only the language part of the default locale, so any Korean regional variant
        // counts and the region is ignored.
        return lang.compareToIgnoreCase("ko") == 0;
    }

    public static Boolean getNetworkState()
    {
        // Shows a network-error toast only when an activity is current and the check fails. With
        // no activity it returns false silently.
        Activity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            if (isNetworkAvailable(context)) return true;
            ShowToast(R.string.str_network_error, Toast.LENGTH_SHORT);
        }
        return false;
    }

    public static Boolean isNetworkAvailable(Context context) {
        // Boxed Boolean, but every path returns a non-null value.
        Boolean result = false;
        if (context == null) return result;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return result;
            
            // The check covers only the default active network. A null network means offline.
            android.net.Network network = cm.getActiveNetwork();
            if (network != null) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null) {
                    boolean connected = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    // The network must report internet capability and run over Wi-Fi, cellular,
                    // Ethernet or VPN. A network on any other transport counts as unavailable.
                    boolean validTransport = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                                             caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                             caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                             caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);
                    
                    if (connected && validTransport) {
                        result = true;
                    }
                }
            }
        } catch(Exception e) { }

        return result;
    }

    public static String base64Encoding(String str)
    {
        String returnEncode = "";
        if(!TextUtils.isEmpty(str)) {
            try {
                // getBytes() uses the platform default charset. NO_WRAP keeps the output on one
                // line; for example "abc" becomes "YWJj". Null or empty input gives "".
                returnEncode = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
            } catch (Exception e) { }
        }
        return returnEncode;
    }

    public static String base64Decode(String str)
    {
        String returnEncode = "";

        if(!TextUtils.isEmpty(str)) {
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException, which is caught,
                // so the result stays "". The bytes are turned back into text with the default
                // charset.
                returnEncode = new String(android.util.Base64.decode(str, Base64.NO_WRAP));
            } catch (Exception e) {
                // ignore
            }
        }
        return returnEncode;
    }

    public static String replaceAll(String str)
    {
        String emptyStr = "";
        if(!TextUtils.isEmpty(str)) {
            // remove all whitespace
            emptyStr = str.replaceAll("\\s+","");
        }
        return emptyStr;
    }

    public static int parseInt(String str)
    {
        int data = 0;
        try {
            // Null, blank, decimal or overflowing input throws NumberFormatException, which is
            // caught, so the result is 0. For example " 12" gives 0 because whitespace is
            // rejected, while "+7" gives 7.
            data = Integer.parseInt(str);
        } catch (Exception e) {
            // ignore
        }
        return data;
    }

    public static float parseFloat(String str)
    {
        float data = 0;
        try {
            // Float.parseFloat trims surrounding whitespace, so " 1.5 " gives 1.5. Null or
            // non-numeric input gives 0.
            data = Float.parseFloat(str);
        } catch (Exception e) {
            // ignore
        }
        return data;
    }

    public static int getStringToInt(String str) {
        int converted_data = 0;
        if(TextUtils.isEmpty(str)) return converted_data;
        try {
            // Each non-digit character becomes the digit 0 rather than being removed. For example
            // "1a2" becomes "102", giving 102, and "-5" becomes "05", giving 5. Too many digits
            // overflow inside parseInt, which returns 0.
            converted_data = parseInt(str.replaceAll("[^0-9]", "0"));
        } catch (NumberFormatException e) {
            // ignore
        }
        return converted_data;
    }

    public static String getDateTimeFormat(long milliseconds)
    {
        // Zero and negative times give "". Otherwise the result is a relative span at minute
        // resolution with abbreviated units, measured from now.
        if(milliseconds <= 0) return "";
        return DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    public static Uri getUriFromFile(Context context, String fileName)
    {
        // The authority is the package name plus ".provider". FileProvider.getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file's directory.
        return FileProvider.getUriForFile(context, String.format("%s.provider", context.getPackageName()), new File(fileName));
    }

    public static String getMimeType(String url) {
        String type = null;
        // getFileExtensionFromUrl returns "" rather than null when it finds no extension. The
        // lookup then gives null, which is turned into "".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Example: "clip.mp4" gives extension "mp4" and type "video/mp4". An unknown extension
            // gives "".
            return type != null ? type : "";
        }
        return "";
    }

    public static String getFileExtension(String fileName){

        // Null or empty input gives the four-letter string "null", not a null reference.
        if (TextUtils.isEmpty(fileName)) return "null";
        if (fileName.contains(".") && !fileName.endsWith(".")) {
            // Only the text after the last dot is kept and lower-cased. Example: "Photo.JPG" gives
            // "jpg". A name with no dot, or one ending in a dot, is returned unchanged and keeps
            // its case.
            fileName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        return fileName;
    }

    public static String getFileName(String fileName){
        if (TextUtils.isEmpty(fileName)) return "null";
        if (fileName.contains(".") && !fileName.endsWith(".")) {
            // Only the text before the last dot is kept and lower-cased. Example: "My.Song.MP3"
            // gives "my.song". A name with no dot, or one ending in a dot, is returned unchanged.
            fileName = fileName.substring(0, fileName.lastIndexOf(".")).toLowerCase();
        }
        return fileName;
    }

    public static void StartActivity(String keyString)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // The string is used as an intent action. If no activity handles it, the exception
                // text is shown in a toast.
                Intent intent = new Intent(keyString);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void StartActivity(Intent intent)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // The intent is started from the activity itself, so no new-task flag is needed.
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void RequestPermissions(String permission, int requestCode)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        // Requests a single permission. The result goes to the activity's permission callback with
        // the same requestCode.
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, new String[] {permission},  requestCode));
    }

    public static void SendMessage(int command, int arg, int arg2,  Object obj)
    {
        // Forwards the four values unchanged to ExternalService.executeTaskActivity.
        ExternalService.executeTaskActivity(command, arg, arg2,  obj);
    }

    public static void SendMessageDialog(int command, int arg, int arg2,  Object obj)
    {
        // Forwards the four values unchanged to ExternalService.executeTaskDialog.
        ExternalService.executeTaskDialog(command, arg, arg2,  obj);
    }

    public static void execCustomTabsIntent(String url)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        // The tab is built with sharing turned off, the title hidden and the URL bar hiding while
        // the page scrolls.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(false)
                .setUrlBarHidingEnabled(true)
                .build();
        // The lambda passed as the last argument opens the uri with a plain ACTION_VIEW intent in
        // a new task, and any failure there is ignored.
        CustomTabsActivityHelper.openCustomTab(activity, customTabsIntent, Uri.parse(url), (activity1, uri) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity1.startActivity(intent);
            } catch (Exception e) { }
        });
    }

    public static void sendKeyAction(View view, int action, int keyCode) {
        // Down presses both the view state and the pad button, and up or cancel releases both. Any
        // other action, such as a move, changes neither, so a held button stays held.
        if (action == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
            NativeApp.safeSetPadButton(keyCode, 0, true);
        } else if (action == MotionEvent.ACTION_UP || action ==  MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
            NativeApp.safeSetPadButton(keyCode, 0, false);
        }
    }

    public static void hideSystemBars(Window window, int titleBarMask)
    {
        if(window == null) return;
        try {
            // titleBarMask is a WindowInsetsCompat type mask, for example systemBars(), telling
            // which bars to hide.
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());

            // Configure the behavior of the hidden system bars
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );

            windowInsetsController.hide(titleBarMask);
        } catch (Exception e) { }
    }

    public static String getBundleString(Bundle bundle, String key)
    {
        // A null bundle, a missing key and a key mapped to null all give "".
        return (bundle == null)?"":bundle.getString(key, "");
    }

    public static int getBundleInt(Bundle bundle, String key)
    {
        // A null bundle or a missing key gives 0, so a stored 0 cannot be told apart from an
        // absent value.
        return (bundle == null)?0:bundle.getInt(key, 0);
    }

    public static boolean isWebHost(String url)
    {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("rtsp://") || url.startsWith("rtmp://");
    }

    public static void exec_homepage_media(String url)
    {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            try {
                Context context = activity.getApplicationContext();
                // The intent is built with the application context but started from the activity,
                // which keeps it in the current task.
                Intent intent = new Intent(context, HomepageMedia.class);
                Bundle bundle = new Bundle();
                bundle.putString("media_url", url);
                bundle.putInt("youtube", 1);
                intent.putExtras(bundle);

                activity.startActivity(intent);
            } catch (Exception e) {
                // A null localized message is neither a String nor an Integer, so ShowSnackbar
                // shows nothing for it.
                ShowSnackbar(e.getLocalizedMessage(), 0);
            }
        }
    }

    public static void copyAssetAll(Context context, String srcDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            File externalfilesdir = context.getExternalFilesDir(null);  // 디바이스의 외부 저장소를 이용할 수 있는 경로를 가져온다.
            // Each asset path is mirrored under the external files directory with the same
            // relative path.
            String destDir = String.format("%s/%s", externalfilesdir, srcDir);

            // list() returns an empty array both for a plain file and for a missing path. Either
            // case is handed to copyFile, which fails to open a missing asset and swallows the
            // error.
            files = assetManager.list(srcDir);
            if (files == null) return;

            if(files.length == 0) {
                // copy file
                copyFile(context, srcDir, destDir);
            } else {

                // create Directory
                File fDirectory = new File(destDir);
                // mkdir creates one level only. The recursion makes each directory before its
                // children, so their parents already exist.
                if (!fDirectory.exists()) fDirectory.mkdir();

                for (String file : files)
                    copyAssetAll(context, srcDir + File.separator + file);
            }
        } catch (IOException e) {
        }
    }

    /**
     * An existing destination file is kept as it is and nothing is written. IOExceptions are
     * swallowed, so the caller cannot tell success from failure; a file left partly written is
     * deleted, so a later run copies it again.
     */
    public static void copyFile(Context context, String sourcePath, String destPath) {

        int byteread;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream fileoutputstream = null;
        try {
            // The existence check comes before the asset is opened, so an existing file is left
            // untouched and no stream is opened.
            if (new File(destPath).exists()) return;
            inputStream = assetManager.open(sourcePath);

            fileoutputstream = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            while((byteread = inputStream.read(buffer)) != -1) {
                fileoutputstream.write(buffer, 0, byteread);
            }

            inputStream.close();
            fileoutputstream.flush();
            fileoutputstream.close();
        } catch(IOException e) {
            try {
                if (inputStream != null) inputStream.close();
                if (fileoutputstream != null) fileoutputstream.close();
            } catch (IOException ignored) {
            }
            // The delete runs only if the output stream was opened, so a failure to open the asset
            // never removes an existing file.
            if (fileoutputstream != null) new File(destPath).delete();
        }
    }

    /**
     * Same walk as copyAssetAll, but each file goes through copyFileForce, which overwrites
     * whatever is already at the destination.
     */
    public static void copyAssetAllForce(Context context, String srcDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            File externalfilesdir = context.getExternalFilesDir(null);  // 디바이스의 외부 저장소를 이용할 수 있는 경로를 가져온다.
            String destDir = String.format("%s/%s", externalfilesdir, srcDir);

            files = assetManager.list(srcDir);
            if (files == null) return;

            if(files.length == 0) {
                // copy file
                copyFileForce(context, srcDir, destDir);
            } else {

                // create Directory
                File fDirectory = new File(destDir);
                if (!fDirectory.exists()) fDirectory.mkdir();

                for (String file : files)
                    copyAssetAllForce(context, srcDir + File.separator + file);
            }
        } catch (IOException e) {
        }
    }

    public static void copyFileForce(Context context, String sourcePath, String destPath) {

        int byteread;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream fileoutputstream = null;
        try {
            inputStream = assetManager.open(sourcePath);

            // FileOutputStream truncates any existing file, so the copy always replaces it. Unlike
            // copyFile, a failed copy keeps whatever was written.
            fileoutputstream = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            while((byteread = inputStream.read(buffer)) != -1) {
                fileoutputstream.write(buffer, 0, byteread);
            }

            inputStream.close();
            fileoutputstream.flush();
            fileoutputstream.close();
        } catch(IOException e) {
            try {
                if (inputStream != null) inputStream.close();
                if (fileoutputstream != null) fileoutputstream.close();
            } catch (IOException ignored) {
            }
        }
    }


    public static boolean copyAssetsToExternal(Context context, String assetSubDir, String fileName, String destSubDir) {
        boolean success = false;
        File externalFilesDir = context.getExternalFilesDir(null);
        // Returns false without touching anything when external storage is not available.
        if (externalFilesDir == null) return false;

        File targetDir = new File(externalFilesDir, destSubDir);
        if (!targetDir.exists()) {
            // mkdirs creates all missing parents, so destSubDir may be nested, for example "a/b".
            targetDir.mkdirs();
        }

        File targetFile = new File(targetDir, fileName);
        String assetPath = assetSubDir + "/" + fileName;

        // try-with-resources closes both streams on success and on failure, in reverse order of
        // opening.
        try (InputStream is = context.getAssets().open(assetPath);
             OutputStream os = new FileOutputStream(targetFile)) {
            
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
            // success is set only after every byte has been copied and flushed. A missing asset or
            // a write error leaves it false.
            success = true;
        } catch (IOException e) {
        }
        return success;
    }

    public static void deleteFolder(String path)
    {
        try {
            File folder = new File(path);
            if (folder.exists()) {
                // listFiles returns null for a plain file, so a file path skips the loop and is
                // removed by the final delete.
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // Children are deleted first because File.delete fails on a directory
                            // that still has entries.
                            deleteFolder(file.getAbsolutePath());
                        } else {
                            file.delete();
                        }
                    }
                }
                // Failures are not reported; a folder that still holds an undeletable entry simply
                // stays.
                folder.delete();
            }
        } catch (Exception ignored) {
        }
    }

    public static void setOnApplyWindowInsetsListener(View view, boolean allowCutout) {
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            int typeMask = androidx.core.view.WindowInsetsCompat.Type.systemBars();
            if (allowCutout) {
                // With allowCutout the display cutout is added to the system bars, so the padding
                // also clears a notch.
                typeMask |= androidx.core.view.WindowInsetsCompat.Type.displayCutout();
            }
            androidx.core.graphics.Insets insets = windowInsets.getInsets(typeMask);
            // The view's own padding is replaced by the inset sizes, which discards any padding
            // set in the layout.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returning CONSUMED stops these insets from reaching the view's children.
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * 눌렀을 때 축소되고 떼면 부드럽게 복구되는 터치 반응을 적용합니다.
     */
    public static void applySophisticatedEffect(View... views) {
        for (View v : views) {
            // Replaces any touch listener already set on each view.
            v.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate()
                                .scaleX(0.92f)
                                .scaleY(0.92f)
                                .alpha(0.8f) // 살짝 투명도 조절
                                .setDuration(60)
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .alpha(1.0f)
                                .setDuration(150)
                                .start();
                        break;
                }
                // Returning false lets the event go on to the view's own handling, so clicks and
                // long presses still work.
                return false; 
            });
        }
    }

    /**
     * 배터리 부족 상태 여부를 확인합니다. (15% 이하이면서 충전 중이 아닐 때)
     */
    public static boolean isBatteryLow(Context context) {
        if (context == null) return false;
        // Registering a null receiver for this sticky broadcast only reads the last battery
        // intent; nothing is left registered.
        android.content.Intent intent = context.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return false;

        int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
        // Example: level 14 with scale 100 gives 14.0. When both extras are missing, -1 / -1 gives
        // 100.0, which never counts as low.
        float batteryLevel = (level / (float) scale) * 100;
        
        int status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so it is never reported as low.
        boolean isCharging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || 
                             status == android.os.BatteryManager.BATTERY_STATUS_FULL;

        return batteryLevel <= 15.0f && !isCharging;
    }

    /**
     * 앵커 뷰 아래에 가이드 툴팁(Balloon)을 표시합니다.
     */
    public static void showStartGuide(android.view.View anchor, int textResId, long durationMillis, Runnable onDismiss) {
        if (anchor == null) return;
        // The resource is resolved with the anchor's context before being passed to the String
        // overload.
        showStartGuide(anchor, anchor.getContext().getString(textResId), durationMillis, onDismiss);
    }

    public static void showStartGuide(android.view.View anchor, String text, long durationMillis, Runnable onDismiss) {
        if (anchor == null) return;
        androidx.lifecycle.LifecycleOwner lifecycleOwner = null;
        Activity activity = AppApplication.getCurrentActivity();
        if (activity instanceof androidx.lifecycle.LifecycleOwner) {
            lifecycleOwner = (androidx.lifecycle.LifecycleOwner) activity;
        }
        // Nothing is shown unless the current activity is a LifecycleOwner, because the balloon is
        // tied to that lifecycle.
        if (lifecycleOwner == null) return;

        com.skydoves.balloon.Balloon balloon = new com.skydoves.balloon.Balloon.Builder(anchor.getContext())
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setArrowOrientation(com.skydoves.balloon.ArrowOrientation.TOP)
                .setArrowOrientationRules(com.skydoves.balloon.ArrowOrientationRules.ALIGN_FIXED)
                .setWidth(Integer.MIN_VALUE) // wrap content
                .setMaxWidth(300)
                .setPadding(12)
                .setMarginHorizontal(16)
                .setTextSize(14f)
                .setArrowPositionRules(com.skydoves.balloon.ArrowPositionRules.ALIGN_ANCHOR)
                .setText(text)
                .setTextColorResource(R.color.white)
                .setBackgroundColorResource(R.color.syntax_attr)
                .setCornerRadius(8f)
                .setBalloonAnimation(com.skydoves.balloon.BalloonAnimation.ELASTIC)
                .setAutoDismissDuration(durationMillis)
                .setDismissWhenClicked(true)
                .setLifecycleOwner(lifecycleOwner)
                .setOnBalloonDismissListener(() -> {
                    // onDismiss is optional and runs whenever the balloon closes, whether it was
                    // clicked, timed out or dismissed another way.
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                })
                .build();

        // The balloon is placed below the anchor, which matches the arrow pointing up at it.
        balloon.showAlignBottom(anchor);
    }

    public static void showStartGuide(android.view.View anchor, int textResId, Runnable onDismiss) {
        // Uses the default display time of 3000 ms, which is 3 seconds.
        showStartGuide(anchor, textResId, 3000L, onDismiss);
    }

    /**
     * 안전한 인텐트 실행을 위한 유틸리티 메서드입니다.
     * 발생할 수 있는 모든 예외를 캐치하고 사용자에게 피드백을 제공합니다.
     *
     * @param launcher 실행할 런처
     * @param input 인텐트 입력
     * @param <T> 런처의 입력 타입
     */
    public static <T> void safeLaunchIntent(androidx.activity.result.ActivityResultLauncher<T> launcher, T input) {
        // A null launcher or a null input returns at once with no feedback.
        if (launcher == null || input == null) return;
        
        try {
            launcher.launch(input);
        } catch (android.content.ActivityNotFoundException e) {
            // 진행 가능한 앱이 없는 경우 (빈 갤러리 등)
            android.util.Log.e("IntentUtils", "ActivityNotFoundException: " + e.getMessage());
            // Passing 1 gives ShowSnackbar's long duration. The same applies to the other two
            // catch branches.
            ShowSnackbar(R.string.error_intent_no_activity_message, 1);
        } catch (SecurityException e) {
            // 보안 예외 (권한 부족 등)
            android.util.Log.e("IntentUtils", "SecurityException: " + e.getMessage());
            ShowSnackbar(R.string.error_intent_security_message, 1);
        } catch (Exception e) {
            // 그 외 모든 예외
            android.util.Log.e("IntentUtils", "Unknown Exception: " + e.getMessage());
            ShowSnackbar(R.string.error_intent_unknown_message, 1);
        }
    }
}
