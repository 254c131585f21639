/*
 * Stand-in for the resampler of the native libaudiomixer, which can't be had: the natives of
 * com.lorvalio.ysmplayer.player.FlyAudioResampler. Converts 16-bit PCM between sample rates
 * (linear interpolation) and channel counts (1 or 2), carrying the position and the last frame
 * from one call to the next so chunks join without a gap.
 */
#include <jni.h>
#include <stdlib.h>

#define MAX_RESAMPLERS 16

typedef struct {
    int used;
    int srcchn, dstchn;
    double step;      /* source frames per output frame */
    double pos;       /* next output position in source frames; -1..0 lies before this chunk */
    short last[2];    /* last frame of the previous chunk, source channels */
} Resampler;

static Resampler resamplers[MAX_RESAMPLERS];

JNIEXPORT jint JNICALL Java_com_lorvalio_ysmplayer_player_FlyAudioResampler_n_1InitResampler(
        JNIEnv *env, jobject obj, jint srcchn, jint srcrate, jint dstchn, jint dstrate)
{
    int i;
    if (srcchn < 1 || srcchn > 2 || dstchn < 1 || dstchn > 2 || srcrate <= 0 || dstrate <= 0) {
        return -1;
    }
    /* each decoder thread makes its own, so a slot is claimed atomically */
    for (i = 0; i < MAX_RESAMPLERS; i++) {
        if (__sync_bool_compare_and_swap(&resamplers[i].used, 0, 1)) {
            Resampler *r = &resamplers[i];
            r->srcchn = srcchn;
            r->dstchn = dstchn;
            r->step = (double) srcrate / dstrate;
            r->pos = 0;
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_lorvalio_ysmplayer_player_FlyAudioResampler_n_1DestroyResampler(
        JNIEnv *env, jobject obj, jint pid)
{
    if (pid >= 0 && pid < MAX_RESAMPLERS) {
        resamplers[pid].used = 0;
    }
}

/* Sample of source channel ch in frame i of in; frame -1 is the previous chunk's last. */
static int sample(const Resampler *r, const short *in, int i, int ch)
{
    return i < 0 ? r->last[ch] : in[i * r->srcchn + ch];
}

/* Output channel c from a source frame: mono is copied to both, stereo averaged to mono. */
static int channel(const Resampler *r, const short *in, int i, int c)
{
    if (r->srcchn == r->dstchn) {
        return sample(r, in, i, c);
    }
    if (r->srcchn == 1) {
        return sample(r, in, i, 0);
    }
    return (sample(r, in, i, 0) + sample(r, in, i, 1)) / 2;
}

/* Resamples inSize bytes of buffer into at most outSize bytes of outBuffer; returns bytes written. */
JNIEXPORT jint JNICALL Java_com_lorvalio_ysmplayer_player_FlyAudioResampler_n_1Resample(
        JNIEnv *env, jobject obj, jint pid, jbyteArray buffer, jint inSize, jbyteArray outBuffer, jint outSize)
{
    Resampler *r;
    jbyte *inBytes, *outBytes;
    const short *in;
    short *out;
    int frames, outFrames = 0, maxOut, c;

    if (pid < 0 || pid >= MAX_RESAMPLERS || !resamplers[pid].used) {
        return -1;
    }
    r = &resamplers[pid];
    frames = inSize / (2 * r->srcchn);
    maxOut = outSize / (2 * r->dstchn);
    if (frames <= 0) {
        return 0;
    }
    inBytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    outBytes = (*env)->GetByteArrayElements(env, outBuffer, NULL);
    in = (const short *) inBytes;
    out = (short *) outBytes;

    while (outFrames < maxOut) {
        int i = (int) (r->pos + 1) - 1; /* floor, for pos >= -1 */
        double frac = r->pos - i;
        if (i + 1 >= frames) {
            break;
        }
        for (c = 0; c < r->dstchn; c++) {
            double a = channel(r, in, i, c), b = channel(r, in, i + 1, c);
            out[outFrames * r->dstchn + c] = (short) (a + (b - a) * frac);
        }
        outFrames++;
        r->pos += r->step;
    }
    r->pos -= frames;
    for (c = 0; c < r->srcchn; c++) {
        r->last[c] = in[(frames - 1) * r->srcchn + c];
    }

    (*env)->ReleaseByteArrayElements(env, buffer, inBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuffer, outBytes, 0);
    return outFrames * 2 * r->dstchn;
}
