/*
 * Stand-in for the native library scecompanionutil that CompanionUtilTokenUtil loads
 * (sceConvert, sceInvert); the real library is not available. Written for this project:
 * sceConvert writes each UTF-16 unit of the token as four lower-case hex digits, and sceInvert
 * reads them back, so sceInvert(sceConvert(t)) gives t. A null token, or text that is not such
 * hex, gives null. The build compiles it to target/native/libscecompanionutil.so.
 */
#include <jni.h>
#include <stdlib.h>

static const char HEX[] = "0123456789abcdef";

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceConvert(JNIEnv *env, jclass cls, jstring token) {
    if (token == NULL) return NULL;
    jsize n = (*env)->GetStringLength(env, token);
    const jchar *in = (*env)->GetStringChars(env, token, NULL);
    char *out = malloc(4 * (size_t) n + 1);
    jstring result = NULL;
    if (in != NULL && out != NULL) {
        for (jsize i = 0; i < n; i++) {
            for (int k = 0; k < 4; k++) {
                out[4 * i + k] = HEX[(in[i] >> (12 - 4 * k)) & 0x0f];
            }
        }
        out[4 * (size_t) n] = '\0';
        result = (*env)->NewStringUTF(env, out);
    }
    free(out);
    if (in != NULL) (*env)->ReleaseStringChars(env, token, in);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceInvert(JNIEnv *env, jclass cls, jstring token) {
    if (token == NULL) return NULL;
    jsize n = (*env)->GetStringUTFLength(env, token);
    const char *in = (*env)->GetStringUTFChars(env, token, NULL);
    jchar *out = malloc(((size_t) n / 4 + 1) * sizeof(jchar));
    jstring result = NULL;
    if (in != NULL && out != NULL && n % 4 == 0) {
        int bad = 0;
        for (jsize i = 0; i < n / 4; i++) {
            int unit = 0;
            for (int k = 0; k < 4; k++) {
                int v = hexValue(in[4 * i + k]);
                bad |= v < 0;
                unit = unit << 4 | (v & 0x0f);
            }
            out[i] = (jchar) unit;
        }
        if (!bad) result = (*env)->NewString(env, out, n / 4);
    }
    free(out);
    if (in != NULL) (*env)->ReleaseStringUTFChars(env, token, in);
    return result;
}
