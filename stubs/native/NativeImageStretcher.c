/*
 * Stand-in for the native library libNativeImageStretcher (imagetopdf/ImageStretcher.java): the
 * perspective correction of ImageStretchActivity. The four anchor points given to setStretchPoint
 * (top-left, top-right, bottom-left, bottom-right, in bitmap pixels) bound a quadrilateral of the
 * source image, and stretchImage maps it onto the whole output rectangle of the same size.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

enum { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };

/* The anchors of each ImageStretcher object, found by a weak reference to it. */
typedef struct Anchors {
    jweak owner;
    int x[4], y[4], set[4];
    struct Anchors *next;
} Anchors;

static Anchors *g_anchors;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* Finds (or with create, makes) the entry of obj; drops entries whose object is gone. Locked. */
static Anchors *anchors_of(JNIEnv *env, jobject obj, int create)
{
    Anchors **pp = &g_anchors, *found = NULL;
    while (*pp) {
        Anchors *a = *pp;
        if ((*env)->IsSameObject(env, a->owner, NULL)) {
            *pp = a->next;
            (*env)->DeleteWeakGlobalRef(env, a->owner);
            free(a);
            continue;
        }
        if ((*env)->IsSameObject(env, a->owner, obj)) found = a;
        pp = &a->next;
    }
    if (!found && create) {
        found = calloc(1, sizeof(Anchors));
        found->owner = (*env)->NewWeakGlobalRef(env, obj);
        found->next = g_anchors;
        g_anchors = found;
    }
    return found;
}

JNIEXPORT void JNICALL Java_com_cylazo_mobireader_imagetopdf_ImageStretcher_setStretchPoint(
    JNIEnv *env, jobject thiz, jint position, jint x, jint y)
{
    if (position < TOP_LEFT || position > BOTTOM_RIGHT) return;
    pthread_mutex_lock(&g_lock);
    Anchors *a = anchors_of(env, thiz, 1);
    a->x[position] = x;
    a->y[position] = y;
    a->set[position] = 1;
    pthread_mutex_unlock(&g_lock);
}

/*
 * Projective map of the unit square onto the quadrilateral p0 (0,0), p1 (1,0), p2 (1,1), p3 (0,1):
 * x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (g u + h v + 1).
 */
static void square_to_quad(const double *qx, const double *qy, double *m)
{
    double sx = qx[0] - qx[1] + qx[2] - qx[3], sy = qy[0] - qy[1] + qy[2] - qy[3];
    double g = 0, h = 0;
    if (fabs(sx) > 1e-9 || fabs(sy) > 1e-9) {
        double dx1 = qx[1] - qx[2], dx2 = qx[3] - qx[2], dy1 = qy[1] - qy[2], dy2 = qy[3] - qy[2];
        double den = dx1 * dy2 - dx2 * dy1;
        if (fabs(den) > 1e-12) {
            g = (sx * dy2 - dx2 * sy) / den;
            h = (dx1 * sy - sx * dy1) / den;
        }
    }
    m[0] = qx[1] - qx[0] + g * qx[1];
    m[1] = qx[3] - qx[0] + h * qx[3];
    m[2] = qx[0];
    m[3] = qy[1] - qy[0] + g * qy[1];
    m[4] = qy[3] - qy[0] + h * qy[3];
    m[5] = qy[0];
    m[6] = g;
    m[7] = h;
}

JNIEXPORT void JNICALL Java_com_cylazo_mobireader_imagetopdf_ImageStretcher_stretchImage(
    JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jint bytesPerPixel, jbyteArray dst)
{
    if (src == NULL || dst == NULL || width <= 0 || height <= 0 || bytesPerPixel <= 0) return;
    jint srcLen = (*env)->GetArrayLength(env, src), dstLen = (*env)->GetArrayLength(env, dst);
    /* rows are srcLen / height bytes long (that includes any row padding) */
    long stride = srcLen / height;
    if (stride < (long) width * bytesPerPixel || dstLen < stride * height) return;

    /* anchors not set stay on the image's corners */
    double qx[4] = { 0, width - 1, width - 1, 0 }, qy[4] = { 0, 0, height - 1, height - 1 };
    static const int order[4] = { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT };
    pthread_mutex_lock(&g_lock);
    Anchors *a = anchors_of(env, thiz, 0);
    for (int i = 0; a && i < 4; i++) {
        if (a->set[order[i]]) {
            qx[i] = a->x[order[i]];
            qy[i] = a->y[order[i]];
        }
    }
    pthread_mutex_unlock(&g_lock);
    double m[8];
    square_to_quad(qx, qy, m);

    unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (in && out) {
        double du = width > 1 ? 1.0 / (width - 1) : 0, dv = height > 1 ? 1.0 / (height - 1) : 0;
        for (int j = 0; j < height; j++) {
            unsigned char *row = out + j * stride;
            double v = j * dv;
            for (int i = 0; i < width; i++) {
                double u = i * du, z = m[6] * u + m[7] * v + 1;
                double x = (m[0] * u + m[1] * v + m[2]) / z, y = (m[3] * u + m[4] * v + m[5]) / z;
                /* bilinear sample, clamped to the image */
                if (x < 0) x = 0;
                if (y < 0) y = 0;
                if (x > width - 1) x = width - 1;
                if (y > height - 1) y = height - 1;
                if (bytesPerPixel == 2) {
                    /* packed 16-bit pixels (RGB 565) are not blended byte by byte: nearest pixel */
                    x = floor(x + 0.5);
                    y = floor(y + 0.5);
                }
                int x0 = (int) x, y0 = (int) y;
                int x1 = x0 + 1 < width ? x0 + 1 : x0, y1 = y0 + 1 < height ? y0 + 1 : y0;
                double fx = x - x0, fy = y - y0;
                const unsigned char *p00 = in + y0 * stride + (long) x0 * bytesPerPixel;
                const unsigned char *p10 = in + y0 * stride + (long) x1 * bytesPerPixel;
                const unsigned char *p01 = in + y1 * stride + (long) x0 * bytesPerPixel;
                const unsigned char *p11 = in + y1 * stride + (long) x1 * bytesPerPixel;
                for (int c = 0; c < bytesPerPixel; c++) {
                    double top = p00[c] + (p10[c] - p00[c]) * fx, bottom = p01[c] + (p11[c] - p01[c]) * fx;
                    row[(long) i * bytesPerPixel + c] = (unsigned char) (top + (bottom - top) * fy + 0.5);
                }
            }
        }
    }
    if (out) (*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
    if (in) (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
}
