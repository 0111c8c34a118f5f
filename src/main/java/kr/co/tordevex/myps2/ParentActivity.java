/*
 * Base activity that registers itself as AppApplication's current activity on create and on each
 * resume. It passes messages to rxHandleMessage only while the activity is neither finishing nor
 * destroyed.
 */
package kr.co.tordevex.myps2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ParentActivity extends AppCompatActivity {
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // 移除所有待处理的回调和消息
        mUiHandler.removeCallbacksAndMessages(null);
        // The registration is cleared only if it still points here, so a newer activity that
        // registered in the meantime is kept.
        if (AppApplication.getCurrentActivity() == this) AppApplication.setCurrentActivity(null);
        super.onDestroy();
    }

    public final void onReceiveMessage(Message msg) {
        if (msg == null) return;
        if (isDestroyed() || isFinishing()) return;
        rxHandleMessage(msg);
    }

    protected abstract void rxHandleMessage(Message msg);
}
