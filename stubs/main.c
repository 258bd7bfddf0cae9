/*
 * Stand-in for the native TV core, the library "main": the real engine is not rebuilt here.
 * It implements only the native methods that NativeMedia and TvCoreActivity declare: it keeps
 * the registered observers as global references and writes the screen parameters where asked.
 */
#include <jni.h>
#include <stdint.h>

static jobject mediaObserver;
static jobject tvObserver;

static void keep(JNIEnv *env, jobject *slot, jobject observer)
{
    if (*slot != NULL)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = observer != NULL ? (*env)->NewGlobalRef(env, observer) : NULL;
}

JNIEXPORT void JNICALL Java_tv_parent_main_NativeMedia_setCallBackNM(JNIEnv *env, jclass cls, jobject observer)
{
    keep(env, &mediaObserver, observer);
}

JNIEXPORT void JNICALL Java_tv_parent_main_NativeMedia_removeCallBackNM(JNIEnv *env, jclass cls)
{
    keep(env, &mediaObserver, NULL);
}

JNIEXPORT void JNICALL Java_com_zallevel_tv_TvCoreActivity_setCallBackTV(JNIEnv *env, jclass cls, jobject observer)
{
    keep(env, &tvObserver, observer);
}

JNIEXPORT void JNICALL Java_com_zallevel_tv_TvCoreActivity_removeCallBackTV(JNIEnv *env, jclass cls)
{
    keep(env, &tvObserver, NULL);
}

/* The core passes the address of three ints: width, height and dpi. */
JNIEXPORT void JNICALL Java_com_zallevel_tv_TvCoreActivity_setScreenParams(JNIEnv *env, jclass cls, jlong ptr, jint width, jint height, jint dpi)
{
    jint *params = (jint *)(intptr_t)ptr;
    params[0] = width;
    params[1] = height;
    params[2] = dpi;
}
