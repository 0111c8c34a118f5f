/*
 * Builds a horizontally scrolling strip of borderless buttons, one for each symbol in KEYS, when
 * the view is created. Taps are forwarded to whichever listener setInterface last stored.
 */
package kr.co.tordevex.myps2.editor.texteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A scrollable row of keys for symbols a code editor needs. A tap passes the key's text to the
 * listener as its item id.
 */
public class AccessoryView extends HorizontalScrollView {
    private static final String[] KEYS = {"{", "}", "(", ")", "[", "]", "<", ">", ";", ":", "=", "\"", "'",
            "/", "\\", "#", "$", "&", "|", "!", "?", "+", "-", "*", "_", "%", ",", "."};

    /**
     * While null, taps do nothing.
     */
    private IAccessoryView mListener;

    public interface IAccessoryView {
        void onButtonAccessoryViewClicked(String itemid);
    }

    /**
     * Every constructor calls init, so the view gets its keys whether it is created in code or
     * inflated from XML.
     */
    public AccessoryView(Context context) {
        super(context);
        init();
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setInterface(IAccessoryView listener) {
        mListener = listener;
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (String key : KEYS) {
            Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
            button.setText(key);
            button.setAllCaps(false);
            // Both minimums are cleared, so a one-character key is only as wide as its text
            // instead of a default button width.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            // The listener is read at tap time, so setInterface may be called after the buttons
            // exist.
            button.setOnClickListener(v -> {
                if (mListener != null) mListener.onButtonAccessoryViewClicked(key);
            });
            row.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // A HorizontalScrollView takes a single direct child, hence the wrapping row.
        addView(row);
    }
}
