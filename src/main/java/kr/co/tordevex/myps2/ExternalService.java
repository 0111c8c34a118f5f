package kr.co.tordevex.myps2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers a Message to the current ParentActivity or ParentDialog, always on the main thread.
 * The receiver is looked up when the message is handled; with none, the message is dropped.
 */
public class ExternalService {
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static void executeTaskActivity(int what, int arg1, int arg2, Object obj) {
        mMainHandler.post(() -> {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity instanceof ParentActivity parentActivity) {
                parentActivity.onReceiveMessage(obtainMessage(what, arg1, arg2, obj));
            }
        });
    }

    public static void executeTaskDialog(int what, int arg1, int arg2, Object obj) {
        mMainHandler.post(() -> {
            ParentDialog dialog = AppApplication.getCurrentDialog();
            if (dialog != null) {
                dialog.rxHandleMessage(obtainMessage(what, arg1, arg2, obj));
            }
        });
    }

    private static Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        return msg;
    }
}
