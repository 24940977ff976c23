/*
 * Stand-in for liblogdetection, the app's log-end detector (a neural network run on the
 * tensorflowlite engine in the real app, which is not available here). This plain version finds
 * the log ends in the picture it is given as round blobs that stand out from their surroundings:
 * it thresholds the grey image (Otsu), labels the connected bright and dark regions and keeps
 * the round ones of a plausible size. The JNI contract is the one of ee.almemex.jni.JniLogDetection.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Head of an OpenCV 4 cv::Mat object (no virtual members), enough to read a 2-D 8-bit image. */
typedef struct {
    int flags;
    int dims;
    int rows;
    int cols;
    unsigned char *data;
    const unsigned char *datastart;
    const unsigned char *dataend;
    const unsigned char *datalimit;
    void *allocator;
    void *u;
    int *size_p;
    size_t *step_p;
    size_t step_buf[2];
} CvMatHead;

typedef struct {
    int x, y;
    double r;
} Blob;

static volatile int g_progress = 0;
static volatile int g_suspended = 0;
static volatile int g_cancel = 0;
static unsigned char *g_buffer = NULL;
static size_t g_buffer_size = 0;

/* Grey image of the Mat at the given sampling step; caller frees. */
static unsigned char *grey_image(const CvMatHead *m, int step, int *ow, int *oh) {
    int channels = ((m->flags & 0xFFF) >> 3) + 1;
    int depth = m->flags & 7;
    if (m->data == NULL || m->rows <= 0 || m->cols <= 0 || depth != 0) return NULL;
    size_t rowstep = m->dims <= 2 ? m->step_buf[0] : m->step_p[0];
    int w = m->cols / step, h = m->rows / step;
    if (w < 1 || h < 1) return NULL;
    unsigned char *g = malloc((size_t) w * h);
    if (g == NULL) return NULL;
    for (int y = 0; y < h; y++) {
        const unsigned char *row = m->data + (size_t) y * step * rowstep;
        for (int x = 0; x < w; x++) {
            const unsigned char *p = row + (size_t) x * step * channels;
            g[y * w + x] = channels >= 3 ? (unsigned char) ((p[0] + 2 * p[1] + p[2]) / 4) : p[0];
        }
    }
    *ow = w;
    *oh = h;
    return g;
}

static int otsu(const unsigned char *g, int n) {
    double hist[256] = {0};
    for (int i = 0; i < n; i++) hist[g[i]]++;
    double sum = 0;
    for (int i = 0; i < 256; i++) sum += i * hist[i];
    double sumB = 0, wB = 0, best = -1;
    int t = 128;
    for (int i = 0; i < 256; i++) {
        wB += hist[i];
        if (wB == 0) continue;
        double wF = n - wB;
        if (wF == 0) break;
        sumB += i * hist[i];
        double mB = sumB / wB, mF = (sum - sumB) / wF;
        double between = wB * wF * (mB - mF) * (mB - mF);
        if (between > best) {
            best = between;
            t = i;
        }
    }
    return t;
}

static void wait_while_suspended(void) {
    while (g_suspended && !g_cancel) usleep(10000);
}

/*
 * Labels the regions of pixels on the given side of the threshold and appends the round ones
 * (area close to that of the circle around their bounding box, aspect near 1). Returns the count,
 * or -1 when cancelled.
 */
