package kr.co.tordevex.myps2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs an uncaught exception (or an RxJava error forwarded by AppApplication) and hands it on to
 * the handler that was the default before this one, so the process ends as it normally would.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomExceptionHandler(Context context) {
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        Log.e(TAG, "Uncaught exception in " + mContext.getPackageName() + " thread " + thread.getName(), throwable);

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
