/*
 * Stand-in for the native library libMobiNativeUtilP (util/MobiNativeUtil.java): pixel formats to
 * 8-bit gray, and the edge detection the camera preview uses to see whether a card's four edges
 * lie in the guide bands.
 *
 * The converters take (input, input length, output, output length) as their callers pass them and
 * write one gray byte per pixel, for as many pixels as both buffers hold.
 */
#include <jni.h>
#include <stdlib.h>

typedef void (*convert_fn)(const unsigned char *in, unsigned char *out, int pixels);

static void convert(JNIEnv *env, jbyteArray in, jint inLen, jbyteArray out, jint outLen, int bytesPerPixel,
                    convert_fn fn)
{
    if (in == NULL || out == NULL) return;
    jint inSize = (*env)->GetArrayLength(env, in), outSize = (*env)->GetArrayLength(env, out);
    if (inLen > inSize || inLen < 0) inLen = inSize;
    if (outLen > outSize || outLen < 0) outLen = outSize;
    int pixels = inLen / bytesPerPixel < outLen ? inLen / bytesPerPixel : outLen;
    if (pixels <= 0) return;
    unsigned char *src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    unsigned char *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (src && dst) fn(src, dst, pixels);
    if (dst) (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    if (src) (*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
}

static unsigned char luma(int r, int g, int b)
{
    return (unsigned char) ((77 * r + 150 * g + 29 * b) >> 8);
}

/* Bitmap.copyPixelsToBuffer order R G B A, colours premultiplied: shown over white paper. */
static void rgba8888_to_gray(const unsigned char *in, unsigned char *out, int pixels)
{
    for (int i = 0; i < pixels; i++, in += 4) {
        int v = luma(in[0], in[1], in[2]) + (255 - in[3]);
        out[i] = (unsigned char) (v > 255 ? 255 : v);
    }
}

/* 16-bit little-endian words, 5 bits red, 6 green, 5 blue. */
static void rgb565_to_gray(const unsigned char *in, unsigned char *out, int pixels)
{
    for (int i = 0; i < pixels; i++, in += 2) {
        int v = in[0] | (in[1] << 8);
        out[i] = luma((v >> 11) * 255 / 31, ((v >> 5) & 63) * 255 / 63, (v & 31) * 255 / 31);
    }
}

/* YUY2 camera frames, Y0 U Y1 V: the luma bytes are the even ones. */
static void yuyv_to_gray(const unsigned char *in, unsigned char *out, int pixels)
{
    for (int i = 0; i < pixels; i++) out[i] = in[2 * i];
}

JNIEXPORT void JNICALL Java_com_cylazo_mobireader_util_MobiNativeUtil_mobiRGB8888toGRAY(
    JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    (void) cls;
    convert(env, in, inLen, out, outLen, 4, rgba8888_to_gray);
}

JNIEXPORT void JNICALL Java_com_cylazo_mobireader_util_MobiNativeUtil_mobiRGB565toGRAY(
    JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    (void) cls;
    convert(env, in, inLen, out, outLen, 2, rgb565_to_gray);
}

JNIEXPORT void JNICALL Java_com_cylazo_mobireader_util_MobiNativeUtil_mobiYUYVtoGRAY(
    JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    (void) cls;
    convert(env, in, inLen, out, outLen, 2, yuyv_to_gray);
}

/* ------------------------------------------------------------------ edge detection */

/*
 * The strongest step of brightness along one scan line, between from and to (inclusive), read
 * every `step` bytes; returns its position or -1 when no step reaches threshold.
 */
static int strongest_step(const unsigned char *p, int from, int to, int step, int threshold)
{
    int best = -1, bestValue = threshold * 2 - 1;
    for (int i = from; i <= to; i++) {
        const unsigned char *q = p + (long) i * step;
        int g = abs((q[step] + q[2 * step]) - (q[-step] + q[-2 * step]));
        if (g > bestValue) {
            bestValue = g;
            best = i;
        }
    }
    return best;
}

/*
 * Whether the edge points (scan line s[i], position x[i]) of `lines` scan lines follow one straight
 * line: the line through two points that most points lie within tolerance of must hold 60% of the
 * scan lines and run along the band (at most one step across for two along).
 */
static int straight_edge(const int *s, const int *x, int n, int lines, int tolerance)
{
    if (lines <= 0 || n * 10 < lines * 6) return 0;
    int bestCount = 0;
    for (int i = 0; i < n; i++) {
        for (int k = 1; k <= 3; k++) {
            int j = (i + k * n / 4) % n;
            if (s[j] == s[i]) continue;
            double slope = (double) (x[j] - x[i]) / (s[j] - s[i]);
            if (slope > 0.5 || slope < -0.5) continue;
            int count = 0;
            for (int m = 0; m < n; m++) {
                double d = x[i] + slope * (s[m] - s[i]) - x[m];
                if (d <= tolerance && d >= -tolerance) count++;
            }
            if (count > bestCount) bestCount = count;
        }
    }
    return bestCount * 10 >= lines * 6;
}

/*
 * One side: scan lines run across the band [from, to]; along is the range of scan lines.
 * vertical = 1 for the left and right bands (scan lines are rows).
 */
static int find_edge(const unsigned char *img, int w, int from, int to, int alongFrom, int alongTo,
                     int vertical, int threshold, int tolerance)
{
    int cap = (alongTo - alongFrom) / 2 + 1, n = 0, lines = 0;
    if (cap <= 1 || to < from) return 0;
    int *s = malloc(cap * sizeof(int)), *x = malloc(cap * sizeof(int));
    for (int a = alongFrom; a <= alongTo && lines < cap; a += 2, lines++) {
        int pos = vertical ? strongest_step(img + (long) a * w, from, to, 1, threshold)
                           : strongest_step(img + a, from, to, w, threshold);
        if (pos >= 0) {
            s[n] = a;
            x[n++] = pos;
        }
    }
    int found = straight_edge(s, x, n, lines, tolerance);
    free(s);
    free(x);
    return found;
}

/*
 * Called with (frame, width, height, search window left, top, right, bottom, horizontal and
 * vertical guide thickness, step threshold, line tolerance in pixels). The frame's first
 * width*height bytes are its luma plane (NV21 or gray). The left, right, top and bottom bands are
 * the window's borders, 30 pixels plus the guide thickness deep; an edge is found in a band when
 * a straight line of brightness steps runs along it. Returns the bits 0x01 left, 0x02 top,
 * 0x04 right, 0x08 bottom.
 */
JNIEXPORT jbyte JNICALL Java_com_cylazo_mobireader_util_MobiNativeUtil_mobiEdgeDetection(
    JNIEnv *env, jclass cls, jbyteArray frame, jint w, jint h, jint left, jint top, jint right, jint bottom,
    jint thickH, jint thickV, jint threshold, jint tolerance)
{
    (void) cls;
    if (frame == NULL || w < 8 || h < 8 || (*env)->GetArrayLength(env, frame) < (jlong) w * h) return 0;
    if (left < 2) left = 2;
    if (top < 2) top = 2;
    if (right > w - 3) right = w - 3;
    if (bottom > h - 3) bottom = h - 3;
    if (right - left < 16 || bottom - top < 16) return 0;
    int bandH = (thickH > 0 ? thickH : 0) + 30, bandV = (thickV > 0 ? thickV : 0) + 30;
    int midX = (left + right) / 2, midY = (top + bottom) / 2;
    int leftEnd = left + bandH < midX ? left + bandH : midX, rightStart = right - bandH > midX ? right - bandH : midX;
    int topEnd = top + bandV < midY ? top + bandV : midY, bottomStart = bottom - bandV > midY ? bottom - bandV : midY;

    unsigned char *img = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
    if (img == NULL) return 0;
    jbyte result = 0;
    /* scan lines skip the corners, where the other sides' edges run */
    if (find_edge(img, w, left, leftEnd, topEnd, bottomStart, 1, threshold, tolerance)) result |= 0x01;
    if (find_edge(img, w, top, topEnd, leftEnd, rightStart, 0, threshold, tolerance)) result |= 0x02;
    if (find_edge(img, w, rightStart, right, topEnd, bottomStart, 1, threshold, tolerance)) result |= 0x04;
    if (find_edge(img, w, bottomStart, bottom, leftEnd, rightStart, 0, threshold, tolerance)) result |= 0x08;
    (*env)->ReleasePrimitiveArrayCritical(env, frame, img, JNI_ABORT);
    return result;
}
