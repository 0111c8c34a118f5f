/*
 * Base for dialogs that fill the whole window without a title and record themselves in
 * AppApplication as the current dialog. A subclass registers through createHandler, or through
 * createRxHandlerSub to also remember the dialog that was current before it, and dismiss makes
 * that remembered dialog current again.
 */
package kr.co.tordevex.myps2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

public abstract class ParentDialog extends Dialog {
    /**
     * Set only by createRxHandlerSub; while null, dismiss leaves AppApplication's current dialog
     * unchanged.
     */
    ParentDialog m_prev_dialog = null;

    public ParentDialog(@NonNull Context context) {
        super(context);
    }

    protected void createHandler( ParentDialog dlg) {
        AppApplication.setCurrentDialog(dlg);
    }
    protected void createRxHandlerSub( ParentDialog dlg,ParentDialog cur_dlg) {
        m_prev_dialog = cur_dlg;
        AppApplication.setCurrentDialog(dlg);
    }
    public abstract void rxHandleMessage(Message msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Copies the window's existing attributes so only width and height change, both to
     * MATCH_PARENT.
     */
    protected void setContentViewAttr(@LayoutRes int layoutResID) {
        setContentView(layoutResID);

        if (null != getWindow()) {
            WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
            lpWindow.copyFrom(getWindow().getAttributes());
            lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lpWindow);
        }
    }

    @Override
    public void dismiss() {
        if (null != m_prev_dialog) {
            AppApplication.setCurrentDialog(m_prev_dialog);
        }
        super.dismiss();
    }
}
