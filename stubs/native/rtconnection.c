/*
 * Stand-in for the native PC/SC library librtconnection (not served by any registry): it keeps the
 * application context that RtPcsc hands it, and makes the connected socket pair that the stand-in
 * of RalvitorService gives out.
 */
#include <errno.h>
#include <string.h>
#include <sys/socket.h>
#include <jni.h>

static jobject app_context;

JNIEXPORT void JNICALL Java_ru_ralvitor_rtpcsc_RtPcsc_setNativeAppContext(JNIEnv *env, jclass cls, jobject context) {
    if (app_context != NULL) {
        (*env)->DeleteGlobalRef(env, app_context);
    }
    app_context = (*env)->NewGlobalRef(env, context);
}

JNIEXPORT jintArray JNICALL Java_ru_ralvitor_RalvitorService_socketPair(JNIEnv *env, jclass cls) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, fds) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), strerror(errno));
        return NULL;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}
