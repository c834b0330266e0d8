/*
 * Stand-in for libddport.so, the game engine that MainActivity hosts. The engine is not part of
 * this port shell: this library only accepts every call of MainActivity's native methods, so the
 * activity starts and its game thread reaches probe, which returns at once.
 */
#include <jni.h>

#define HOST(name) Java_ru_minotra_port_MainActivity_##name

JNIEXPORT void JNICALL HOST(appPause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(appResume)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(soundPause)(JNIEnv *env, jobject self, jboolean paused) {}
JNIEXPORT void JNICALL HOST(touch)(JNIEnv *env, jobject self, jint pointer, jint phase, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL HOST(setSurface)(JNIEnv *env, jobject self, jobject surface) {}
JNIEXPORT void JNICALL HOST(videoEnded)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(imeInit)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(imeText)(JNIEnv *env, jobject self, jstring text) {}
JNIEXPORT void JNICALL HOST(imeBackspace)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(imeDismissed)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HOST(imeFrame)(JNIEnv *env, jobject self, jboolean visible, jint height) {}
JNIEXPORT void JNICALL HOST(modsImportDone)(JNIEnv *env, jobject self) {}
JNIEXPORT jstring JNICALL HOST(probe)(JNIEnv *env, jobject self, jbyteArray image, jstring home,
                                      jint width, jint height, jfloat density, jstring docs) {
    return NULL;
}
JNIEXPORT void JNICALL HOST(setAssets)(JNIEnv *env, jobject self, jobject assets, jstring docs) {}
JNIEXPORT void JNICALL HOST(setLocale)(JNIEnv *env, jobject self, jstring tag) {}
JNIEXPORT void JNICALL HOST(setModsDir)(JNIEnv *env, jobject self, jstring dir) {}
JNIEXPORT void JNICALL HOST(setReport)(JNIEnv *env, jobject self, jint fd) {}
JNIEXPORT void JNICALL HOST(setSavesDir)(JNIEnv *env, jobject self, jstring dir) {}
JNIEXPORT void JNICALL HOST(setScreenClass)(JNIEnv *env, jobject self, jint smallestWidthDp,
                                            jfloat xdpi, jfloat ydpi, jint densityDpi) {}
