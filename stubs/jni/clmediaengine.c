/*
 * Stand-in for the product's bundled native media engine (libclmediaengine, behind
 * com.torletro.media.CLMediaExtractorExtra), which can't be had here. It takes no source: every
 * setDataSource throws java.io.IOException, so the Java side's own error path runs for the
 * formats routed to it. The other calls answer "nothing there".
 */
#include <jni.h>

static void throw_io(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, "The bundled media engine is not available (stand-in)");
}

#define X(ret, name) JNIEXPORT ret JNICALL Java_com_torletro_media_CLMediaExtractorExtra_##name

X(void, native_1init)(JNIEnv *env, jclass cls) {}
X(void, native_1setup)(JNIEnv *env, jobject thiz) {}
X(void, setDataSource)(JNIEnv *env, jobject thiz, jstring path, jobjectArray keys, jobjectArray values) { throw_io(env); }
X(void, setDataSourceFd)(JNIEnv *env, jobject thiz, jobject fd, jlong offset, jlong length) { throw_io(env); }
X(jboolean, advance)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
X(jlong, getCachedDuration)(JNIEnv *env, jobject thiz) { return 0; }
X(jboolean, getSampleCryptoInfo)(JNIEnv *env, jobject thiz, jobject info) { return JNI_FALSE; }
X(jint, getSampleFlags)(JNIEnv *env, jobject thiz) { return 0; }
X(jlong, getSampleTime)(JNIEnv *env, jobject thiz) { return -1; }
X(jint, getSampleTrackIndex)(JNIEnv *env, jobject thiz) { return -1; }
X(jboolean, hasCacheReachedEndOfStream)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
X(jboolean, onStatusChanged)(JNIEnv *env, jobject thiz, jint status) { return JNI_FALSE; }
X(jint, readSampleData)(JNIEnv *env, jobject thiz, jobject buf, jint offset) { return -1; }
X(void, release)(JNIEnv *env, jobject thiz) {}
X(void, seekTo)(JNIEnv *env, jobject thiz, jlong timeUs, jint mode) {}
X(void, selectTrack)(JNIEnv *env, jobject thiz, jint index) {}
X(void, unselectTrack)(JNIEnv *env, jobject thiz, jint index) {}
X(jint, getTrackCount)(JNIEnv *env, jobject thiz) { return 0; }
X(jobject, getTrackFormatNative)(JNIEnv *env, jobject thiz, jint index) { return NULL; }
