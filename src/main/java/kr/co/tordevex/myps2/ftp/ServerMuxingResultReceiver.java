/*
 * Forwards ResultReceiver results, on the Handler passed to the constructor, to a Receiver that is
 * held only weakly. Results are dropped when no receiver is set, when it has been
 * garbage-collected, or when it is an Activity that is finishing or destroyed. setReceiver(null)
 * detaches the receiver.
 */
package kr.co.tordevex.myps2.ftp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class ServerMuxingResultReceiver extends ResultReceiver {
    /**
     * Held weakly so a pending result does not keep an Activity alive.
     */
    private WeakReference<Receiver> m_receiverRef;

    public ServerMuxingResultReceiver(Handler handler) {
        super(handler);
    }


    public void setReceiver(Receiver receiver) {
        if (receiver == null) {
            this.m_receiverRef = null;
        } else {
            this.m_receiverRef = new WeakReference<>(receiver);
        }
    }


    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (m_receiverRef != null) {
            Receiver receiver = m_receiverRef.get();
            if (receiver != null) {
                if (receiver instanceof Activity) {
                    Activity activity = (Activity) receiver;
                    // Skips delivery to an Activity that is finishing or destroyed, so no UI work
                    // runs on it.
                    if (activity.isFinishing() || activity.isDestroyed())
                        return;
                }
                receiver.onReceiveResult(resultCode, resultData);
            }
        }
    }


    public interface Receiver {
        void onReceiveResult(final int resultCode, final Bundle resultData);
    }
}