static int find_blobs(const unsigned char *g, int w, int h, int thr, int bright, double minR, double maxR,
                      Blob **out, int *count, int *cap, int step, int progressFrom, int progressTo) {
    int n = w * h;
    unsigned char *seen = calloc(n, 1);
    int *stack = malloc(sizeof(int) * n);
    if (seen == NULL || stack == NULL) {
        free(seen);
        free(stack);
        return -2;
    }
    int found = 0;
    for (int start = 0; start < n; start++) {
        if (g_cancel) {
            free(seen);
            free(stack);
            return -1;
        }
        if ((start % w) == 0) {
            wait_while_suspended();
            g_progress = progressFrom + (int) ((long) (progressTo - progressFrom) * start / n);
        }
        int on = bright ? g[start] > thr : g[start] <= thr;
        if (seen[start] || !on) continue;
        int sp = 0, area = 0, minx = w, maxx = 0, miny = h, maxy = 0, touchesEdge = 0;
        double sx = 0, sy = 0;
        stack[sp++] = start;
        seen[start] = 1;
        while (sp > 0) {
            int p = stack[--sp];
            int x = p % w, y = p / w;
            area++;
            sx += x;
            sy += y;
            if (x < minx) minx = x;
            if (x > maxx) maxx = x;
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesEdge = 1;
            int nb[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                int q = nb[k];
                if (q < 0 || seen[q]) continue;
                int qon = bright ? g[q] > thr : g[q] <= thr;
                if (!qon) continue;
                seen[q] = 1;
                stack[sp++] = q;
            }
        }
        if (touchesEdge) continue;
        double bw = maxx - minx + 1, bh = maxy - miny + 1;
        double aspect = bw / bh;
        double rBox = (bw + bh) / 4.0;
        double fill = area / (M_PI * rBox * rBox);
        double r = rBox; /* the outline's radius: labels and cracks on a log end leave holes in its area */
        if (aspect < 0.75 || aspect > 1.33 || fill < 0.7 || fill > 1.2) continue;
        if (r < minR || r > maxR) continue;
        if (*count == *cap) {
            *cap = *cap * 2 + 16;
            *out = realloc(*out, sizeof(Blob) * *cap);
        }
        (*out)[*count].x = (int) lround((sx / area + 0.5) * step);
        (*out)[*count].y = (int) lround((sy / area + 0.5) * step);
        (*out)[*count].r = r * step;
        (*count)++;
        found++;
    }
    free(seen);
    free(stack);
    return found;
}

static int sampling_step(const CvMatHead *m) {
    int longest = m->cols > m->rows ? m->cols : m->rows;
    int step = longest / 800;
    return step < 1 ? 1 : step;
}

static jobject new_circle(JNIEnv *env, int x, int y, double r) {
    jclass cls = (*env)->FindClass(env, "ee/almemex/models/Circle");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IID)V");
    return (*env)->NewObject(env, cls, ctor, x, y, r);
}

static void add_to_list(JNIEnv *env, jobject list, jobject item) {
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, add, item);
    (*env)->DeleteLocalRef(env, item);
}

JNIEXPORT jint JNICALL Java_ee_almemex_jni_JniLogDetection_detectLogs(JNIEnv *env, jobject self, jint bufferIndex,
                                                                      jlong matAddr, jobject outCircles) {
    (void) self;
    (void) bufferIndex;
    g_cancel = 0;
    g_progress = 0;
    const CvMatHead *m = (const CvMatHead *) (intptr_t) matAddr;
    if (m == NULL) return -1;
    int step = sampling_step(m), w, h;
    unsigned char *g = grey_image(m, step, &w, &h);
    if (g == NULL) return -2;
    int thr = otsu(g, w * h);
    double shortest = w < h ? w : h;
    double minR = 2.0, maxR = shortest / 4.0;
    Blob *bright = NULL, *dark = NULL;
    int nBright = 0, capBright = 0, nDark = 0, capDark = 0;
    int rc = find_blobs(g, w, h, thr, 1, minR, maxR, &bright, &nBright, &capBright, step, 0, 50);
    if (rc >= 0) rc = find_blobs(g, w, h, thr, 0, minR, maxR, &dark, &nDark, &capDark, step, 50, 100);
    free(g);
    if (rc < 0) {
        free(bright);
        free(dark);
        return rc;
    }
    /* The log ends are the side whose round regions cover more of the picture (a count would let the
     * many small dark modules of QR labels outweigh the log ends they are stuck on). */
    double areaBright = 0, areaDark = 0;
    for (int i = 0; i < nBright; i++) areaBright += bright[i].r * bright[i].r;
    for (int i = 0; i < nDark; i++) areaDark += dark[i].r * dark[i].r;
    Blob *use = areaBright >= areaDark ? bright : dark;
    int n = areaBright >= areaDark ? nBright : nDark;
    for (int i = 0; i < n; i++) {
        /* A region inside a bigger log end (a hole in a label on it) is not a log end of its own. */
        int nested = 0;
        for (int j = 0; j < n && !nested; j++) {
            nested = use[j].r > use[i].r && hypot(use[i].x - use[j].x, use[i].y - use[j].y) < use[j].r;
        }
        if (!nested) add_to_list(env, outCircles, new_circle(env, use[i].x, use[i].y, use[i].r));
    }
    free(bright);
    free(dark);
    g_progress = 100;
    return 0;
}

