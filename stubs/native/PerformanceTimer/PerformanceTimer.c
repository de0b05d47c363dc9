/*
 * A stand-in for the PerformanceTimer native library, which is not in the tree.
 * - The URL functions give the stand-in results server's URLs (stubs/host/server/ResultsServer.java)
 *   on the host:port named by the Java system property pt.server, else the environment variable
 *   PT_SERVER, else 127.0.0.1:8099. The search URL ends in the app's version code.
 * - The two string functions of BaselineYamlParser hand back their input.
 * - The CPU functions read this machine: /proc/cpuinfo and sysconf.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DEFAULT_SERVER "127.0.0.1:8099"

static void server(JNIEnv *env, char *out, size_t size) {
    const char *value = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prop = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "pt.server"));
    if (prop != NULL) {
        value = (*env)->GetStringUTFChars(env, prop, NULL);
        snprintf(out, size, "%s", value);
        (*env)->ReleaseStringUTFChars(env, prop, value);
        return;
    }
    value = getenv("PT_SERVER");
    snprintf(out, size, "%s", value != NULL && value[0] != '\0' ? value : DEFAULT_SERVER);
}

static jstring url(JNIEnv *env, const char *path, const char *arg) {
    char host[256], text[512];
    server(env, host, sizeof(host));
    snprintf(text, sizeof(text), "http://%s/%s%s", host, path, arg);
    return (*env)->NewStringUTF(env, text);
}

/* Global.getSearchUrl: the search URL */
JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_Global_bNvXQf3NsR8MpLRE(JNIEnv *env, jclass cls, jstring versionName, jint versionCode) {
    char code[16];
    snprintf(code, sizeof(code), "%d", (int) versionCode);
    return url(env, "search/", code);
}

/* Global.getUploadUrl: the upload URL */
JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_Global_La2rcmrr2L4BRrYq(JNIEnv *env, jclass cls, jstring versionName, jint versionCode) {
    return url(env, "upload", "");
}

/* BaselineSearch.startDownload: the download URL of a baseline id */
JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_BaselineSearch_xpHffiIcWkm7kNxC(JNIEnv *env, jclass cls, jstring baselineId, jint version) {
    const char *id = (*env)->GetStringUTFChars(env, baselineId, NULL);
    jstring result = url(env, "download/", id);
    (*env)->ReleaseStringUTFChars(env, baselineId, id);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_BaselineYamlParser_uma6GW86cRe5DpBJ(JNIEnv *env, jclass cls, jstring s, jint n) {
    return s;
}

JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_BaselineYamlParser_zSibOyOZd2I73zHF(JNIEnv *env, jclass cls, jstring s, jint n) {
    return s;
}

/* The value of the first /proc/cpuinfo line that starts with key, or "" */
static void cpuinfo(const char *key, char *out, size_t size) {
    char line[512];
    FILE *f = fopen("/proc/cpuinfo", "r");
    out[0] = '\0';
    if (f == NULL) return;
    while (fgets(line, sizeof(line), f) != NULL) {
        char *colon = strchr(line, ':');
        if (colon == NULL || strncmp(line, key, strlen(key)) != 0) continue;
        colon++;
        while (*colon == ' ' || *colon == '\t') colon++;
        colon[strcspn(colon, "\r\n")] = '\0';
        snprintf(out, size, "%s", colon);
        break;
    }
    fclose(f);
}

JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_SystemInfo__1GetCPUArchFromCPUInfoLib(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, sizeof(void *) == 8 ? "64-bit" : "32-bit");
}

JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_SystemInfo__1GetCPUVendorFromCPUInfoLib(JNIEnv *env, jclass cls) {
    char value[256];
    cpuinfo("vendor_id", value, sizeof(value));
    if (value[0] == '\0') cpuinfo("CPU implementer", value, sizeof(value));
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_evterix_pt_1mobile_SystemInfo_GetCPUNameFromCPUInfoLib(JNIEnv *env, jclass cls) {
    char value[256];
    cpuinfo("model name", value, sizeof(value));
    if (value[0] == '\0') cpuinfo("Hardware", value, sizeof(value));
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jint JNICALL Java_com_evterix_pt_1mobile_SystemInfo_GetNumCoresFromCPUInfoLib(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_CONF);
}
