/*
 * Stand-in for the native game engine (libgame). It implements every native method that
 * com.eltanix.android.engine.app.BFSEngine declares, reports each call with its arguments to
 * the app's log (tag "game", through android.util.Log), and once created or resumed tells the
 * bridge that the game is ready, as the real engine does when it has loaded, so an activity that
 * takes over the running engine also registers its game-ready addons.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string for a report; null is reported as (null). */
static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Tells the bridge that the game is ready (BridgeDelegate.onGameReady()). */
static void gameReady(JNIEnv *env)
{
	jclass bridge = (*env)->FindClass(env, "com/eltanix/android/ninjumpdeluxe/BridgeDelegate");
	jmethodID ready = (*env)->GetStaticMethodID(env, bridge, "onGameReady", "()V");
	(*env)->CallStaticVoidMethod(env, bridge, ready);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeCreate(JNIEnv *env, jclass cls, jint width, jint height)
{
	report(env, "nativeCreate %d %d", width, height);
	gameReady(env);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnAsyncCallback(JNIEnv *env, jclass cls, jstring id, jstring p0, jstring p1)
{
	const char *a = chars(env, id), *b = chars(env, p0), *c = chars(env, p1);
	report(env, "nativeOnAsyncCallback %s %s %s", a ? a : "(null)", b ? b : "(null)", c ? c : "(null)");
	release(env, id, a); release(env, p0, b); release(env, p1, c);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnKeyEvent(JNIEnv *env, jclass cls, jint type, jint keyCode, jlong dt)
{
	report(env, "nativeOnKeyEvent %d %d %lld", type, keyCode, (long long)dt);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnPlatformEvent(JNIEnv *env, jclass cls, jstring name, jstring p0, jstring p1)
{
	const char *a = chars(env, name), *b = chars(env, p0), *c = chars(env, p1);
	report(env, "nativeOnPlatformEvent %s %s %s", a ? a : "(null)", b ? b : "(null)", c ? c : "(null)");
	release(env, name, a); release(env, p0, b); release(env, p1, c);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnTouchEvent(JNIEnv *env, jclass cls, jint type, jint touchID, jfloat x, jfloat y, jlong dt)
{
	report(env, "nativeOnTouchEvent %d %d %.1f %.1f %lld", type, touchID, x, y, (long long)dt);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeResume(JNIEnv *env, jclass cls)
{
	report(env, "nativeResume");
	gameReady(env);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
	report(env, "nativeSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeSuspend(JNIEnv *env, jclass cls)
{
	report(env, "nativeSuspend");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeUpdate(JNIEnv *env, jclass cls)
{
	report(env, "nativeUpdate");
}
