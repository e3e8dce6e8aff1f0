/*
 * libtm_wireless_opus: wireless CarPlay voice through libopus. Handles are the codec pointers; PCM is
 * 16-bit little-endian, interleaved.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <opus/opus.h>

#define OPUS(name) Java_com_evtavan_headunitrevived_carplay_wireless_audio_WirelessOpusNative_##name
#define MAX_PACKET 4000
#define MAX_FRAMES 5760 /* 120 ms at 48 kHz */

typedef struct {
    OpusEncoder *opus;
    int channels;
    int frames;
} Encoder;

typedef struct {
    OpusDecoder *opus;
    int channels;
} Decoder;

static void throw_state(JNIEnv *env, const char *what, int error) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    char message[160];
    snprintf(message, sizeof message, "%s: %s", what, opus_strerror(error));
    (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jlong JNICALL OPUS(createEncoder)(JNIEnv *env, jobject self, jint rate, jint channels, jint frames,
                                            jint bitrate) {
    int error;
    OpusEncoder *opus = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &error);
    if (opus == NULL) return 0;
    opus_encoder_ctl(opus, OPUS_SET_BITRATE(bitrate));
    Encoder *encoder = malloc(sizeof *encoder);
    if (encoder == NULL) {
        opus_encoder_destroy(opus);
        return 0;
    }
    encoder->opus = opus;
    encoder->channels = channels;
    encoder->frames = frames;
    return (jlong) (intptr_t) encoder;
}

JNIEXPORT jbyteArray JNICALL OPUS(encode)(JNIEnv *env, jobject self, jlong handle, jbyteArray pcm) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    jsize length = (*env)->GetArrayLength(env, pcm);
    int samples = encoder->frames * encoder->channels;
    if (length < samples * 2) {
        throw_state(env, "Opus encode", OPUS_BAD_ARG);
        return NULL;
    }
    opus_int16 *input = malloc(sizeof(opus_int16) * samples);
    unsigned char *bytes = malloc((size_t) length);
    unsigned char packet[MAX_PACKET];
    if (input == NULL || bytes == NULL) {
        free(input);
        free(bytes);
        throw_state(env, "Opus encode", OPUS_ALLOC_FAIL);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, pcm, 0, length, (jbyte *) bytes);
    for (int i = 0; i < samples; i++) input[i] = (opus_int16) (bytes[2 * i] | (bytes[2 * i + 1] << 8));
    int written = opus_encode(encoder->opus, input, encoder->frames, packet, MAX_PACKET);
    free(input);
    free(bytes);
    if (written < 0) {
        throw_state(env, "Opus encode", written);
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, written);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, written, (const jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL OPUS(closeEncoder)(JNIEnv *env, jobject self, jlong handle) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    opus_encoder_destroy(encoder->opus);
    free(encoder);
}

JNIEXPORT jlong JNICALL OPUS(createDecoder)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int error;
    OpusDecoder *opus = opus_decoder_create(rate, channels, &error);
    if (opus == NULL) return 0;
    Decoder *decoder = malloc(sizeof *decoder);
    if (decoder == NULL) {
        opus_decoder_destroy(opus);
        return 0;
    }
    decoder->opus = opus;
    decoder->channels = channels;
    return (jlong) (intptr_t) decoder;
}

JNIEXPORT jbyteArray JNICALL OPUS(decode)(JNIEnv *env, jobject self, jlong handle, jbyteArray unit) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    jsize length = (*env)->GetArrayLength(env, unit);
    unsigned char packet[MAX_PACKET];
    if (length > MAX_PACKET) length = MAX_PACKET;
    (*env)->GetByteArrayRegion(env, unit, 0, length, (jbyte *) packet);
    opus_int16 *output = malloc(sizeof(opus_int16) * MAX_FRAMES * decoder->channels);
    if (output == NULL) {
        throw_state(env, "Opus decode", OPUS_ALLOC_FAIL);
        return NULL;
    }
    int frames = opus_decode(decoder->opus, packet, length, output, MAX_FRAMES, 0);
    if (frames < 0) {
        free(output);
        throw_state(env, "Opus decode", frames);
        return NULL;
    }
    int samples = frames * decoder->channels;
    jbyteArray result = (*env)->NewByteArray(env, samples * 2);
    if (result != NULL) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
        for (int i = 0; i < samples; i++) {
            bytes[2 * i] = (jbyte) (output[i] & 0xff);
            bytes[2 * i + 1] = (jbyte) ((output[i] >> 8) & 0xff);
        }
        (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    }
    free(output);
    return result;
}

JNIEXPORT void JNICALL OPUS(closeDecoder)(JNIEnv *env, jobject self, jlong handle) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    opus_decoder_destroy(decoder->opus);
    free(decoder);
}
