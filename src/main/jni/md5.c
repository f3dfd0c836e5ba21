/* libmd5: count.StringEncrypt.md5code, the MD5 of a string's UTF-8 bytes as upper-case hex (MD5 from libmd). */
#include <jni.h>
#include <ctype.h>
#include <md5.h>

JNIEXPORT jstring JNICALL Java_count_StringEncrypt_md5code(JNIEnv *env, jobject self, jstring original_text)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, original_text, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
	char text[MD5_DIGEST_STRING_LENGTH];
	jbyte *data;
	int i;
	if ((*env)->ExceptionCheck(env))
		return NULL;
	data = (*env)->GetByteArrayElements(env, bytes, NULL);
	MD5Data((const uint8_t *)data, (size_t)(*env)->GetArrayLength(env, bytes), text);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	for (i = 0; text[i]; i++)
		text[i] = toupper((unsigned char)text[i]);
	return (*env)->NewStringUTF(env, text);
}
