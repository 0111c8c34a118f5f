/*
 * One selectable entry for ControlViewAdapter, holding a fixed key id and a background resource
 * id, plus a checked flag that the adapter flips to mark the picked entry.
 */
package kr.co.tordevex.myps2.controlsmy.control;

public class ControlPalette {

    private final int mKeyId;
    private final int mResId;

    private boolean mIsCheck;

    public ControlPalette(int keyId, int resId) {
        mKeyId = keyId;
        mResId = resId;
        mIsCheck = false;
    }

    public int getKeyId() {
        return mKeyId;
    }

    public int getResId() {
        return mResId;
    }

    public boolean isCheck() {
        return mIsCheck;
    }

    public void setCheck(boolean mCheck) {
        mIsCheck = mCheck;
    }
}
