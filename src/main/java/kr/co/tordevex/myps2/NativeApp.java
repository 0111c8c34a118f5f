/*
 * Bridges Java code to the native emulator libraries, which a static initializer loads when the
 * class is first used. Each public safe* method calls its private native counterpart only when
 * libraryLoaded is true. Otherwise it does nothing or returns a neutral value: an empty string, 0,
 * false or null. A shared thread pool, created on demand and rebuilt after shutdown, runs tasks
 * off the caller's thread until stopEmulationWithCleanup stops emulation and shuts the pool down.
 * openContentUri turns a content URI into a raw file descriptor, and showToast shows a short
 * toast.
 */
package kr.co.tordevex.myps2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * 本类专门用于Java与C++、shared library（.so文件）之间的数据交换。
 * <p>
 * Java 和 C++ 通过 JNI(Java Native Interface) 与 Android 进行通信。
 */

public class NativeApp {
    /**
     * This flag guards initializeOnce. It is set only after controller setup returns, so a throw
     * leaves it false.
     */
    private static boolean isInitialized = false;
    /**
     * It is volatile so that a value written by loadLibraries is seen by every thread that checks
     * it in the wrappers below.
     */
    public static volatile boolean libraryLoaded = false;

    /**
     * This field is guarded by the NativeApp class monitor, which both getExecutor and
     * stopEmulationWithCleanup hold.
     */
    private static ExecutorService executor;

    static {
        loadLibraries();
    }

    /**
     * 加载原生库，失败时将 libraryLoaded 置为 false
     */
    public static void loadLibraries() {
        // emucore is loaded before SDL3. If SDL3 then fails, libraryLoaded is false even though
        // emucore is already loaded in the process.
        try {
            System.loadLibrary("emucore");
            System.loadLibrary("SDL3");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Only UnsatisfiedLinkError is caught. Because the method is public, it can be called
            // again later, which reruns both loads.
            libraryLoaded = false;
        }
    }

    public static void initializeOnce() {
        // This does nothing until the libraries have loaded, and after one full run later calls
        // are no-ops.
        if (!isInitialized && libraryLoaded) {
            SDLControllerManager.safeNativeSetupJNI();
            SDLControllerManager.initialize(); // 初始化手柄
            isInitialized = true;
        }
    }


    // 虚拟机初始化
    public static void initializeVM(Context mContext, String mBiosPath) {
        if (!libraryLoaded) return;

        File obbDir = mContext.getExternalFilesDir(null);
        final File myDataInternal = mContext.getDataDir();

        // getExternalFilesDir returns null when shared storage is unavailable; in that case the
        // app's internal data directory is passed instead.
        final String myDataAll = (obbDir == null) ? myDataInternal.getAbsolutePath() : obbDir.getAbsolutePath();
        // initialize is called directly because libraryLoaded was already checked above.
        initialize(myDataAll, mBiosPath);
    }

    private static synchronized ExecutorService getExecutor() {
        // A missing or shut-down pool is replaced here, so callers get a live pool sized to the
        // CPU count, for example 8 threads on an 8-core device.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        return executor;
    }

    public static void stopEmulationWithCleanup() {
        safeStopEmulation();
        // This uses the same monitor as the static synchronized getExecutor, so shutting down and
        // nulling the pool cannot interleave with creating one.
        synchronized (NativeApp.class) {
            if (executor != null) {
                // shutdown lets queued tasks finish but rejects new ones; the next getExecutor
                // call builds a fresh pool.
                executor.shutdown();
                executor = null;
            }
        }
    }

    public static void executeTask(NdkTask task) {
        getExecutor().execute(task::execute);
    }

    public static <T> void runAnyNdkTask(Supplier<T> task, Consumer<T> callback) {
        // The callback runs on the thread that completes the supplier, normally a pool thread
        // rather than the UI thread. If the supplier throws, the callback is not run.
        CompletableFuture.supplyAsync(task, getExecutor()).thenAccept(callback);
    }

    public static void safeInitialize(String mUserPath, String mBiosPath) {
        if (libraryLoaded)
            initialize(mUserPath, mBiosPath);
    }

    public static void safeReinitialize() {
        if (libraryLoaded)
            reinitialize();
    }

