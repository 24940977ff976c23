/*
 * libcontourtools: the app's own contour geometry behind ee.almemex.jni.JniContourTools.
 *
 *   calcInnerCoef(List<Circle> circles, List<Point> path, boolean closed): double
 *       packing density: the part of the contour's area covered by the circles (each circle
 *       clipped to the contour), 0 for an empty or flat contour.
 *   getContourWithFilledPockets(List<Point> points): List<Point>
 *       the outline with its pockets filled: at every x the region from the topmost to the
 *       bottommost crossing of the contour, so a vertical line crosses the result only twice
 *       (pockets closed above and below by the contour become part of it).
 *   safeSimplifyPath(List<Point> path, double epsilon, boolean isClosed): List<Point>
 *       Douglas-Peucker simplification that keeps further points wherever the simplified path
 *       would cross itself.
 *
 * Points are org.opencv.core.Point (double x, y), circles ee.almemex.models.Circle (int x, y;
 * double r), all in image pixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef struct { double x, y; } pt;

/* ---------- Java lists <-> C arrays ---------- */

static int read_points(JNIEnv *env, jobject list, pt **out) {
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    jclass pointCls = (*env)->FindClass(env, "org/opencv/core/Point");
    jfieldID fx = (*env)->GetFieldID(env, pointCls, "x", "D");
    jfieldID fy = (*env)->GetFieldID(env, pointCls, "y", "D");
    int n = (*env)->CallIntMethod(env, list, size);
    pt *p = malloc(sizeof(pt) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, list, get, i);
        p[i].x = (*env)->GetDoubleField(env, o, fx);
        p[i].y = (*env)->GetDoubleField(env, o, fy);
        (*env)->DeleteLocalRef(env, o);
    }
    *out = p;
    return n;
}

static jobject write_points(JNIEnv *env, const pt *p, int n) {
    jclass arrCls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor = (*env)->GetMethodID(env, arrCls, "<init>", "(I)V");
    jmethodID add = (*env)->GetMethodID(env, arrCls, "add", "(Ljava/lang/Object;)Z");
    jclass pointCls = (*env)->FindClass(env, "org/opencv/core/Point");
    jmethodID pctor = (*env)->GetMethodID(env, pointCls, "<init>", "(DD)V");
    jobject list = (*env)->NewObject(env, arrCls, ctor, n);
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->NewObject(env, pointCls, pctor, p[i].x, p[i].y);
        (*env)->CallBooleanMethod(env, list, add, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return list;
}

/* ---------- basic geometry ---------- */

static double cross3(pt a, pt b, pt c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
}

static double signed_area(const pt *p, int n) {
    double s = 0.0;
    for (int i = 0; i < n; i++) {
        pt a = p[i], b = p[(i + 1) % n];
        s += a.x * b.y - b.x * a.y;
    }
    return s / 2.0;
}

/* Proper or touching intersection of segments ab and cd. */
static int segments_cross(pt a, pt b, pt c, pt d) {
    double d1 = cross3(c, d, a), d2 = cross3(c, d, b);
    double d3 = cross3(a, b, c), d4 = cross3(a, b, d);
    if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
        return 1;
#define ON_SEG(p, q, r) (fmin(p.x, q.x) <= r.x && r.x <= fmax(p.x, q.x) && fmin(p.y, q.y) <= r.y && r.y <= fmax(p.y, q.y))
    if (d1 == 0 && ON_SEG(c, d, a)) return 1;
    if (d2 == 0 && ON_SEG(c, d, b)) return 1;
    if (d3 == 0 && ON_SEG(a, b, c)) return 1;
    if (d4 == 0 && ON_SEG(a, b, d)) return 1;
#undef ON_SEG
    return 0;
}

/* ---------- calcInnerCoef: circle clipped to polygon ---------- */

/* Area of the part of the triangle (centre, a, b) inside the circle at the origin with radius r,
   signed like the triangle. */
static double tri_circle_area(pt a, pt b, double r) {
    double r2 = r * r;
    double da = a.x * a.x + a.y * a.y, db = b.x * b.x + b.y * b.y;
    double crs = a.x * b.y - a.y * b.x;
    double dot = a.x * b.x + a.y * b.y;
    if (da <= r2 && db <= r2)
        return crs / 2.0;
    /* points where segment a->b meets the circle: a + t (b - a) */
    double dx = b.x - a.x, dy = b.y - a.y;
    double A = dx * dx + dy * dy, B = 2 * (a.x * dx + a.y * dy), C = da - r2;
    double disc = B * B - 4 * A * C;
    double sector = r2 * atan2(crs, dot) / 2.0;
    if (A == 0 || disc <= 0)
        return sector;
    double sq = sqrt(disc);
    double t1 = (-B - sq) / (2 * A), t2 = (-B + sq) / (2 * A);
    if (t2 <= 0 || t1 >= 1)
        return sector;
    pt p1 = { a.x + dx * fmax(t1, 0), a.y + dy * fmax(t1, 0) };
    pt p2 = { a.x + dx * fmin(t2, 1), a.y + dy * fmin(t2, 1) };
    double s1 = r2 * atan2(a.x * p1.y - a.y * p1.x, a.x * p1.x + a.y * p1.y) / 2.0;
    double mid = (p1.x * p2.y - p1.y * p2.x) / 2.0;
    double s2 = r2 * atan2(p2.x * b.y - p2.y * b.x, p2.x * b.x + p2.y * b.y) / 2.0;
    return s1 + mid + s2;
}

static double circle_polygon_area(const pt *p, int n, double cx, double cy, double r) {
    double s = 0.0;
    for (int i = 0; i < n; i++) {
        pt a = { p[i].x - cx, p[i].y - cy };
        pt b = { p[(i + 1) % n].x - cx, p[(i + 1) % n].y - cy };
        s += tri_circle_area(a, b, r);
    }
    return fabs(s);
}

JNIEXPORT jdouble JNICALL Java_ee_almemex_jni_JniContourTools_calcInnerCoef(
        JNIEnv *env, jclass cls, jobject circles, jobject path, jboolean closed) {
    (void) cls;
    (void) closed; /* an area needs a closed outline: an open path is closed by its last edge */
    pt *poly;
    int n = read_points(env, path, &poly);
    double area = n >= 3 ? fabs(signed_area(poly, n)) : 0.0;
    if (area <= 0.0) {
        free(poly);
        return 0.0;
    }
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    int m = (*env)->CallIntMethod(env, circles, size);
    double covered = 0.0;
    for (int i = 0; i < m; i++) {
        jobject c = (*env)->CallObjectMethod(env, circles, get, i);
        jclass cc = (*env)->GetObjectClass(env, c);
        double x = (*env)->GetIntField(env, c, (*env)->GetFieldID(env, cc, "x", "I"));
        double y = (*env)->GetIntField(env, c, (*env)->GetFieldID(env, cc, "y", "I"));
        double r = (*env)->GetDoubleField(env, c, (*env)->GetFieldID(env, cc, "r", "D"));
        if (r > 0)
            covered += circle_polygon_area(poly, n, x, y, r);
        (*env)->DeleteLocalRef(env, cc);
        (*env)->DeleteLocalRef(env, c);
    }
    free(poly);
    return covered / area;
}

/* ---------- getContourWithFilledPockets: vertical envelope ---------- */

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

/* Topmost (want_max 0) or bottommost (1) y of the outline just left (side -1) or right (+1) of x. */
static int envelope_at(const pt *p, int n, double x, int side, int want_max, double *out) {
    int found = 0;
    double best = 0;
    for (int i = 0; i < n; i++) {
        pt a = p[i], b = p[(i + 1) % n];
        if (a.x == b.x) continue;
        if (a.x > b.x) { pt t = a; a = b; b = t; }
        int covers = side < 0 ? (a.x < x && x <= b.x) : (a.x <= x && x < b.x);
        if (!covers) continue;
        double y = a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x);
        if (!found || (want_max ? y > best : y < best)) best = y;
        found = 1;
    }
    *out = best;
    return found;
}

