/*
 * Stand-in for the audio DSP library (libaudio_dsp.so) behind LibSip: 8 <-> 16 kHz resampling of
 * 16-bit little-endian PCM for real; the echo canceller and noise reduction calls keep their
 * settings and let the audio pass through unchanged.
 */
#include <jni.h>
#include <string.h>
#include "com_talradex_c_LibSip.h"

static struct {
    int clock_rate, frame_size, tail_length, ec_type, noise_gain, created;
    int min_buff, max_buff;
    char nr_profile[512];
} dsp;

/* 8 kHz -> 16 kHz: every input sample followed by the mean of it and the next one. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_res8to16(JNIEnv *env, jobject thiz, jbyteArray in, jbyteArray out)
{
    jsize in_len = (*env)->GetArrayLength(env, in) / 2, out_len = (*env)->GetArrayLength(env, out) / 2;
    jshort src[in_len > 0 ? in_len : 1];
    (*env)->GetByteArrayRegion(env, in, 0, in_len * 2, (jbyte *)src);
    int n = in_len * 2 < out_len ? in_len : out_len / 2;
    jshort dst[n * 2 + 1];
    for (int i = 0; i < n; i++) {
        int next = i + 1 < in_len ? src[i + 1] : src[i];
        dst[2 * i] = src[i];
        dst[2 * i + 1] = (jshort)((src[i] + next) / 2);
    }
    (*env)->SetByteArrayRegion(env, out, 0, n * 4, (jbyte *)dst);
    return n * 4;
}

/* 16 kHz -> 8 kHz: the mean of each pair of input samples. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_res16to8(JNIEnv *env, jobject thiz, jbyteArray in, jbyteArray out)
{
    jsize in_len = (*env)->GetArrayLength(env, in) / 2, out_len = (*env)->GetArrayLength(env, out) / 2;
    jshort src[in_len > 0 ? in_len : 1];
    (*env)->GetByteArrayRegion(env, in, 0, in_len * 2, (jbyte *)src);
    int n = in_len / 2 < out_len ? in_len / 2 : out_len;
    jshort dst[n + 1];
    for (int i = 0; i < n; i++)
        dst[i] = (jshort)((src[2 * i] + src[2 * i + 1]) / 2);
    (*env)->SetByteArrayRegion(env, out, 0, n * 2, (jbyte *)dst);
    return n * 2;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_speexCreateEC(JNIEnv *env, jobject thiz, jint clock_rate, jint frame_size, jint tail_length, jint ec_type, jint noise_gain)
{
    dsp.clock_rate = clock_rate; dsp.frame_size = frame_size; dsp.tail_length = tail_length;
    dsp.ec_type = ec_type; dsp.noise_gain = noise_gain; dsp.created = 1;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_speexSetEC(JNIEnv *env, jobject thiz, jint ec_type) { dsp.ec_type = ec_type; }

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_speexDestoryEC(JNIEnv *env, jobject thiz) { dsp.created = 0; }

/* The far-end reference frame for the echo canceller: passed through, nothing is subtracted. */
JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_speexPutSendFrame2(JNIEnv *env, jobject thiz, jbyteArray buf, jint size) {}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_setEchoBufferDelay(JNIEnv *env, jobject thiz, jint min_buff, jint max_buff)
{
    dsp.min_buff = min_buff; dsp.max_buff = max_buff;
}


JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_setNRProfilePath(JNIEnv *env, jobject thiz, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(dsp.nr_profile, p, sizeof(dsp.nr_profile) - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