    /**
     * Like every getter here, this falls back to a neutral value when the library is missing, in
     * this case an empty string.
     */
    public static String safeGetGameTitle(String game_path) {
        return libraryLoaded ? getGameTitle(game_path) : "";
    }

    public static String safeGetGameSerial() {
        return libraryLoaded ? getGameSerial() : "";
    }

    public static float safeGetFPS() {
        return libraryLoaded ? getFPS() : 0.0f;
    }

    public static String safeGetPauseGameTitle() {
        return libraryLoaded ? getPauseGameTitle() : "";
    }

    public static String safeGetPauseGameSerial() {
        return libraryLoaded ? getPauseGameSerial() : "";
    }

    public static boolean safeGetOSD() {
        // && short-circuits, so the native getter is never reached when the library is missing.
        return libraryLoaded && getOSD();
    }

    public static void safeSetOSD(boolean state) {
        if (libraryLoaded)
            setOSD(state);
    }

    public static void safeSetPadButton(int key, float pressure, boolean pressed) {
        if (libraryLoaded)
            setPadButton(key, pressure, pressed);
    }

    public static void safeResetKeyStatus() {
        if (libraryLoaded)
            resetKeyStatus();
    }

    public static boolean safeGetEnableCheats() {
        return libraryLoaded && getEnableCheats();
    }

    public static void safeSetEnableCheats(boolean state) {
        if (libraryLoaded)
            setEnableCheats(state);
    }

    public static int safeGetAspectRatio() {
        return libraryLoaded ? getAspectRatio() : 0;
    }

    public static void safeSetAspectRatio(int value) {
        if (libraryLoaded)
            setAspectRatio(value);
    }

    public static int safeGetSpeedhackLimitermode() {
        return libraryLoaded ? getSpeedhackLimitermode() : 0;
    }

    public static void safeSpeedhackLimitermode(int value) {
        if (libraryLoaded)
            speedhackLimitermode(value);
    }

    public static int safeGetSpeedhackEecyclerate() {
        return libraryLoaded ? getSpeedhackEecyclerate() : 0;
    }

    public static void safeSpeedhackEecyclerate(int value) {
        if (libraryLoaded)
            speedhackEecyclerate(value);
    }

    public static int safeGetSpeedhackEecycleskip() {
        return libraryLoaded ? getSpeedhackEecycleskip() : 0;
    }

    public static void safeSpeedhackEecycleskip(int value) {
        if (libraryLoaded)
            speedhackEecycleskip(value);
    }

    public static float safeGetRenderUpscalemultiplier() {
        return libraryLoaded ? getRenderUpscalemultiplier() : 0.0f;
    }

    public static void safeRenderUpscalemultiplier(float value) {
        if (libraryLoaded)
            renderUpscalemultiplier(value);
    }

    public static int safeGetRenderMipmap() {
        return libraryLoaded ? getRenderMipmap() : 0;
    }

    public static void safeRenderMipmap(int value) {
        if (libraryLoaded)
            renderMipmap(value);
    }

    public static void safeRenderHalfpixeloffset(int value) {
        if (libraryLoaded)
            renderHalfpixeloffset(value);
    }

    public static int safeGetRenderGpu() {
        return libraryLoaded ? getRenderGpu() : 0;
    }

    public static void safeRenderGpu(int value) {
        if (libraryLoaded)
            renderGpu(value);
    }

    public static int safeGetRenderPreloading() {
        return libraryLoaded ? getRenderPreloading() : 0;
    }

    public static void safeRenderPreloading(int value) {
        if (libraryLoaded)
            renderPreloading(value);
    }

    public static void safeOnNativeSurfaceCreated() {
        if (libraryLoaded)
            onNativeSurfaceCreated();
    }

    public static void safeOnNativeSurfaceChanged(Surface surface, int width, int height) {
        if (libraryLoaded)
            onNativeSurfaceChanged(surface, width, height);
    }

    public static void safeOnNativeSurfaceDestroyed() {
        if (libraryLoaded)
            onNativeSurfaceDestroyed();
    }

    public static boolean safeIsPaused() {
        return libraryLoaded && isPaused();
    }

    public static void safeStartEmulation(String mPath) {
        if (libraryLoaded)
            startEmulation(mPath);
    }

