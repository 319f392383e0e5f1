/*
 * libPal: the native method of Pal. findPalindrome(len) tells whether the first len characters
 * of the object's str field read the same backwards, compared exactly as given.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_Pal_findPalindrome(JNIEnv *env, jobject self, jint len)
{
	jfieldID str_id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "str", "Ljava/lang/String;");
	jstring str = (jstring) (*env)->GetObjectField(env, self, str_id);
	const jchar *chars = (*env)->GetStringChars(env, str, NULL);
	jboolean result = JNI_TRUE;
	jint i;

	for (i = 0; i < len / 2; i++) {
		if (chars[i] != chars[len - 1 - i]) {
			result = JNI_FALSE;
			break;
		}
	}

	(*env)->ReleaseStringChars(env, str, chars);
	return result;
}
