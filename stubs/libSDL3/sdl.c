/* Stands in for the SDL library (libSDL3) bound to the app's classes; it accepts the calls of NativeActivity and SDLControllerManager, keeps each gamepad's held keys and axis values, and is no SDL. */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_DEVICES 8
#define MAX_KEYS 512
#define MAX_AXES 64

/* Per gamepad: the keys held and the last value of each axis. */
struct pad {
    int used;
    jint device_id;
    jboolean key_down[MAX_KEYS];
    jfloat axis[MAX_AXES];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct pad pads[MAX_DEVICES];

/* The device's entry, added on its first input; NULL when all are taken. Called with lock held. */
static struct pad *find_pad(jint deviceId)
{
    for (int i = 0; i < MAX_DEVICES; i++) {
        if (pads[i].used && pads[i].device_id == deviceId)
            return &pads[i];
    }
    for (int i = 0; i < MAX_DEVICES; i++) {
        if (!pads[i].used) {
            pads[i].used = 1;
            pads[i].device_id = deviceId;
            return &pads[i];
        }
    }
    return NULL;
}

static void set_key(jint deviceId, jint keyCode, jboolean down)
{
    if (keyCode < 0 || keyCode >= MAX_KEYS)
        return;
    pthread_mutex_lock(&lock);
    struct pad *pad = find_pad(deviceId);
    if (pad != NULL)
        pad->key_down[keyCode] = down;
    pthread_mutex_unlock(&lock);
}

/* NativeActivity */

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_NativeActivity_nativeSetupJNI(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_NativeActivity_nativeQuit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    memset(pads, 0, sizeof(pads));
    pthread_mutex_unlock(&lock);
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
    set_key(deviceId, keyCode, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_onNativePadUp(JNIEnv *env, jclass cls, jint deviceId, jint keyCode)
{
    set_key(deviceId, keyCode, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_kr_co_tordevex_myps2_SDLControllerManager_onNativeJoy(JNIEnv *env, jclass cls, jint deviceId, jint axis, jfloat value)
{
    if (axis < 0 || axis >= MAX_AXES)
        return;
    pthread_mutex_lock(&lock);
    struct pad *pad = find_pad(deviceId);
    if (pad != NULL)
        pad->axis[axis] = value;
    pthread_mutex_unlock(&lock);
}
