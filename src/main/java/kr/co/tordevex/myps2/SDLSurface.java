/*
 * SurfaceView that forwards each surface lifecycle event to NativeApp. On creation it tells the
 * optional listener the surface is ready, once the native side has been notified. On a change it
 * passes the Surface together with the new width and height.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {

    private final SDLOnSurfaceListener mListener;

    public SDLSurface(Context context, SDLOnSurfaceListener listener) {
        super(context);
        mListener = listener;

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NativeApp.safeOnNativeSurfaceCreated();
        if (mListener != null) {
            mListener.onSurfaceReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeApp.safeOnNativeSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        NativeApp.safeOnNativeSurfaceDestroyed();
    }
}
