/*
 * Stand-in for the engine library mylib-jni (the Python game engine), which is not part of this
 * project. It does not play the game: each native method that the Java side calls only logs its
 * name and arguments through android.util.Log under the tag "ENGINE", so that a run or a test
 * sees what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENGINE_TAG "ENGINE"

static void tell(JNIEnv *env, const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, ENGINE_TAG);
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* a call with no arguments: the engine is told its name */
#define TOLD(cls, name) \
	JNIEXPORT void JNICALL Java_com_garvevio_etchasketch_##cls##_##name(JNIEnv *env, jobject self) \
	{ tell(env, #name); }

TOLD(MyAndroidAppActivity, BeginPython)
TOLD(MyAndroidAppActivity, EndPython)
TOLD(MyOpenGLRenderer, AppStartPython)
TOLD(MyOpenGLRenderer, AppPausePython)
TOLD(MyOpenGLRenderer, AppResumePython)
TOLD(MyOpenGLRenderer, AppStopPython)
TOLD(MyOpenGLRenderer, RenderPython)
TOLD(MyOpenGLRenderer, UpdatePython)
TOLD(MyOpenGLRenderer, ResizePython)
TOLD(MyOpenGLRenderer, WebClosedPython)

JNIEXPORT void JNICALL Java_com_garvevio_etchasketch_MyOpenGLView_storeEvent(JNIEnv *env, jobject self,
		jint event, jint x, jint y, jint finger)
{
	tell(env, "storeEvent %d %d %d %d", event, x, y, finger);
}

/* a call with a number and a text */
static void tell_int_string(JNIEnv *env, const char *name, jint number, jstring text)
{
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	tell(env, "%s %d %s", name, number, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_garvevio_etchasketch_MyOpenGLRenderer_GalleryTextureReadyPython(JNIEnv *env,
		jobject self, jint tex_id, jstring tex_path)
{
	tell_int_string(env, "GalleryTextureReadyPython", tex_id, tex_path);
}

JNIEXPORT void JNICALL Java_com_garvevio_etchasketch_MyOpenGLRenderer_PurchaseResultPython(JNIEnv *env,
		jobject self, jint response, jstring item_id)
{
	tell_int_string(env, "PurchaseResultPython", response, item_id);
}
