/*
 * libconcavehull: the app's own concave hull of circles behind ee.almemex.jni.JniConcaveHull.
 *
 *   concaveHull(List<Circle> circles, double threshold): ArrayList<Point>
 *       a closed outline (first point not repeated) around the circles (log ends, image pixels).
 *       threshold is the image scale in pixels per centimetre.
 *
 * The outline runs through points on the circles' rims. It starts as their convex hull, and then
 * every hull edge longer than MIN_EDGE_CM is dug in towards the nearest rim point behind it
 * (Park & Oh's concave hull) while edge length / depth > CONCAVITY, as long as the new edges
 * cross no other edge and cut off no rim point, hull point or circle centre. So gaps between
 * logs are followed where they are wide compared to the scale, and small gaps are bridged.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define RIM_POINTS 16
#define CONCAVITY 2.0
#define MIN_EDGE_CM 30.0

typedef struct { double x, y; } pt;

static double cross3(pt a, pt b, pt c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
}

static double dist(pt a, pt b) {
    return hypot(a.x - b.x, a.y - b.y);
}

static double seg_dist(pt p, pt a, pt b) {
    double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
    double t = l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    return hypot(a.x + t * dx - p.x, a.y + t * dy - p.y);
}

static int proper_cross(pt a, pt b, pt c, pt d) {
    double d1 = cross3(c, d, a), d2 = cross3(c, d, b);
    double d3 = cross3(a, b, c), d4 = cross3(a, b, d);
    return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
}

static int cmp_pt(const void *a, const void *b) {
    const pt *p = a, *q = b;
    if (p->x != q->x) return p->x < q->x ? -1 : 1;
    return p->y < q->y ? -1 : p->y > q->y;
}

/* Andrew's monotone chain; writes indices into the sorted array, counter-clockwise in a y-up
   frame. Returns the hull size. */
static int convex_hull(const pt *p, int n, int *h) {
    int k = 0;
    for (int i = 0; i < n; i++) {
        while (k >= 2 && cross3(p[h[k - 2]], p[h[k - 1]], p[i]) <= 0) k--;
        h[k++] = i;
    }
    for (int i = n - 2, lo = k + 1; i >= 0; i--) {
        while (k >= lo && cross3(p[h[k - 2]], p[h[k - 1]], p[i]) <= 0) k--;
        h[k++] = i;
    }
    return k > 1 ? k - 1 : k;
}

/* Strictly inside triangle abc (either orientation). */
static int in_triangle(pt p, pt a, pt b, pt c) {
    double d1 = cross3(a, b, p), d2 = cross3(b, c, p), d3 = cross3(c, a, p);
    return (d1 > 0 && d2 > 0 && d3 > 0) || (d1 < 0 && d2 < 0 && d3 < 0);
}