static void push(pt *buf, int *k, double x, double y) {
    if (*k > 0 && buf[*k - 1].x == x && buf[*k - 1].y == y) return;
    buf[(*k)++] = (pt) { x, y };
}

/* Drops points lying on the straight line between their neighbours (closed outline). */
static int drop_collinear(pt *p, int n) {
    int changed = 1;
    while (changed && n > 3) {
        changed = 0;
        for (int i = 0; i < n && n > 3; i++) {
            pt a = p[(i + n - 1) % n], b = p[i], c = p[(i + 1) % n];
            if (fabs(cross3(a, b, c)) < 1e-9 || (a.x == b.x && a.y == b.y)) {
                memmove(p + i, p + i + 1, sizeof(pt) * (n - i - 1));
                n--;
                changed = 1;
            }
        }
    }
    return n;
}

JNIEXPORT jobject JNICALL Java_ee_almemex_jni_JniContourTools_getContourWithFilledPockets(
        JNIEnv *env, jclass cls, jobject points) {
    (void) cls;
    pt *p;
    int n = read_points(env, points, &p);
    if (n < 3) {
        jobject same = write_points(env, p, n);
        free(p);
        return same;
    }
    /* the envelope bends only at vertices and where two edges cross */
    int cap = n + n * (n - 1) / 2;
    double *xs = malloc(sizeof(double) * cap);
    int nx = 0;
    for (int i = 0; i < n; i++) xs[nx++] = p[i].x;
    for (int i = 0; i < n; i++) {
        pt a = p[i], b = p[(i + 1) % n];
        for (int j = i + 1; j < n; j++) {
            pt c = p[j], d = p[(j + 1) % n];
            double den = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);
            if (den == 0) continue;
            double t = ((c.x - a.x) * (d.y - c.y) - (c.y - a.y) * (d.x - c.x)) / den;
            double u = ((c.x - a.x) * (b.y - a.y) - (c.y - a.y) * (b.x - a.x)) / den;
            if (t > 0 && t < 1 && u > 0 && u < 1) xs[nx++] = a.x + t * (b.x - a.x);
        }
    }
    qsort(xs, nx, sizeof(double), cmp_double);
    int m = 0;
    for (int i = 0; i < nx; i++)
        if (m == 0 || xs[i] != xs[m - 1]) xs[m++] = xs[i];

    pt *top = malloc(sizeof(pt) * 2 * m), *bottom = malloc(sizeof(pt) * 2 * m);
    int nt = 0, nb = 0;
    for (int i = 0; i < m; i++) {
        double yl, yr;
        if (envelope_at(p, n, xs[i], -1, 0, &yl)) push(top, &nt, xs[i], yl);
        if (envelope_at(p, n, xs[i], +1, 0, &yr)) push(top, &nt, xs[i], yr);
        if (envelope_at(p, n, xs[i], -1, 1, &yl)) push(bottom, &nb, xs[i], yl);
        if (envelope_at(p, n, xs[i], +1, 1, &yr)) push(bottom, &nb, xs[i], yr);
    }
    pt *out = malloc(sizeof(pt) * (nt + nb));
    int k = 0;
    for (int i = 0; i < nt; i++) push(out, &k, top[i].x, top[i].y);
    for (int i = nb - 1; i >= 0; i--) push(out, &k, bottom[i].x, bottom[i].y);
    if (k > 1 && out[0].x == out[k - 1].x && out[0].y == out[k - 1].y) k--;
    k = drop_collinear(out, k);
    jobject result = write_points(env, out, k);
    free(p); free(xs); free(top); free(bottom); free(out);
    return result;
}

