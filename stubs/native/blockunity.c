/*
 * Stand-in for the engine's native library libBlockUnity (the engine can't be had and is not
 * rebuilt): the JNI methods of com.lanlalin.blockunity.UnityHelper. It keeps the context and the
 * paths it is given, and signs URLs as
 *   fnv1a64hex(httpUrl "\n" appId "\n" url "\n" nonceStr "\n" timestamp "\n" extendStr "\n" tag)
 *   + "|" + httpUrl
 * (16 lowercase hex digits; httpUrl carries the access token, which the server stand-in checks).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject app_context;
static char *apk_path;
static char *screenshot_path;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static uint64_t fnv1a64(uint64_t hash, const char *s) {
    for (; *s; s++) {
        hash ^= (unsigned char) *s;
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

JNIEXPORT void JNICALL
Java_com_lanlalin_blockunity_UnityHelper_nativeSetContext(JNIEnv *env, jclass clazz, jobject context) {
    if (app_context != NULL) (*env)->DeleteGlobalRef(env, app_context);
    app_context = (*env)->NewGlobalRef(env, context);
}

JNIEXPORT void JNICALL
Java_com_lanlalin_blockunity_UnityHelper_nativeSetApkPath(JNIEnv *env, jclass clazz,
                                                          jstring apkPath, jstring screenshotPath) {
    free(apk_path);
    free(screenshot_path);
    apk_path = copy_string(env, apkPath);
    screenshot_path = copy_string(env, screenshotPath);
}

JNIEXPORT jstring JNICALL
Java_com_lanlalin_blockunity_UnityHelper_nativeGetUrlSign(JNIEnv *env, jclass clazz,
        jstring httpUrl, jstring appId, jstring url, jstring nonceStr, jstring timestamp,
        jstring extendStr, jint tag) {
    jstring parts[] = {httpUrl, appId, url, nonceStr, timestamp, extendStr};
    char *token = copy_string(env, httpUrl);
    char tag_str[16];
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (int i = 0; i < 6; i++) {
        char *part = copy_string(env, parts[i]);
        hash = fnv1a64(fnv1a64(hash, part), "\n");
        free(part);
    }
    snprintf(tag_str, sizeof tag_str, "%d", (int) tag);
    hash = fnv1a64(hash, tag_str);

    size_t size = 16 + 1 + strlen(token) + 1;
    char *result = malloc(size);
    snprintf(result, size, "%016llx|%s", (unsigned long long) hash, token);
    jstring answer = (*env)->NewStringUTF(env, result);
    free(result);
    free(token);
    return answer;
}
