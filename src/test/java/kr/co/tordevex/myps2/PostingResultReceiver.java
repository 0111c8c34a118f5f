package kr.co.tordevex.myps2;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Stands in for Robolectric's own ResultReceiver shadow, which calls onReceiveResult at once on
 * the sending thread. It implements nothing, so the framework's send runs: as on a device, it
 * posts the result to the receiver's handler. Set for every test in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
}