/* ---------- safeSimplifyPath ---------- */

static double seg_dist(pt p, pt a, pt b) {
    double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
    double t = l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
    return sqrt(ex * ex + ey * ey);
}

/* Index of the point between i and j (exclusive, open path indices) farthest from segment i-j. */
static int farthest(const pt *p, int i, int j, double *dist) {
    int best = -1;
    double bd = -1;
    for (int k = i + 1; k < j; k++) {
        double d = seg_dist(p[k], p[i], p[j]);
        if (d > bd) { bd = d; best = k; }
    }
    *dist = bd;
    return best;
}

static void douglas_peucker(const pt *p, int i, int j, double eps, char *keep) {
    if (j - i < 2) return;
    double d;
    int k = farthest(p, i, j, &d);
    if (d > eps) {
        keep[k] = 1;
        douglas_peucker(p, i, k, eps, keep);
        douglas_peucker(p, k, j, eps, keep);
    }
}

JNIEXPORT jobject JNICALL Java_ee_almemex_jni_JniContourTools_safeSimplifyPath(
        JNIEnv *env, jclass cls, jobject path, jdouble epsilon, jboolean isClosed) {
    (void) cls;
    pt *in;
    int n0 = read_points(env, path, &in);
    if (n0 < 3) {
        jobject same = write_points(env, in, n0);
        free(in);
        return same;
    }
    /* a closed outline is walked as an open path that returns to its first point */
    int n = isClosed ? n0 + 1 : n0;
    pt *p = malloc(sizeof(pt) * n);
    memcpy(p, in, sizeof(pt) * n0);
    if (isClosed) p[n0] = in[0];
    char *keep = calloc(n, 1);
    keep[0] = keep[n - 1] = 1;
    if (isClosed) {
        /* anchor the far side of the loop so that it is never reduced to a single point */
        double bd = -1;
        int far = 1;
        for (int k = 1; k < n0; k++) {
            double dx = p[k].x - p[0].x, dy = p[k].y - p[0].y, d = dx * dx + dy * dy;
            if (d > bd) { bd = d; far = k; }
        }
        keep[far] = 1;
        douglas_peucker(p, 0, far, epsilon, keep);
        douglas_peucker(p, far, n - 1, epsilon, keep);
    } else {
        douglas_peucker(p, 0, n - 1, epsilon, keep);
    }

    int *idx = malloc(sizeof(int) * n);
    for (;;) {
        int m = 0;
        for (int k = 0; k < n; k++) if (keep[k]) idx[m++] = k;
        int segs = m - 1, added = 0;
        for (int s = 0; s < segs; s++) {
            for (int t = s + 1; t < segs; t++) {
                /* neighbouring segments share a point; so do the first and last of a loop */
                if (t == s + 1 || (isClosed && s == 0 && t == segs - 1)) continue;
                if (!segments_cross(p[idx[s]], p[idx[s + 1]], p[idx[t]], p[idx[t + 1]])) continue;
                double d;
                int k1 = farthest(p, idx[s], idx[s + 1], &d);
                int k2 = farthest(p, idx[t], idx[t + 1], &d);
                if (k1 >= 0 && !keep[k1]) { keep[k1] = 1; added = 1; }
                if (k2 >= 0 && !keep[k2]) { keep[k2] = 1; added = 1; }
            }
        }
        if (!added) break;
    }
    int m = 0;
    for (int k = 0; k < n0; k++) if (keep[k]) in[m++] = p[k];
    jobject result = write_points(env, in, m);
    free(in); free(p); free(keep); free(idx);
    return result;
}
