package kr.co.tordevex.myps2;

/**
 * Implemented by the owner of an SDLSurface, which calls it once per surfaceCreated.
 */
public interface SDLOnSurfaceListener {
    /**
     * Called after the surface is created and the native side is notified
     */
    void onSurfaceReady();
}
