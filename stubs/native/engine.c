/* Stand-in for the game's native engine, which is not rebuilt: only the two JNI functions that
 * com.zenbevel.EndlessAlphabet.VideoView declares native. Each prints one line, through Java's
 * System.out, saying which notification arrived. */
#include <jni.h>

static void report(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL
Java_com_zenbevel_EndlessAlphabet_VideoView_nativeNotifyVideoPlaybackEnd(JNIEnv *env, jclass cls)
{
    report(env, "Native engine stand-in: video playback ended");
}

JNIEXPORT void JNICALL
Java_com_zenbevel_EndlessAlphabet_VideoView_nativeNotifyVideoOnclicked(JNIEnv *env, jclass cls)
{
    report(env, "Native engine stand-in: video clicked");
}
