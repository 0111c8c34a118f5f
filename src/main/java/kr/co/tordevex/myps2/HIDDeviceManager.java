package kr.co.tordevex.myps2;

import android.content.Context;

/**
 * Stands in for SDL's USB/Bluetooth HID device manager: no HID hardware is used here, it only
 * keeps one shared, reference-counted instance and its frozen state.
 */
public class HIDDeviceManager {
    private static HIDDeviceManager sManager;
    private static int sManagerRefCount = 0;

    private boolean mFrozen = false;

    public static HIDDeviceManager acquire(Context context) {
        if (sManagerRefCount == 0) {
            sManager = new HIDDeviceManager();
        }
        ++sManagerRefCount;
        return sManager;
    }

    public static void release(HIDDeviceManager manager) {
        if (manager == sManager) {
            --sManagerRefCount;
            if (sManagerRefCount == 0) {
                sManager = null;
            }
        }
    }

    private HIDDeviceManager() {
    }

    public void setFrozen(boolean frozen) {
        mFrozen = frozen;
    }
}