JNIEXPORT void JNICALL Java_ee_almemex_jni_JniLogDetection_setInitialSuspended(JNIEnv *env, jobject self,
                                                                               jboolean suspended) {
    (void) env;
    (void) self;
    g_suspended = suspended;
}

JNIEXPORT jint JNICALL Java_ee_almemex_jni_JniLogDetection_getDetectProgress(JNIEnv *env, jobject self,
                                                                            jboolean isNarrow) {
    (void) env;
    (void) self;
    (void) isNarrow;
    return g_progress;
}

JNIEXPORT jint JNICALL Java_ee_almemex_jni_JniLogDetection_getProgressAndSetSuspended(JNIEnv *env, jobject self,
                                                                                     jboolean isNarrow,
                                                                                     jboolean suspended) {
    (void) env;
    (void) self;
    (void) isNarrow;
    g_suspended = suspended;
    return g_progress;
}

JNIEXPORT jboolean JNICALL Java_ee_almemex_jni_JniLogDetection_setImageBuffer(JNIEnv *env, jobject self,
                                                                             jint bufferIndex, jint width, jint height) {
    (void) env;
    (void) self;
    (void) bufferIndex;
    if (width <= 0 || height <= 0) return JNI_FALSE;
    size_t size = (size_t) width * (size_t) height;
    if (size > g_buffer_size) {
        unsigned char *b = realloc(g_buffer, size);
        if (b == NULL) return JNI_FALSE;
        g_buffer = b;
        g_buffer_size = size;
    }
    return JNI_TRUE;
}

/* Distance from (cx, cy) along the direction (dx, dy) until the grey value leaves the seed's side. */
static double ray_length(const CvMatHead *m, int cx, int cy, double dx, double dy, int seedBright, int thr,
                         double limit) {
    int channels = ((m->flags & 0xFFF) >> 3) + 1;
    size_t rowstep = m->dims <= 2 ? m->step_buf[0] : m->step_p[0];
    double d = 0;
    for (; d < limit; d += 1.0) {
        int x = (int) lround(cx + dx * d), y = (int) lround(cy + dy * d);
        if (x < 0 || y < 0 || x >= m->cols || y >= m->rows) break;
        const unsigned char *p = m->data + (size_t) y * rowstep + (size_t) x * channels;
        int v = channels >= 3 ? (p[0] + 2 * p[1] + p[2]) / 4 : p[0];
        if ((v > thr) != seedBright) break;
    }
    return d;
}

