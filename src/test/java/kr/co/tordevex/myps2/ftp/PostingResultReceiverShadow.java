package kr.co.tordevex.myps2.ftp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets ResultReceiver.send run the platform's own code, which posts onReceiveResult to the
 * receiver's handler, as on a phone. Robolectric's built-in shadow calls onReceiveResult at once
 * on the sender's thread (the FTP server thread, an RxJava io thread), which a phone never does.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiverShadow {
    @RealObject private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(ResultReceiverReflector.class, real).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
