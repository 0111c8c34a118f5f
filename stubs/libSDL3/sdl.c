/* Stands in for the SDL library (libSDL3) bound to the app's classes; it accepts the calls of NativeActivity and SDLControllerManager and is no SDL. */
#include <jni.h>

/* NativeActivity */

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_NativeActivity_nativeSetupJNI(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_NativeActivity_nativeQuit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_NativeActivity_nativePermissionResult(JNIEnv *env, jclass cls, jint requestCode, jboolean result)
{
}

/* SDLControllerManager */

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_nativeSetupJNI(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_onNativePadDown(JNIEnv *env, jclass cls, jint deviceId, jint keyCode)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_onNativePadUp(JNIEnv *env, jclass cls, jint deviceId, jint keyCode)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_onNativeJoy(JNIEnv *env, jclass cls, jint deviceId, jint axis, jfloat value)
{
}