/* Inside or on the border of triangle abc. */
static int on_or_in_triangle(pt p, pt a, pt b, pt c) {
    double d1 = cross3(a, b, p), d2 = cross3(b, c, p), d3 = cross3(c, a, p);
    return (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
}

JNIEXPORT jobject JNICALL Java_ee_almemex_jni_JniConcaveHull_concaveHull(
        JNIEnv *env, jobject self, jobject circles, jdouble threshold) {
    (void) self;
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    int nc = (*env)->CallIntMethod(env, circles, size);

    int n = 0;
    pt *p = malloc(sizeof(pt) * (nc * RIM_POINTS + 1));
    pt *centres = malloc(sizeof(pt) * (nc + 1));
    for (int i = 0; i < nc; i++) {
        jobject c = (*env)->CallObjectMethod(env, circles, get, i);
        jclass cc = (*env)->GetObjectClass(env, c);
        double x = (*env)->GetIntField(env, c, (*env)->GetFieldID(env, cc, "x", "I"));
        double y = (*env)->GetIntField(env, c, (*env)->GetFieldID(env, cc, "y", "I"));
        double r = (*env)->GetDoubleField(env, c, (*env)->GetFieldID(env, cc, "r", "D"));
        centres[i] = (pt) { x, y };
        for (int k = 0; k < RIM_POINTS; k++) {
            double a = 2 * M_PI * k / RIM_POINTS;
            p[n++] = (pt) { x + r * cos(a), y + r * sin(a) };
        }
        (*env)->DeleteLocalRef(env, cc);
        (*env)->DeleteLocalRef(env, c);
    }
    qsort(p, n, sizeof(pt), cmp_pt);
    int u = 0;
    for (int i = 0; i < n; i++)
        if (u == 0 || p[i].x != p[u - 1].x || p[i].y != p[u - 1].y) p[u++] = p[i];
    n = u;

    int *hull = malloc(sizeof(int) * (n + 1) * 2);
    int hn = n >= 3 ? convex_hull(p, n, hull) : 0;
    if (n < 3) for (int i = 0; i < n; i++) hull[hn++] = i;
    char *used = calloc(n > 0 ? n : 1, 1);
    for (int i = 0; i < hn; i++) used[hull[i]] = 1;

    double minEdge = MIN_EDGE_CM * threshold;
    int changed = hn >= 3;
    while (changed) {
        changed = 0;
        for (int e = 0; e < hn; e++) {
            pt a = p[hull[e]], b = p[hull[(e + 1) % hn]];
            double len = dist(a, b);
            if (len <= minEdge) continue;
            /* the nearest unused rim point to this edge, on the inner side, nearer to this edge
               than to the hull's neighbouring edges */
            int best = -1;
            double bestD = 0;
            for (int i = 0; i < n; i++) {
                if (used[i]) continue;
                double d = seg_dist(p[i], a, b);
                if (best >= 0 && d >= bestD) continue;
                pt prev = p[hull[(e + hn - 1) % hn]], next = p[hull[(e + 2) % hn]];
                if (seg_dist(p[i], prev, a) < d || seg_dist(p[i], b, next) < d) continue;
                best = i;
                bestD = d;
            }
            if (best < 0) continue;
            pt q = p[best];
            double depth = fmin(dist(q, a), dist(q, b));
            if (depth <= 0 || len / depth <= CONCAVITY) continue;
            int ok = 1;
            for (int f = 0; f < hn && ok; f++) {
                if (f == e) continue;
                pt c = p[hull[f]], d = p[hull[(f + 1) % hn]];
                if (proper_cross(a, q, c, d) || proper_cross(q, b, c, d)) ok = 0;
            }
            for (int i = 0; i < n && ok; i++)
                if (!used[i] && i != best && in_triangle(p[i], a, q, b)) ok = 0;
            for (int i = 0; i < nc && ok; i++)
                if (on_or_in_triangle(centres[i], a, q, b)) ok = 0;
            for (int f = 0; f < hn && ok; f++)
                if (in_triangle(p[hull[f]], a, q, b)) ok = 0;
            if (!ok) continue;
            memmove(hull + e + 2, hull + e + 1, sizeof(int) * (hn - e - 1));
            hull[e + 1] = best;
            hn++;
            used[best] = 1;
            changed = 1;
        }
    }

    jclass arrCls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor = (*env)->GetMethodID(env, arrCls, "<init>", "(I)V");
    jmethodID add = (*env)->GetMethodID(env, arrCls, "add", "(Ljava/lang/Object;)Z");
    jclass pointCls = (*env)->FindClass(env, "org/opencv/core/Point");
    jmethodID pctor = (*env)->GetMethodID(env, pointCls, "<init>", "(DD)V");
    jobject list = (*env)->NewObject(env, arrCls, ctor, hn);
    for (int i = 0; i < hn; i++) {
        jobject o = (*env)->NewObject(env, pointCls, pctor, p[hull[i]].x, p[hull[i]].y);
        (*env)->CallBooleanMethod(env, list, add, o);
        (*env)->DeleteLocalRef(env, o);
    }
    free(p); free(centres); free(hull); free(used);
    return list;
}
