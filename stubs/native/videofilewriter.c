/*
 * Stand-in for the recording engine's video file writer in libaudiomixer (the natives that
 * com.lorvalio.ysmplayer.recorder.AvcEncoder calls): it writes the H.264 (Annex B) stream it is
 * given to the opened file as it is, and counts the frames to report the frame rate.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_WRITERS 8
#define JNI_NAME(name) Java_com_lorvalio_ysmplayer_recorder_AvcEncoder_##name

typedef struct {
    int used;
    FILE *file;
    int width, height, frame_rate, keyframe_interval;
    long long frames;
    long long first_ts, last_ts;
} VideoFileWriter;

static VideoFileWriter writers[MAX_WRITERS];

static VideoFileWriter *get_writer(jint id) {
    if (id < 0 || id >= MAX_WRITERS || !writers[id].used) return NULL;
    return &writers[id];
}

JNIEXPORT jint JNICALL JNI_NAME(n_1CreateVideoFileWriter)(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_WRITERS; i++) {
        if (!writers[i].used) {
            memset(&writers[i], 0, sizeof(VideoFileWriter));
            writers[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL JNI_NAME(n_1GetFps)(JNIEnv *env, jobject thiz, jint id) {
    VideoFileWriter *w = get_writer(id);
    if (w == NULL || w->frames < 2 || w->last_ts <= w->first_ts) return 0;
    return (jint) ((w->frames - 1) * 1000 / (w->last_ts - w->first_ts));
}

JNIEXPORT void JNICALL JNI_NAME(n_1CloseFile)(JNIEnv *env, jobject thiz, jint id) {
    VideoFileWriter *w = get_writer(id);
    if (w != NULL && w->file != NULL) {
        fclose(w->file);
        w->file = NULL;
    }
}

JNIEXPORT void JNICALL JNI_NAME(n_1DestroyWriter)(JNIEnv *env, jobject thiz, jint id) {
    VideoFileWriter *w = get_writer(id);
    if (w != NULL) {
        JNI_NAME(n_1CloseFile)(env, thiz, id);
        w->used = 0;
    }
}

JNIEXPORT jint JNICALL JNI_NAME(n_1OpenFile)(JNIEnv *env, jobject thiz, jint id, jstring fileName) {
    VideoFileWriter *w = get_writer(id);
    if (w == NULL || fileName == NULL) return -1;
    JNI_NAME(n_1CloseFile)(env, thiz, id);
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    w->file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    w->frames = 0;
    return w->file != NULL ? 0 : -1;
}

JNIEXPORT void JNICALL JNI_NAME(n_1SetCodecInfo)(JNIEnv *env, jobject thiz, jint id,
        jint width, jint height, jint frameRate, jint keyframeInterval) {
    VideoFileWriter *w = get_writer(id);
    if (w == NULL) return;
    w->width = width;
    w->height = height;
    w->frame_rate = frameRate;
    w->keyframe_interval = keyframeInterval;
}

JNIEXPORT void JNICALL JNI_NAME(n_1WriteCompressedVideoData)(JNIEnv *env, jobject thiz, jint id,
        jbyteArray data, jint size, jlong timestampMs, jboolean isKeyFrame) {
    VideoFileWriter *w = get_writer(id);
    if (w == NULL || w->file == NULL || data == NULL || size <= 0) return;
    if (size > (*env)->GetArrayLength(env, data)) size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    fwrite(bytes, 1, (size_t) size, w->file);
    fflush(w->file);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (w->frames == 0) w->first_ts = timestampMs;
    w->last_ts = timestampMs;
    w->frames++;
}
