/* libAmrEncipheror: count.AmrEncipheror's encoder natives over the AMR-NB encoder of opencore-amrnb.
 * The decoder natives are never called and are not written. */
#include <jni.h>
#include <opencore-amrnb/interf_enc.h>

static void *amr_encoder;

JNIEXPORT jint JNICALL Java_count_AmrEncipheror_InitAmrEncrypt(JNIEnv *env, jobject self)
{
	if (amr_encoder == NULL)
		amr_encoder = Encoder_Interface_init(0);
	return amr_encoder != NULL ? 0 : -1;
}

/* 160 samples of 8 kHz PCM in, one AMR frame (header byte first) out. */
JNIEXPORT jbyteArray JNICALL Java_count_AmrEncipheror_AmrEncrypt(JNIEnv *env, jobject self, jint code_id, jshortArray pcm_datas)
{
	unsigned char frame[64];
	jshort *pcm = (*env)->GetShortArrayElements(env, pcm_datas, NULL);
	int length = Encoder_Interface_Encode(amr_encoder, (enum Mode)code_id, pcm, frame, 0);
	jbyteArray result;
	(*env)->ReleaseShortArrayElements(env, pcm_datas, pcm, JNI_ABORT);
	if (length < 0)
		length = 0;
	result = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *)frame);
	return result;
}

JNIEXPORT void JNICALL Java_count_AmrEncipheror_ReleaseAmrEncrypt(JNIEnv *env, jobject self)
{
	if (amr_encoder != NULL)
		Encoder_Interface_exit(amr_encoder);
	amr_encoder = NULL;
}
