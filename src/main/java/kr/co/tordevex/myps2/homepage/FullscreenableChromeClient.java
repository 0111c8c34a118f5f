/*
 * Gives a WebView two extra behaviours: full-screen display of the page's custom view, such as
 * HTML video, and answers to microphone requests. onShowCustomView wraps the view in a black
 * holder, adds it over the window's decor view and records the current orientation.
 * onHideCustomView removes the holder and restores that orientation, and onBackPressed routes the
 * back key to it while mIsFullScreen is set. onPermissionRequest grants audio capture only when
 * the app already holds RECORD_AUDIO and the request's origin matches mPageUrl. The owner sets
 * mPageUrl before the page loads.
 */
package kr.co.tordevex.myps2.homepage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * Renders and controls full-screen video playback utilizing the onShowCustomView and onHideCustomView events.
 */
public class FullscreenableChromeClient extends WebChromeClient {
    /**
     * Host activity: its decor view receives the full-screen holder, and its requested orientation
     * is saved and restored.
     */
    private final Activity mActivity;

    /**
     * Orientation read when a custom view is shown and put back when it is hidden.
     */
    private int mOriginalOrientation;
    /**
     * Callback handed over by the WebView; onHideCustomView tells it the view has gone once the
     * holder is removed.
     */
    private CustomViewCallback mCustomViewCallback;

    /**
     * Set when a custom view is shown and cleared when it is hidden; both show and hide test it
     * before doing anything.
     */
    private View mCustomView;
    private FrameLayout mFullscreenContainer;

    /**
     * One params object is reused for the view inside the holder and for the holder inside the
     * decor view, so both fill their parent.
     */
    private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Read by onBackPressed: true after setFullscreen(true) until setFullscreen(false).
     */
    private boolean mIsFullScreen = false;

    // URL of the page the activity loads: only its origin may use the microphone.
    String mPageUrl = null;


    public FullscreenableChromeClient(Activity activity) {
        super();
        mActivity = activity;
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // A second show while one is displayed is refused: the new callback is told its
                // view is already hidden, and the current one stays in place.
                callback.onCustomViewHidden();
                return;
            }

            // 2. Save the orientation so it can be restored when the custom view is hidden.
            // -----------------------------------------------------------------------------
            mOriginalOrientation = mActivity.getRequestedOrientation();

            // 3. Create a FullScreen View and add the custom view to that view.
            // -----------------------------------------------------------------
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);

            // 4. Add the FullScreen View to the Window so it's visible.
            // ---------------------------------------------------------
            FrameLayout frameLayout = (FrameLayout) mActivity.getWindow().getDecorView();
            // The decor view is cast to FrameLayout so the holder sits above the activity's
            // content and covers it.
            frameLayout.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

            mCustomView = view;
            setFullscreen(true);
            // The callback is stored last; onHideCustomView uses it to tell the WebView the view
            // has been removed.
            mCustomViewCallback = callback;
        } catch (Exception e) {
        }
        // The base call runs both after normal completion and after an exception caught inside the
        // try; only the early return above skips it.
        super.onShowCustomView(view, callback);
    }


    // Delegates to the two-argument overload, ignoring the requested orientation.
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }


    @Override
    public void onHideCustomView() {
        // 1.  Check if the FullScreen custom view is currently displayed, if not, there is nothing to hide.
        // --------------------------------------------------------------------------------------------------
        if (mCustomView == null){
            return;
        }

        try {
            // 2. Hide the custom view of the fullscreen.
            // ------------------------------------------
            setFullscreen(false);

            // 3. Remove the FullScreen View from the Window.
            // ----------------------------------------------
            FrameLayout frameLayout = (FrameLayout) mActivity.getWindow().getDecorView();
            // Removing the holder also takes the custom view off the window, since the custom view
            // is the holder's child.
            frameLayout.removeView(mFullscreenContainer);

            mFullscreenContainer = null;
            mCustomView = null;
            // Fields are cleared before the WebView is notified, so the mCustomView guard already
            // reads null if hide is reached again.
            mCustomViewCallback.onCustomViewHidden();

            // 5. Restore the original Android orientation.
            // --------------------------------------------
            mActivity.setRequestedOrientation(mOriginalOrientation);
        } catch (Exception e) {
        }
    }


    /**
     * Black container that fills the screen, so any area the video does not cover shows black.
     */
    private static class FullscreenHolder extends FrameLayout {
        @SuppressLint("ClickableViewAccessibility")
        public FullscreenHolder(@NonNull Context ctx) {
            super(ctx);

            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }
    }


    /**
     * Records the flag. Both true and false make the same Utils.hideSystemBars call on the
     * activity window, so only mIsFullScreen changes with the argument.
     */
    private void setFullscreen(boolean enabled) {
        mIsFullScreen = enabled;
        if (mActivity != null) {
            Utils.hideSystemBars(mActivity.getWindow(), WindowInsetsCompat.Type.systemBars());
        }
    }


    @SuppressWarnings("UnusedReturnValue")
    public boolean onBackPressed() {
        // True means the press was used to leave full screen and the caller should not also
        // navigate; false leaves handling to the caller.
        if (mIsFullScreen) {
            onHideCustomView();

            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only the first RESOURCE_AUDIO_CAPTURE entry is answered, then the loop stops; a request
        // that lists no audio capture gets neither grant nor deny here.
        for (String resource : request.getResources()) {
            if (!resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                continue;
            }

            // Get access permission: granted only while the app holds it, and only to the page's own origin
            Uri origin = request.getOrigin();
            Uri page = Uri.parse(mPageUrl != null ? mPageUrl : "");
            if (checkRecordAudioPermission() && origin != null && TextUtils.equals(origin.getScheme(), page.getScheme())
                    && TextUtils.equals(origin.getHost(), page.getHost()) && origin.getPort() == page.getPort()) {
                // Only audio capture is granted, even if the request also listed other resources.
                request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            } else {
                request.deny();
            }

            break;
        }
    }


    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }


    /**
     * Returns true if RECORD_AUDIO is granted or there is no current activity to ask. Otherwise it
     * starts a user-facing step and returns false, so the pending web request is denied and the
     * page has to ask again after access is granted.
     */
    private boolean checkRecordAudioPermission() {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) {
            return true;
        }

        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a dialog explains the need and offers the app's system
            // settings page instead of a new system prompt.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                String message = Utils.getLanguageKo() ? "권한(마이크)이 거부되었습니다.\n" +
                        "홈페이지에서 마이크를 사용하시려면, 마이크 접근 권한을 허용해 주세요." :
                        "Permission(Microphone) is denied.\n" +
                        "If you want to use the microphone on the homepage, Please allow access to the microphone.";

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.str_popup_title);
                builder.setMessage(message);

                //noinspection DataFlowIssue
                builder.setNeutralButton(R.string.str_setting_popup, (dialog, which) -> {
                    try {
                        // Opens this app's details screen in Settings as a new task that keeps no
                        // history and stays out of recents.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle that screen, the exception text is shown in a
                        // snackbar instead.
                        Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
                    }
                });

                //noinspection DataFlowIssue
                builder.setNegativeButton(R.string.str_popup_cancel, null);
                builder.show();
            } else {
                // Permission is not set
                final int REQUEST_RECORD_AUDIO = 27;

                // Asks the system for the permission; the answer arrives in the activity's
                // permission-result callback with code 27 and does not change this call's false
                // return.
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
            }

            return false;
        }
        else {
            return true;
        }
    }
}
