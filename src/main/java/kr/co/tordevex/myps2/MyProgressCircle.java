/*
 * Shows a progress dialog with a custom layout and one message line. Its window gets a transparent
 * background, a width of 85% of the screen and, when requested at construction, a dim of 0.5
 * behind it. A message set before onCreate is kept in m_pending_message and applied once the text
 * view is looked up; later messages go straight to that view.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class MyProgressCircle extends AlertDialog {
    private TextView m_tv_progress_message;
    private String m_pending_message;
    private final boolean m_is_show_dim;

    public MyProgressCircle(Context context) {
        this(context, false);
    }

    public MyProgressCircle(Context context, boolean showDim) {
        super(context, R.style.MyMaterialAlertDialog);
        m_is_show_dim = showDim;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_circle);

        Window window = getWindow();
        if (window != null) {
            // 使背景完全透明
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 85% of the screen width in pixels, truncated: a 1080 px wide display
            // gives 918 px.
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(layoutParams);

            // Dimming is fixed at construction, and the one-argument constructor leaves it off.
            if (m_is_show_dim) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.5f);
            }
        }

        // 应用在 View 创建之前保存的文本
        m_tv_progress_message = findViewById(R.id.tv_progress_message);
        if (m_tv_progress_message != null) {
            m_tv_progress_message.setText(m_pending_message);
        }
    }


    @Override
    public void setMessage(CharSequence message) {
        // A String copy is kept so onCreate can replay the latest message; a null message is kept
        // as null.
        final String last_message = message != null ? message.toString() : null;
        m_pending_message = last_message;

        if (m_tv_progress_message != null) {
            // 立即更新文本视图
            m_tv_progress_message.setText(last_message);
        } else {
            super.setMessage(message);
        }
    }

    public void setMessage(String message) {
        // The cast selects the CharSequence overload; without it this method would call itself
        // forever.
        setMessage((CharSequence) message);
    }
}