    public static void safePauseEmulation() {
        if (libraryLoaded)
            pauseEmulation();
    }

    public static void safeResumeEmulation() {
        if (libraryLoaded)
            resumeEmulation();
    }

    public static void safeStopEmulation() {
        if (libraryLoaded)
            stopEmulation();
    }

    public static void safePauseIsRunning() {
        if (libraryLoaded)
            pauseIsRunning();
    }

    public static boolean safeSaveStateToSlot(int slot) {
        return libraryLoaded && saveStateToSlot(slot);
    }

    public static boolean safeLoadStateFromSlot(int slot) {
        return libraryLoaded && loadStateFromSlot(slot);
    }

    public static String safeGetGamePathSlot(int slot) {
        return libraryLoaded ? getGamePathSlot(slot) : "";
    }

    public static byte[] safeGetImageSlot(int slot) {
        // This wrapper returns null, not an empty value, when the library is missing, so callers
        // must handle null.
        return libraryLoaded ? getImageSlot(slot) : null;
    }

    public static void safeSaveEmulation() {
        if (libraryLoaded)
            saveEmulation();
    }

    public static int openContentUri(String uri) {
        Activity mActivity = AppApplication.getCurrentActivity();

        if (mActivity != null) {
            ContentResolver resolver = mActivity.getApplication().getContentResolver();

            try {
                // The file is opened read-only through the content resolver of the activity
                // currently registered in AppApplication.
                ParcelFileDescriptor contentFd = resolver.openFileDescriptor(Uri.parse(uri), "r");
                if (contentFd != null) {
                    // detachFd hands the raw descriptor to the caller, which then owns it and must
                    // close it; the ParcelFileDescriptor no longer does.
                    return contentFd.detachFd();
                }

            } catch (Exception ignored) {

            }
        }

        // -1 covers three cases: no current activity, a null descriptor, or any exception while
        // opening.
        return -1;
    }

    public static void showToast(String message) {
        // The toast is always short and is shown through the Utils helper.
        Utils.ShowToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Receives the data root chosen by initializeVM or given to safeInitialize, plus the BIOS
     * path.
     */
    private static native void initialize(String mDataAll, String mBios);

    private static native void reinitialize();

    private static native void setPadButton(int mKeyCode, float mKeyPressure, boolean mPressed);

    private static native void resetKeyStatus();

    private static native boolean getOSD();

    private static native void setOSD(boolean mOsdCode);

    private static native String getPauseGameTitle();

    private static native String getPauseGameSerial();

    private static native int getAspectRatio();

    private static native void setAspectRatio(int value);

    private static native boolean getEnableCheats();

    private static native void setEnableCheats(boolean value);

    private static native int getSpeedhackLimitermode();

    private static native void speedhackLimitermode(int value);

    private static native int getSpeedhackEecyclerate();

    private static native void speedhackEecyclerate(int value);

    private static native int getSpeedhackEecycleskip();

    private static native void speedhackEecycleskip(int value);

    private static native float getRenderUpscalemultiplier();

    private static native void renderUpscalemultiplier(float value);

    private static native int getRenderMipmap();

    private static native void renderMipmap(int value);

    private static native void renderHalfpixeloffset(int value);

    private static native int getRenderGpu();

    private static native void renderGpu(int value);

    private static native int getRenderPreloading();

    private static native void renderPreloading(int value);

    private static native boolean isPaused(); // 如果模拟器暂停，则为 true

    private static native void startEmulation(String sz_filepath);

    private static native void pauseEmulation();

    private static native void resumeEmulation();

    private static native void stopEmulation();

    private static native float getFPS();

    private static native void onNativeSurfaceCreated();

    private static native void onNativeSurfaceChanged(Surface surface, int width, int height);

    private static native void onNativeSurfaceDestroyed();

    private static native void pauseIsRunning();

    private static native boolean saveStateToSlot(int slot);

    private static native boolean loadStateFromSlot(int slot);

    private static native String getGamePathSlot(int slot);

    private static native byte[] getImageSlot(int slot);

    private static native void saveEmulation();

    private static native String getGameTitle(String path);

    private static native String getGameSerial();

    @FunctionalInterface
    public interface NdkTask {
        void execute();
    }
}
