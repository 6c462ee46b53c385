/*
 * Stand-in for the product's native licence library (activation-jni), which can't be had here.
 * It refuses every key: validateActivationKey always answers -1, so no product is activated.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_torletro_wonton_ProductActivation_validateActivationKey(
        JNIEnv *env, jclass cls, jstring productCode, jstring productString, jstring activationKey) {
    return -1;
}
