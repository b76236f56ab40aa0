/*
 * libfloodcolor: the native side of com.almero.app.skypen.jni.FloodColor (the app's own code).
 *
 *   fillColor(Bitmap bitmap, int x, int y, int fillColor, int tolerance)
 *       Flood fill in place, as DrawPen's fill pen (kind 13, touch_up) calls it:
 *       fillColor(mBitmap, (int) mX, (int) mY, selColor, mPaint.getColor()).
 *       - bitmap: the pen layer, an ARGB_8888 bitmap the size of the DrawPen view;
 *       - x, y:   the lift point in view coordinates, which are the bitmap's pixel coordinates (1:1);
 *       - 4th argument ("fillColor" in the Java declaration): selColor, the colour that is at (x, y)
 *         now, i.e. the colour of the region to replace (an android ARGB int, not premultiplied);
 *       - 5th argument ("tolerance" in the declaration): the pen colour (ARGB int, alpha included)
 *         the region is painted with.
 *       The caller gives no tolerance, so it is fixed here (FILL_TOLERANCE, per channel on the
 *       0..255 scale, compared on alpha-premultiplied values so every transparent pixel is equal).
 *       Pixels 4-connected to (x, y) and within the tolerance of selColor become the pen colour.
 *       Partly transparent pixels on the region's border (the anti-aliased rim of the outline) get
 *       the pen colour composited under them, so no gap shows between the fill and the outline.
 *
 *   oilEffect(Bitmap src, Bitmap dst)
 *       Classic oil-paint filter: for each pixel, the intensities of its neighbours within
 *       OIL_RADIUS are sorted into OIL_LEVELS bins; the output is the average colour of the most
 *       frequent bin, opaque (the caller masks the result with the source alpha). Fully transparent
 *       neighbours are not counted. dst must be a mutable bitmap; only the common area is written.
 *
 * Pixels are read and written through the Bitmap's Java methods (getWidth, getHeight, getPixels,
 * setPixels), so the library runs on any JVM, with no NDK bitmap API. Errors leave a Java exception
 * pending (NullPointerException, OutOfMemoryError, or whatever getPixels/setPixels threw).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FILL_TOLERANCE 48
#define OIL_RADIUS 3
#define OIL_LEVELS 20

typedef struct {
    jmethodID getWidth, getHeight, getPixels, setPixels;
} BitmapApi;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static int bitmap_api(JNIEnv *env, jobject bitmap, BitmapApi *api)
{
    jclass cls;
    if (bitmap == NULL) {
        throw_new(env, "java/lang/NullPointerException", "bitmap is null");
        return 0;
    }
    cls = (*env)->GetObjectClass(env, bitmap);
    api->getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    api->getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    api->getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    api->setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    return api->getWidth && api->getHeight && api->getPixels && api->setPixels;
}

/* Returns the bitmap's pixels (row-major, width *w) in a malloc'd buffer, or NULL on error. */
static jint *read_pixels(JNIEnv *env, jobject bitmap, const BitmapApi *api, int *w, int *h)
{
    jintArray arr;
    jint *px;
    *w = (*env)->CallIntMethod(env, bitmap, api->getWidth);
    *h = (*env)->CallIntMethod(env, bitmap, api->getHeight);
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0)
        return NULL;
    if ((int64_t) *w * *h > INT32_MAX / 4) {
        throw_new(env, "java/lang/OutOfMemoryError", "bitmap too large");
        return NULL;
    }
    arr = (*env)->NewIntArray(env, *w * *h);
    if (arr == NULL)
        return NULL;
    (*env)->CallVoidMethod(env, bitmap, api->getPixels, arr, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, arr);
        return NULL;
    }
    px = malloc(sizeof(jint) * (size_t) *w * *h);
    if (px == NULL)
        throw_new(env, "java/lang/OutOfMemoryError", "pixel buffer");
    else
        (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

/* Writes the w x h area at the top left of the bitmap from px (row stride `stride`). */
static void write_pixels(JNIEnv *env, jobject bitmap, const BitmapApi *api,
                         const jint *px, int stride, int w, int h)
{
    jintArray arr = (*env)->NewIntArray(env, stride * h);
    if (arr == NULL)
        return;
    (*env)->SetIntArrayRegion(env, arr, 0, stride * h, px);
    (*env)->CallVoidMethod(env, bitmap, api->setPixels, arr, 0, stride, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

#define A(c) (((uint32_t) (c) >> 24) & 0xff)
#define R(c) (((uint32_t) (c) >> 16) & 0xff)
#define G(c) (((uint32_t) (c) >> 8) & 0xff)
#define B(c) ((uint32_t) (c) & 0xff)
#define ARGB(a, r, g, b) ((jint) (((uint32_t) (a) << 24) | ((uint32_t) (r) << 16) | ((uint32_t) (g) << 8) | (uint32_t) (b)))

static int similar(jint c1, jint c2)
{
    int a1 = (int) A(c1), a2 = (int) A(c2), d[4], k;
    d[0] = a1 - a2;
    d[1] = ((int) R(c1) * a1 - (int) R(c2) * a2) / 255;
    d[2] = ((int) G(c1) * a1 - (int) G(c2) * a2) / 255;
    d[3] = ((int) B(c1) * a1 - (int) B(c2) * a2) / 255;
    for (k = 0; k < 4; k++)
        if (d[k] > FILL_TOLERANCE || d[k] < -FILL_TOLERANCE)
            return 0;
    return 1;
}

/* top drawn over bottom (source-over, non-premultiplied ARGB in and out). */
static jint over(jint top, jint bottom)
{
    uint32_t ta = A(top), ba = A(bottom), oa, r, g, b;
    oa = ta * 255 + ba * (255 - ta);                /* alpha * 255 */
    if (oa == 0)
        return 0;
    r = (R(top) * ta * 255 + R(bottom) * ba * (255 - ta) + oa / 2) / oa;
    g = (G(top) * ta * 255 + G(bottom) * ba * (255 - ta) + oa / 2) / oa;
    b = (B(top) * ta * 255 + B(bottom) * ba * (255 - ta) + oa / 2) / oa;
    return ARGB((oa + 127) / 255, r, g, b);
}

JNIEXPORT void JNICALL
Java_com_almero_app_skypen_jni_FloodColor_fillColor(JNIEnv *env, jobject thiz, jobject bitmap,
                                                    jint x, jint y, jint selColor, jint penColor)
{
    BitmapApi api;
    int w, h, head = 0, tail = 0, i, k;
    jint *px;
    int *queue;
    unsigned char *mark;                         /* 1 = filled, 2 = border already handled */
    (void) thiz;

    if (!bitmap_api(env, bitmap, &api))
        return;
    px = read_pixels(env, bitmap, &api, &w, &h);
    if (px == NULL)
        return;
    if (x < 0 || y < 0 || x >= w || y >= h || !similar(px[y * w + x], selColor)) {
        free(px);
        return;
    }
    queue = malloc(sizeof(int) * (size_t) w * h);
    mark = calloc((size_t) w * h, 1);
    if (queue == NULL || mark == NULL) {
        free(px); free(queue); free(mark);
        throw_new(env, "java/lang/OutOfMemoryError", "fill buffers");
        return;
    }

    /* Breadth-first over 4-neighbours; a pixel is marked when queued, so it is queued once. */
    mark[y * w + x] = 1;
    queue[tail++] = y * w + x;
    while (head < tail) {
        int p = queue[head++], px_x = p % w, px_y = p / w;
        int nb[4];
        int n = 0;
        if (px_x > 0) nb[n++] = p - 1;
        if (px_x < w - 1) nb[n++] = p + 1;
        if (px_y > 0) nb[n++] = p - w;
        if (px_y < h - 1) nb[n++] = p + w;
        for (k = 0; k < n; k++) {
            int q = nb[k];
            if (mark[q])
                continue;
            if (similar(px[q], selColor)) {
                mark[q] = 1;
                queue[tail++] = q;
            } else {
                /* Border pixel: keep it, but lay the pen colour under its transparent part. */
                mark[q] = 2;
                if (A(px[q]) < 255)
                    px[q] = over(px[q], penColor);
            }
        }
    }
    for (i = 0; i < tail; i++)
        px[queue[i]] = penColor;

    write_pixels(env, bitmap, &api, px, w, w, h);
    free(px); free(queue); free(mark);
}

JNIEXPORT void JNICALL
Java_com_almero_app_skypen_jni_FloodColor_oilEffect(JNIEnv *env, jobject thiz, jobject src, jobject dst)
{
    BitmapApi sapi, dapi;
    int sw, sh, dw, dh, w, h, x, y, dx, dy, l;
    jint *in, *out;
    (void) thiz;

    if (!bitmap_api(env, src, &sapi) || !bitmap_api(env, dst, &dapi))
        return;
    in = read_pixels(env, src, &sapi, &sw, &sh);
    if (in == NULL)
        return;
    dw = (*env)->CallIntMethod(env, dst, dapi.getWidth);
    dh = (*env)->CallIntMethod(env, dst, dapi.getHeight);
    if ((*env)->ExceptionCheck(env) || dw <= 0 || dh <= 0) {
        free(in);
        return;
    }
    w = sw < dw ? sw : dw;
    h = sh < dh ? sh : dh;
    out = malloc(sizeof(jint) * (size_t) w * h);
    if (out == NULL) {
        free(in);
        throw_new(env, "java/lang/OutOfMemoryError", "oil buffer");
        return;
    }

    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int count[OIL_LEVELS] = {0};
            int sr[OIL_LEVELS] = {0}, sg[OIL_LEVELS] = {0}, sb[OIL_LEVELS] = {0};
            int best = -1;
            for (dy = -OIL_RADIUS; dy <= OIL_RADIUS; dy++) {
                int yy = y + dy;
                if (yy < 0 || yy >= sh)
                    continue;
                for (dx = -OIL_RADIUS; dx <= OIL_RADIUS; dx++) {
                    int xx = x + dx, r, g, b, bin;
                    jint c;
                    if (xx < 0 || xx >= sw)
                        continue;
                    c = in[yy * sw + xx];
                    if (A(c) == 0)
                        continue;
                    r = R(c); g = G(c); b = B(c);
                    bin = (r + g + b) * OIL_LEVELS / (3 * 256);
                    count[bin]++;
                    sr[bin] += r; sg[bin] += g; sb[bin] += b;
                }
            }
            for (l = 0; l < OIL_LEVELS; l++)
                if (count[l] > 0 && (best < 0 || count[l] > count[best]))
                    best = l;
            out[y * w + x] = best < 0 ? 0
                : ARGB(255, sr[best] / count[best], sg[best] / count[best], sb[best] / count[best]);
        }
    }
    write_pixels(env, dst, &dapi, out, w, w, h);
    free(in);
    free(out);
}
