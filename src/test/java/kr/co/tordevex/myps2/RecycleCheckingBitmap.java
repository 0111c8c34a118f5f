package kr.co.tordevex.myps2;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.OutputStream;

/**
 * Robolectric's legacy Bitmap shadow, except that compress refuses a recycled bitmap as it does on a
 * device (the legacy shadow writes it anyway). Set for every test in robolectric.properties.
 */
@Implements(Bitmap.class)
public class RecycleCheckingBitmap extends ShadowLegacyBitmap {
    @Implementation
    @Override
    protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
        if (isRecycled()) {
            throw new IllegalStateException("Can't compress a recycled bitmap");
        }
        return super.compress(format, quality, stream);
    }
}