/* The largest circle around (x, y) inside its region: centre moved to the middle of opposite rays. */
static Blob incircle(const CvMatHead *m, int x, int y, int thr, double limit) {
    int channels = ((m->flags & 0xFFF) >> 3) + 1;
    size_t rowstep = m->dims <= 2 ? m->step_buf[0] : m->step_p[0];
    const unsigned char *p = m->data + (size_t) y * rowstep + (size_t) x * channels;
    int seed = channels >= 3 ? (p[0] + 2 * p[1] + p[2]) / 4 : p[0];
    int seedBright = seed > thr;
    Blob b = {x, y, 0};
    for (int pass = 0; pass < 2; pass++) {
        double shiftX = 0, shiftY = 0, minR = limit;
        for (int k = 0; k < 8; k++) {
            double a = M_PI * k / 8;
            double dx = cos(a), dy = sin(a);
            double f = ray_length(m, b.x, b.y, dx, dy, seedBright, thr, limit);
            double r = ray_length(m, b.x, b.y, -dx, -dy, seedBright, thr, limit);
            shiftX += (f - r) / 2 * dx / 8;
            shiftY += (f - r) / 2 * dy / 8;
            double half = (f + r) / 2;
            if (half < minR) minR = half;
        }
        b.x = (int) lround(b.x + shiftX);
        b.y = (int) lround(b.y + shiftY);
        b.r = minR;
    }
    return b;
}

static int mat_threshold(const CvMatHead *m) {
    int step = sampling_step(m), w, h;
    unsigned char *g = grey_image(m, step, &w, &h);
    if (g == NULL) return 128;
    int thr = otsu(g, w * h);
    free(g);
    return thr;
}

JNIEXPORT jobject JNICALL Java_ee_almemex_jni_JniLogDetection_postRefineIncircle(JNIEnv *env, jobject self,
                                                                                jlong matAddr, jobject circles) {
    (void) self;
    const CvMatHead *m = (const CvMatHead *) (intptr_t) matAddr;
    jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject result = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
    jclass iface = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, iface, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, iface, "get", "(I)Ljava/lang/Object;");
    jclass circleCls = (*env)->FindClass(env, "ee/almemex/models/Circle");
    jfieldID fx = (*env)->GetFieldID(env, circleCls, "x", "I");
    jfieldID fy = (*env)->GetFieldID(env, circleCls, "y", "I");
    jfieldID fr = (*env)->GetFieldID(env, circleCls, "r", "D");
    int thr = mat_threshold(m);
    int n = (*env)->CallIntMethod(env, circles, size);
    for (int i = 0; i < n; i++) {
        jobject c = (*env)->CallObjectMethod(env, circles, get, i);
        int x = (*env)->GetIntField(env, c, fx), y = (*env)->GetIntField(env, c, fy);
        double r = (*env)->GetDoubleField(env, c, fr);
        (*env)->DeleteLocalRef(env, c);
        if (x < 0 || y < 0 || x >= m->cols || y >= m->rows) continue;
        Blob b = incircle(m, x, y, thr, r * 1.5 + 2);
        if (b.r < 1) b = (Blob) {x, y, r};
        add_to_list(env, result, new_circle(env, b.x, b.y, b.r));
    }
    return result;
}

JNIEXPORT jobject JNICALL Java_ee_almemex_jni_JniLogDetection_detectLogAt(JNIEnv *env, jobject self, jlong matAddr,
                                                                         jint x, jint y, jdouble minDiameter,
                                                                         jdouble maxDiameter, jdouble startDepth) {
    (void) self;
    const CvMatHead *m = (const CvMatHead *) (intptr_t) matAddr;
    int shortest = m->cols < m->rows ? m->cols : m->rows;
    double limit = maxDiameter > 0 ? maxDiameter * 1.5 : shortest / 4.0;
    double fallback = startDepth > 0 ? startDepth / 2 : (minDiameter > 0 ? minDiameter / 2 : shortest / 40.0);
    if (x < 0 || y < 0 || x >= m->cols || y >= m->rows) return new_circle(env, x, y, fallback);
    Blob b = incircle(m, x, y, mat_threshold(m), limit);
    if (b.r < 2) b = (Blob) {x, y, fallback};
    return new_circle(env, b.x, b.y, b.r);
}

JNIEXPORT void JNICALL Java_ee_almemex_jni_JniLogDetection_cancelDetect(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    g_cancel = 1;
}

JNIEXPORT void JNICALL Java_ee_almemex_jni_JniLogDetection_clean(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    free(g_buffer);
    g_buffer = NULL;
    g_buffer_size = 0;
    g_progress = 0;
    g_suspended = 0;
}
