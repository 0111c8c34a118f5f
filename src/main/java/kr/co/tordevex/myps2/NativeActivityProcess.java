package kr.co.tordevex.myps2;

/**
 * The emulation screen run in its own process: the manifest declares it with
 * android:process=":emulate" (process kr.co.tordevex.myps2:emulate).
 */
public class NativeActivityProcess extends NativeActivity {
}
