/*
 * Reports pen device type 0 for every input device.
 */
package kr.co.tordevex.myps2;

import android.view.InputDevice;

class SDLGenericMotionListener_API29 extends SDLGenericMotionListener_API26 {

    @Override
    int getPenDeviceType(InputDevice device) {
        return 0;
    }
}
