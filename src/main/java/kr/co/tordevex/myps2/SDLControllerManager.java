package kr.co.tordevex.myps2;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Game-controller glue between Android input devices and the native SDL library. The natives are
 * called only while NativeApp.libraryLoaded is true, like NativeApp's safe* wrappers.
 */
public class SDLControllerManager {

    // Axes of a gamepad that are forwarded to the native side.
    private static final int[] JOYSTICK_AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER
    };

    private static native void nativeSetupJNI();

    private static native void onNativePadDown(int deviceId, int keyCode);

    private static native void onNativePadUp(int deviceId, int keyCode);

    private static native void onNativeJoy(int deviceId, int axis, float value);

    public static void safeNativeSetupJNI() {
        if (NativeApp.libraryLoaded)
            nativeSetupJNI();
    }

    public static void initialize() {
        // Nothing to prepare: devices are looked up for each event.
    }

    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) {
            return false;
        }
        int sources = device.getSources();
        return ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }

    public static void handleJoystickMotionEvent(MotionEvent event) {
        if (NativeApp.libraryLoaded && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (int axis : JOYSTICK_AXES) {
                onNativeJoy(event.getDeviceId(), axis, event.getAxisValue(axis));
            }
        }
    }

    public static void safeOnNativePadDown(int deviceId, int keyCode) {
        if (NativeApp.libraryLoaded)
            onNativePadDown(deviceId, keyCode);
    }

    public static void safeOnNativePadUp(int deviceId, int keyCode) {
        if (NativeApp.libraryLoaded)
            onNativePadUp(deviceId, keyCode);
    }
}
