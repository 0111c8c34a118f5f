/*
 * Shows a progress dialog in one of two layouts, a spinner or a horizontal bar with a count and a
 * percentage. The layout is chosen by setProgressStyle before the dialog is created. Before
 * onStart, max and progress are only stored in fields, and onCreate replays them onto the inflated
 * bar. From onStart until onStop, those updates are posted to the main looper, so view work runs
 * on the main thread whichever thread calls them. Message and indeterminate state are stored and
 * posted in both phases, and onStop drops every queued update.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.NumberFormat;

public class MyProgressDialog extends AlertDialog {

    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;
    /**
     * This handler is bound to the main looper, so posted lambdas touch views on the UI thread
     * regardless of the calling thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private ProgressBar mProgress;
    private TextView mMessageView;
    private TextView mProgressNumber;
    private String mProgressNumberFormat;
    private TextView mProgressPercent;
    private NumberFormat mProgressPercentFormat;

    private int mProgressStyle = STYLE_SPINNER;
    private int mMax;

    private int mProgressVal;
    private CharSequence mMessage;
    private boolean mIndeterminate;
    private boolean mHasStarted;

    public MyProgressDialog(Context context) {
        super(context, R.style.MyMaterialAlertDialog);
        initFormats();
    }

    private void initFormats() {
        // %1d and %2d are minimum widths, not argument positions: progress 30 of max 200 prints
        // 30/200.
        mProgressNumberFormat = "%1d/%2d";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        // No decimals are shown: 0.156 formats as 16% in a locale such as US English.
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (mProgressStyle == STYLE_HORIZONTAL) {
            View view = inflater.inflate(R.layout.layout_dialog_progress_horizontal, null);
            // Both layouts use the same ids for the bar and the message. The number and percent
            // views are looked up only in the horizontal layout.
            mProgress = view.findViewById(R.id.pb_progress_circle);
            mMessageView = view.findViewById(R.id.tv_progress_message);
            mProgressNumber = view.findViewById(R.id.tv_progress_number);
            mProgressPercent = view.findViewById(R.id.tv_progress_percent);
            // setView must come before super.onCreate, which builds the dialog content from the
            // view set so far.
            setView(view);
        } else {
            View view = inflater.inflate(R.layout.layout_dialog_progress_circle, null);
            mProgress = view.findViewById(R.id.pb_progress_circle);
            mMessageView = view.findViewById(R.id.tv_progress_message);
            setView(view);
        }

        // Zero is the field default, so only positive values are replayed. mHasStarted is still
        // false here, so max and progress go to the bar directly, while setMessage and
        // setIndeterminate post updates that run once the views exist.
        if (mMax > 0) mProgress.setMax(mMax);
        if (mProgressVal > 0) mProgress.setProgress(mProgressVal);
        if (mMax > 0 || mProgressVal > 0) onProgressChanged();
        if (mMessage != null) setMessage(mMessage);
        setIndeterminate(mIndeterminate);

        super.onCreate(savedInstanceState);
    }

    // 启动前只保存数值，启动后在 UI 线程更新
    public void setProgress(int value) {
        if (mHasStarted) {
            // Once the dialog has started, the value is not stored in mProgressVal, so only the
            // bar holds it.
            mUIHandler.post(() -> {
                if (mProgress != null) {
                    mProgress.setProgress(value);
                    onProgressChanged();
                }
            });
        } else mProgressVal = value;
    }

    // 启动前只保存数值，启动后在 UI 线程更新
    public void setMax(int max) {
        if (mHasStarted) {
            mUIHandler.post(() -> {
                if (mProgress != null) {
                    mProgress.setMax(max);
                    onProgressChanged();
                }
            });
        } else mMax = max;
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
        // 在 UI 线程更新消息
        mUIHandler.post(() -> {
            if (mMessageView != null) {
                mMessageView.setText(message);
            }
        });
    }

    // 保存数值并在 UI 线程更新
    public void setIndeterminate(boolean value) {
        mIndeterminate = value;
        mUIHandler.post(() -> {
            if (mProgress != null) mProgress.setIndeterminate(value);
        });
    }

    // 须在 onCreate 之前设置
    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    private void onProgressChanged() {
        if (mProgressStyle == STYLE_HORIZONTAL) {
            // Values are read back from the bar rather than from the fields, so the text shows
            // them after ProgressBar clamps progress to 0..max.
            int progress = mProgress.getProgress();
            int max = mProgress.getMax();

            if (mProgressNumber != null && mProgressNumberFormat != null) {
                mProgressNumber.setText(String.format(mProgressNumberFormat, progress, max));
            }

            if (mProgressPercent != null && mProgressPercentFormat != null) {
                // The ratio has a zero-max guard: 30 of 200 gives 0.15, shown in bold as 15%, and
                // max 0 shows 0%.
                double percent = max > 0 ? (double) progress / max : 0;
                SpannableString text = new SpannableString(mProgressPercentFormat.format(percent));
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mProgressPercent.setText(text);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From here on, setProgress and setMax post to the bar instead of storing.
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
        // 清除队列中的所有 UI 更新任务
        mUIHandler.removeCallbacksAndMessages(null);
    }
}
