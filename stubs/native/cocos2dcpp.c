/* Stand-in for the game's native library libcocos2dcpp (the Cocos2d-x game itself, which is not
 * rebuilt): each native method that KitchenActivity calls writes its name and arguments to the
 * Android log under the tag "cocos2dcpp". The genuine-copy check always answers false. */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dcpp"),
			(*env)->NewStringUTF(env, line));
}

static void logString(JNIEnv *env, const char *name, jstring arg) {
	const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
	char line[8192];
	snprintf(line, sizeof line, "%s(%s)", name, s ? s : "null");
	if (s) (*env)->ReleaseStringUTFChars(env, arg, s);
	logLine(env, line);
}

static void logBool(JNIEnv *env, const char *name, jboolean arg) {
	char line[128];
	snprintf(line, sizeof line, "%s(%s)", name, arg ? "true" : "false");
	logLine(env, line);
}

#define K(name) Java_com_sydato_kitchen_KitchenActivity_##name

JNIEXPORT void JNICALL K(nativesetAPPID)(JNIEnv *env, jclass c, jstring s) { logString(env, "nativesetAPPID", s); }
JNIEXPORT void JNICALL K(nativesetUmemID)(JNIEnv *env, jclass c, jstring s) { logString(env, "nativesetUmemID", s); }
JNIEXPORT void JNICALL K(nativeShowRank)(JNIEnv *env, jclass c, jstring s) { logString(env, "nativeShowRank", s); }
JNIEXPORT void JNICALL K(nativeSmsOK)(JNIEnv *env, jclass c) { logLine(env, "nativeSmsOK()"); }
JNIEXPORT void JNICALL K(nativeQuitGame)(JNIEnv *env, jclass c) { logLine(env, "nativeQuitGame()"); }
JNIEXPORT void JNICALL K(setGiftDialogEnable)(JNIEnv *env, jclass c, jboolean b) { logBool(env, "setGiftDialogEnable", b); }
JNIEXPORT void JNICALL K(setSkipPayDialogEnable)(JNIEnv *env, jclass c, jboolean b) { logBool(env, "setSkipPayDialogEnable", b); }
JNIEXPORT void JNICALL K(nativeSetSoundEnable)(JNIEnv *env, jclass c, jboolean b) { logBool(env, "nativeSetSoundEnable", b); }
JNIEXPORT void JNICALL K(nativeHideMoreGameEnable)(JNIEnv *env, jclass c, jboolean b) { logBool(env, "nativeHideMoreGameEnable", b); }

JNIEXPORT jboolean JNICALL K(nativeValidGame)(JNIEnv *env, jclass c, jobject context) {
	logLine(env, "nativeValidGame(context) -> false");
	return JNI_FALSE;
}
