/*
 * Stand-in for the app's native library librealesrgan-ncnn.so, which can't be had: it gives the
 * functions of cn.quarovex.ly.util.NativeAuthBridge so the app runs on a JVM (Robolectric).
 * It knows no real signing certificate, so verifyApkCert always refuses. Built by build.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_cn_quarovex_ly_util_NativeAuthBridge_##name

static const char KEY[] = "wm-session-stand-in";
static const char HEX[] = "0123456789abcdef";

/* A keystream from a 32-bit nonce and the key: the same nonce gives the same stream. */
static unsigned char stream_byte(unsigned int *state) {
    *state ^= *state << 13; *state ^= *state >> 17; *state ^= *state << 5;
    return (unsigned char)(*state & 0xff);
}

static unsigned int seed(unsigned int nonce) {
    unsigned int h = 2166136261u ^ nonce;
    for (const char *p = KEY; *p; p++) h = (h ^ (unsigned char)*p) * 16777619u;
    return h ? h : 1;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Blob: "v1:" + 8 hex digits of nonce + hex of the plaintext xored with the keystream. */
JNIEXPORT jstring JNICALL FN(encryptSessionPayload)(JNIEnv *env, jobject self, jstring payload) {
    const char *in = (*env)->GetStringUTFChars(env, payload, NULL);
    size_t n = strlen(in);
    unsigned int nonce = (unsigned int)time(NULL) ^ (unsigned int)rand() ^ (unsigned int)(size_t)in;
    char *out = malloc(3 + 8 + 2 * n + 1);
    sprintf(out, "v1:%08x", nonce);
    unsigned int st = seed(nonce);
    for (size_t i = 0; i < n; i++) {
        unsigned char b = (unsigned char)in[i] ^ stream_byte(&st);
        out[11 + 2 * i] = HEX[b >> 4];
        out[12 + 2 * i] = HEX[b & 15];
    }
    out[11 + 2 * n] = 0;
    (*env)->ReleaseStringUTFChars(env, payload, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

/* Gives null for a blob that is not one of ours. */
JNIEXPORT jstring JNICALL FN(decryptSessionPayload)(JNIEnv *env, jobject self, jstring payload) {
    const char *in = (*env)->GetStringUTFChars(env, payload, NULL);
    size_t n = strlen(in);
    jstring result = NULL;
    if (n >= 11 && strncmp(in, "v1:", 3) == 0 && (n - 11) % 2 == 0) {
        unsigned int nonce = 0;
        int ok = 1;
        for (int i = 3; i < 11 && ok; i++) {
            int v = hexval(in[i]);
            ok = v >= 0;
            nonce = (nonce << 4) | (unsigned int)(v & 15);
        }
        size_t m = (n - 11) / 2;
        char *out = malloc(m + 1);
        unsigned int st = seed(nonce);
        for (size_t i = 0; i < m && ok; i++) {
            int hi = hexval(in[11 + 2 * i]), lo = hexval(in[12 + 2 * i]);
            ok = hi >= 0 && lo >= 0;
            out[i] = (char)(((hi << 4) | lo) ^ stream_byte(&st));
            ok = ok && out[i] != 0;
        }
        out[m] = 0;
        if (ok) result = (*env)->NewStringUTF(env, out);
        free(out);
    }
    (*env)->ReleaseStringUTFChars(env, payload, in);
    return result;
}

/* What can be checked here: 0 when no debugger traces the process, 1 when one does. */
JNIEXPORT jint JNICALL FN(integrityCheck)(JNIEnv *env, jobject self) {
    FILE *f = fopen("/proc/self/status", "r");
    if (!f) return 0;
    char line[256];
    int traced = 0;
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, "TracerPid:", 10) == 0) traced = atoi(line + 10) != 0;
    }
    fclose(f);
    return traced ? 1 : 0;
}

/* The session goes when any check failed, or when the certificate is unverified outside a debug build. */
JNIEXPORT jboolean JNICALL FN(shouldInvalidateSession)(JNIEnv *env, jobject self, jint status,
                                                        jboolean certVerified, jboolean debuggable) {
    return status != 0 || (!certVerified && !debuggable);
}

/* FNV-1a over the payload and the timestamp, as hex. */
JNIEXPORT jstring JNICALL FN(signRequest)(JNIEnv *env, jobject self, jstring payload, jlong timestamp) {
    const char *in = (*env)->GetStringUTFChars(env, payload, NULL);
    unsigned long long h = 1469598103934665603ull;
    char ts[32];
    snprintf(ts, sizeof ts, "%lld", (long long)timestamp);
    for (const char *p = KEY; *p; p++) h = (h ^ (unsigned char)*p) * 1099511628211ull;
    for (const char *p = in; *p; p++) h = (h ^ (unsigned char)*p) * 1099511628211ull;
    for (const char *p = ts; *p; p++) h = (h ^ (unsigned char)*p) * 1099511628211ull;
    (*env)->ReleaseStringUTFChars(env, payload, in);
    char out[17];
    for (int i = 15; i >= 0; i--) { out[i] = HEX[h & 15]; h >>= 4; }
    out[16] = 0;
    return (*env)->NewStringUTF(env, out);
}

/* No real certificate is known to this stand-in, so none verifies. */
JNIEXPORT jboolean JNICALL FN(verifyApkCert)(JNIEnv *env, jobject self, jstring certificate) {
    return JNI_FALSE;
}
