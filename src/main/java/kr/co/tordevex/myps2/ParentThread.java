/*
 * Worker-thread base that keeps the arguments passed to execute, stores results and drives a
 * progress dialog whose text shows a countdown or a percentage. callResult keeps a Bitmap or
 * String result and posts onResult to the current activity's UI thread, where the base version
 * stops the countdown and closes the dialog. A typical order is showDialog (or setMessage),
 * createTimer, then startTimer_wait, with startProgress switching the text from seconds to
 * percent. Dialog and timer changes go through updateMessage, which posts to the UI thread.
 */
package kr.co.tordevex.myps2;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myps2.utilsmy.Utils;

public class ParentThread extends Thread implements ArgsInterface {
    protected String[] m_args = null;
    protected Double[] m_args_double = null;
    private MyProgressCircle m_progressDialog = null;
    private boolean m_is_cancelled = false;
    /**
     * Timeout in milliseconds; createTimer replaces it only with a positive value.
     */
    private int m_nTimeOut = 60000;
    private CountDownTimer m_timerOut = null;
    /**
     * Base text; startTimer_wait and startProgress append a format placeholder to it to build
     * m_sz_timer_message.
     */
    private String m_sz_timer_original = "";
    private String m_sz_timer_message = "";

    protected Bitmap m_result_bitmap = null;
    protected String m_result_string = "";
    protected List<Object> m_listContents = null;

    public int contentSize() {
        // The list is created on the first addContent, so this is 0 until then.
        return m_listContents != null ? m_listContents.size() : 0;
    }
    public void addContent(Object content) {
        if (null == m_listContents) { m_listContents = new ArrayList<>(); }
        m_listContents.add(content);
    }

    @Override
    public void execute(String... params) {
        m_args = params;
    }

    @Override
    public void execute(Double... params) { m_args_double = params; }

    @Override
    public void execute() {
    }

    @Override
    public void onResult(boolean is_failure, Object result) {
        cancelTimer();
        dismissDialog();
    }

    /**
     * Results of other types reach onResult but are not stored; with no current activity, onResult
     * is not called at all.
     */
    public void callResult(Object result) {
        if (result instanceof Bitmap) {
            m_result_bitmap = (Bitmap) result;
        }
        else if (result instanceof String) {
            m_result_string = (String) result;
        }
        Activity cur_act = AppApplication.getCurrentActivity();
        if (null != cur_act) {
            cur_act.runOnUiThread(() -> onResult(false,result));
        }
    }

    /**
     * The text becomes the base for the countdown message, and any dialog already held is closed
     * first so only one is kept.
     */
    protected void showDialog(final DialogInterface.OnCancelListener cancelListener, String szTimeOut) {
        m_sz_timer_original = szTimeOut;
        dismissDialog();
        m_progressDialog = Utils.ShowAlertLoading(true, szTimeOut );
        if (null != m_progressDialog) {
            try {
                m_progressDialog.setOnCancelListener(cancelListener);
            }
            catch (Exception e) {

            }
        }
    }
    /**
     * Takes effect only when startTimer_wait or startProgress next rebuilds the formatted message.
     */
    protected void setMessage(String szMsg) {
        m_sz_timer_original = szMsg;
    }
    protected void updateMessage(final String szMsg) {
        Activity cur_act = AppApplication.getCurrentActivity();
        if (null != cur_act) {
            cur_act.runOnUiThread(() -> {
                if (null != m_progressDialog) {
                    m_progressDialog.setMessage(szMsg);
                }
            });
        }
    }
    protected void dismissDialog() {
        if (null != m_progressDialog) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    /**
     * Ticks once per second; a tick with 9,950 ms left shows 9 because the division truncates, and
     * onFinish shows 0.
     */
    protected void createTimer(final int nTimeOutMS) {
        if (0 < nTimeOutMS) {
            m_nTimeOut = nTimeOutMS;
        }
        m_timerOut = new CountDownTimer(m_nTimeOut, 1000) {
            public void onTick(long millisUntilFinished) {
                int value = (int)(millisUntilFinished /  1000);
                onProgressUpdate(value);
            }
            public void onFinish() {
                // No seconds are left when the countdown ends.
                onProgressUpdate(0);
            }
        };
    }
    /**
     * Returns the timeout in milliseconds even when no timer was created.
     */
    protected int startTimer() {
        if (null != m_timerOut) {
            m_timerOut.start();
        }
        return m_nTimeOut;
    }
    /**
     * With base text "Loading" the English pattern becomes "Loading. \n[ Waiting time %d seconds
     * ]"; with empty base text the message is left as it was.
     */
    protected int startTimer_wait() {
        if (null != m_timerOut) {
            if (false == TextUtils.isEmpty(m_sz_timer_original)) {
                m_sz_timer_message = m_sz_timer_original;
                if (Utils.getLanguageKo() == true) {
                    m_sz_timer_message = m_sz_timer_message.concat(". \n[ 대기시간: %d초 남음 ]");
                }
                else {
                    m_sz_timer_message = m_sz_timer_message.concat(". \n[ Waiting time %d seconds ]");
                }
            }
            m_timerOut.start();
        }
        return m_nTimeOut;
    }
    /**
     * Stops the countdown first so its ticks cannot overwrite the percent text; a value of 42 then
     * shows as "Loading. 42%".
     */
    protected void startProgress() {
        cancelTimer();
        if (false == TextUtils.isEmpty(m_sz_timer_original)) {
            m_sz_timer_message = m_sz_timer_original;
            m_sz_timer_message = m_sz_timer_message.concat(". %d%%");
        }
        onProgressUpdate(0);
    }
    protected void onProgressUpdate(int value) {
        // Skips when no format pattern has been built, for example when the base text was empty.
        if (false == TextUtils.isEmpty(m_sz_timer_message) && m_sz_timer_message.contains("%")) {
            String msg = m_sz_timer_message;
            try {
                // Negative values are clamped to 0; if formatting throws, the unformatted pattern
                // is shown instead.
                msg = String.format(Locale.KOREA, m_sz_timer_message, Math.max(0,value));
            }
            catch (Exception e) {

            }
            updateMessage(msg);
        }
    }
    /**
     * Clearing the field means startTimer does nothing until createTimer builds a new timer.
     */
    protected void cancelTimer() {
        if (null != m_timerOut) {
            m_timerOut.cancel();
            m_timerOut = null;
        }
    }

    protected void setCancelled(boolean yesno) {
        m_is_cancelled = yesno;
    }
    protected boolean isCancelled() {
        return m_is_cancelled;
    }

}
