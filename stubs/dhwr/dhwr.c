/*
 * Stand-in for libdhwr, the handwriting recognition engine behind com.cylazo.dhwr.DHWR (a vendor
 * engine with dictionaries on the device, not served). It answers every native method DHWR
 * declares: it keeps the ink, setting and result objects the Java side creates (handles are
 * pointers), the engine parameters and the attribute last set, and recognises from the ink itself
 * with no dictionary: one block per stroke, whose candidates come from the stroke's shape (dot,
 * vertical, horizontal, slash, loop, cup, cap, C, reversed C, other), kept when the set languages
 * allow them (Korean jamo, English letters, digits, punctuation / the user char set), at most the
 * candidate size. Strokes below everything on the current line start a new line when a language
 * has DTYPE_MULTI_LINE. With a gesture language (127/128) a single straight stroke is a gesture:
 * right = space, left = backspace, down = return, up = shift.
 * Ink as seen by GetInkCount/GetInkPoint: the points in order, with (-1, -1) after each ended stroke.
 * Ink type 1 (erase): the points form an eraser path, and EndStroke removes the strokes it touched
 * (within the erase thickness).
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { ERR_SUCCESS = 0, ERR_NORESULT = 1, ERR_NULL_POINTER = 2, ERR_OUTOFMEMORY = 3,
       ERR_OUTOFRANGE = 4, ERR_EMPTY_INK = 5, ERR_INVALID_ARGUMENTS = 6 };
enum { DTYPE_UPPERCASE = 1 << 2, DTYPE_LOWERCASE = 1 << 3, DTYPE_MULTI_LINE = 1 << 5,
       DTYPE_NUMERIC = 1 << 20 };
enum { DLANG_LATIN_LAST = 58, DLANG_KOREAN = 101, DLANG_GESTURE = 127, DLANG_GESTURE_EDITING = 128,
       DLANG_NUMERIC = 131, DLANG_PUNC = 132, DLANG_SYMBOL = 133, DLANG_CALCULATOR = 137,
       DLANG_DIALDIGIT = 138, DLANG_DIALDIGIT_PW = 139 };
#define MAX_CANDIDATES 10
#define MAX_LANGS 32
#define MAX_PARAMS 64
#define COMPLETE_CHAR 1

#define H(p) ((jlong) (intptr_t) (p))
#define P(t, h) ((t *) (intptr_t) (h))

/* ---- objects ---- */
typedef struct { int x, y, sep; } Pt;
typedef struct {
    Pt *pts; int n, cap;
    int open;                 /* points added since the last stroke end */
    int type, thick;          /* 0 pen / 1 erase; eraser radius */
    Pt *er; int ner, cer;     /* eraser path of the current erase stroke */
} Ink;
typedef struct {
    int left, top, right, bottom, rate, mode, cand, continuity, nlang;
    int lang[MAX_LANGS], type[MAX_LANGS];
    jchar *userset; int nuser;
} Setting;
typedef struct { int complete, stroke, ncand; jchar cand[MAX_CANDIDATES]; } Block;
typedef struct { Block *b; int n, cap; } Line;
typedef struct { Line *l; int n, cap; } Result;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Setting active;        /* copy of the setting given to SetAttribute */
static jbyte params[MAX_PARAMS][8];
static jchar resource_path[256], library_path[256];

static int grow(void **arr, int *cap, int need, size_t size)
{
    void *p;
    int ncap;
    if (need <= *cap) return 1;
    ncap = *cap ? *cap * 2 : 16;
    while (ncap < need) ncap *= 2;
    p = realloc(*arr, (size_t) ncap * size);
    if (p == NULL) return 0;
    *arr = p; *cap = ncap;
    return 1;
}

static void copy_jchars(JNIEnv *env, jcharArray src, jchar *dst, int max)
{
    int n;
    memset(dst, 0, sizeof(jchar) * max);
    if (src == NULL) return;
    n = (*env)->GetArrayLength(env, src);
    if (n > max - 1) n = max - 1;
    (*env)->GetCharArrayRegion(env, src, 0, n, dst);
}

/* ---- engine ---- */
JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_CreateEngine(JNIEnv *env, jclass c)
{ (void) env; (void) c; return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_Close(JNIEnv *env, jclass c)
{
    (void) env; (void) c;
    pthread_mutex_lock(&lock);
    free(active.userset);
    memset(&active, 0, sizeof active);
    pthread_mutex_unlock(&lock);
    return ERR_SUCCESS;
}

/* No dictionaries are read: the paths are only kept. */
JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetExternalResourcePath(JNIEnv *env, jclass c, jcharArray path)
{ (void) c; copy_jchars(env, path, resource_path, 256); return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetExternalLibraryPath(JNIEnv *env, jclass c, jcharArray path)
{ (void) c; copy_jchars(env, path, library_path, 256); return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetRevision(JNIEnv *env, jclass c, jcharArray out)
{
    static const char rev[] = "4.12.0-standin";
    jchar buf[sizeof rev];
    int i, n;
    (void) c;
    if (out == NULL) return ERR_NULL_POINTER;
    n = (*env)->GetArrayLength(env, out);
    for (i = 0; i < (int) sizeof rev; i++) buf[i] = (jchar) rev[i];
    (*env)->SetCharArrayRegion(env, out, 0, n < (int) sizeof rev ? n : (int) sizeof rev, buf);
    return ERR_SUCCESS;
}

static const char *const packages[] = { "Korean", "English", "Numeric", "Punctuation", "Gesture" };

JNIEXPORT jstring JNICALL Java_com_cylazo_dhwr_DHWR_GetLanguagePackage(JNIEnv *env, jclass c, jint i)
{
    (void) c;
    if (i < 0 || i >= (int) (sizeof packages / sizeof packages[0])) return NULL;
    return (*env)->NewStringUTF(env, packages[i]);
}

JNIEXPORT jstring JNICALL Java_com_cylazo_dhwr_DHWR_AvailableLanguageList(JNIEnv *env, jclass c)
{ (void) c; return (*env)->NewStringUTF(env, "Korean,English,Numeric,Punctuation,Gesture"); }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetParam(JNIEnv *env, jclass c, jint key, jbyteArray v)
{
    (void) c;
    if (v == NULL) return ERR_NULL_POINTER;
    if (key < 0 || key >= MAX_PARAMS) return ERR_INVALID_ARGUMENTS;
    pthread_mutex_lock(&lock);
    (*env)->SetByteArrayRegion(env, v, 0, (*env)->GetArrayLength(env, v) < 8 ? (*env)->GetArrayLength(env, v) : 8, params[key]);
    pthread_mutex_unlock(&lock);
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetParam(JNIEnv *env, jclass c, jint key, jbyteArray v)
{
    jbyte buf[8] = {0};
    (void) c;
    if (v == NULL) return ERR_NULL_POINTER;
    if (key < 0 || key >= MAX_PARAMS) return ERR_INVALID_ARGUMENTS;
    (*env)->GetByteArrayRegion(env, v, 0, (*env)->GetArrayLength(env, v) < 8 ? (*env)->GetArrayLength(env, v) : 8, buf);
    pthread_mutex_lock(&lock);
    memcpy(params[key], buf, 8);
    pthread_mutex_unlock(&lock);
    return ERR_SUCCESS;
}

/* ---- setting ---- */
JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_CreateSettingObject(JNIEnv *env, jclass c)
{
    Setting *s = calloc(1, sizeof *s);
    (void) env; (void) c;
    if (s) { s->cand = MAX_CANDIDATES; s->rate = 40; }
    return H(s);
}

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_DestroySettingObject(JNIEnv *env, jclass c, jlong h)
{
    Setting *s = P(Setting, h);
    (void) env; (void) c;
    if (s) { free(s->userset); free(s); }
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetWritingArea(JNIEnv *env, jclass c, jlong h,
        jint l, jint t, jint r, jint b, jint rate)
{
    Setting *s = P(Setting, h);
    (void) env; (void) c;
    if (!s) return ERR_NULL_POINTER;
    if (r <= l || b <= t) return ERR_INVALID_ARGUMENTS;
    s->left = l; s->top = t; s->right = r; s->bottom = b; s->rate = rate > 0 ? rate : 40;
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetRecognitionMode(JNIEnv *env, jclass c, jlong h, jint mode)
{ Setting *s = P(Setting, h); (void) env; (void) c; if (!s) return ERR_NULL_POINTER; s->mode = mode; return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetCandidateSize(JNIEnv *env, jclass c, jlong h, jint n)
{
    Setting *s = P(Setting, h);
    (void) env; (void) c;
    if (!s) return ERR_NULL_POINTER;
    if (n < 1 || n > MAX_CANDIDATES) return ERR_OUTOFRANGE;
    s->cand = n;
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_AddLanguage(JNIEnv *env, jclass c, jlong h, jint lang, jint type)
{
    Setting *s = P(Setting, h);
    (void) env; (void) c;
    if (!s) return ERR_NULL_POINTER;
    if (s->nlang >= MAX_LANGS) return ERR_OUTOFRANGE;
    s->lang[s->nlang] = lang; s->type[s->nlang] = type; s->nlang++;
    return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_ClearLanguage(JNIEnv *env, jclass c, jlong h)
{ Setting *s = P(Setting, h); (void) env; (void) c; if (!s) return ERR_NULL_POINTER; s->nlang = 0; return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetLanguageSize(JNIEnv *env, jclass c, jlong h)
{ Setting *s = P(Setting, h); (void) env; (void) c; return s ? s->nlang : 0; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetContinuity(JNIEnv *env, jclass c, jlong h, jboolean on)
{ Setting *s = P(Setting, h); (void) env; (void) c; if (!s) return ERR_NULL_POINTER; s->continuity = on; return ERR_SUCCESS; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetUserCharSet(JNIEnv *env, jclass c, jlong h, jcharArray set)
{
    Setting *s = P(Setting, h);
    int n = set ? (*env)->GetArrayLength(env, set) : 0;
    jchar *copy = NULL;
    (void) c;
    if (!s) return ERR_NULL_POINTER;
    if (n > 0) {
        if ((copy = malloc(sizeof(jchar) * n)) == NULL) return ERR_OUTOFMEMORY;
        (*env)->GetCharArrayRegion(env, set, 0, n, copy);
    }
    free(s->userset);
    s->userset = copy; s->nuser = n;
    return ERR_SUCCESS;
}

/* The setting becomes the engine's attribute (copied, so the Java object may be collected). */
JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_SetAttribute(JNIEnv *env, jclass c, jlong h)
{
    Setting *s = P(Setting, h);
    jchar *copy = NULL;
    (void) env; (void) c;
    if (!s) return ERR_NULL_POINTER;
    if (s->nuser > 0) {
        if ((copy = malloc(sizeof(jchar) * s->nuser)) == NULL) return ERR_OUTOFMEMORY;
        memcpy(copy, s->userset, sizeof(jchar) * s->nuser);
    }
    pthread_mutex_lock(&lock);
    free(active.userset);
    active = *s;
    active.userset = copy;
    pthread_mutex_unlock(&lock);
    return ERR_SUCCESS;
}

/* ---- ink ---- */
JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_CreateInkObject(JNIEnv *env, jclass c)
{
    Ink *k = calloc(1, sizeof *k);
    (void) env; (void) c;
    if (k) k->thick = 10;
    return H(k);
}

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_DestroyInkObject(JNIEnv *env, jclass c, jlong h)
{
    Ink *k = P(Ink, h);
    (void) env; (void) c;
    if (k) { free(k->pts); free(k->er); free(k); }
}

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_InkClear(JNIEnv *env, jclass c, jlong h)
{ Ink *k = P(Ink, h); (void) env; (void) c; if (k) { k->n = 0; k->open = 0; k->ner = 0; } }

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_SetInkType(JNIEnv *env, jclass c, jlong h, jint type)
{ Ink *k = P(Ink, h); (void) env; (void) c; if (k) k->type = type; }

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_SetEraseThick(JNIEnv *env, jclass c, jlong h, jint thick)
{ Ink *k = P(Ink, h); (void) env; (void) c; if (k && thick > 0) k->thick = thick; }

static int push(Ink *k, int x, int y, int sep)
{
    if (!grow((void **) &k->pts, &k->cap, k->n + 1, sizeof(Pt))) return 0;
    k->pts[k->n].x = x; k->pts[k->n].y = y; k->pts[k->n].sep = sep; k->n++;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_cylazo_dhwr_DHWR_AddPoint(JNIEnv *env, jclass c, jlong h, jint x, jint y)
{
    Ink *k = P(Ink, h);
    (void) env; (void) c;
    if (!k) return JNI_FALSE;
    if (k->type == 1) {
        if (!grow((void **) &k->er, &k->cer, k->ner + 1, sizeof(Pt))) return JNI_FALSE;
        k->er[k->ner].x = x; k->er[k->ner].y = y; k->er[k->ner].sep = 0; k->ner++;
        return JNI_TRUE;
    }
    if (!push(k, x, y, 0)) return JNI_FALSE;
    k->open++;
    return JNI_TRUE;
}

/* Removes every stroke with a point within the erase thickness of the eraser path. */
static void erase(Ink *k)
{
    int i, j, start = 0, out = 0;
    long t2 = (long) k->thick * k->thick;
    for (i = 0; i < k->n; i++) {
        if (!k->pts[i].sep && i != k->n - 1) continue;
        /* stroke = pts[start..i] (i is its separator, or the last point of an open stroke) */
        int hit = 0, s;
        for (s = start; s <= i && !hit; s++) {
            if (k->pts[s].sep) continue;
            for (j = 0; j < k->ner && !hit; j++) {
                long dx = k->pts[s].x - k->er[j].x, dy = k->pts[s].y - k->er[j].y;
                hit = dx * dx + dy * dy <= t2;
            }
        }
        if (!hit) {
            memmove(k->pts + out, k->pts + start, sizeof(Pt) * (i - start + 1));
            out += i - start + 1;
        } else if (!k->pts[i].sep) {
            k->open = 0;
        }
        start = i + 1;
    }
    k->n = out;
    k->ner = 0;
}

JNIEXPORT jboolean JNICALL Java_com_cylazo_dhwr_DHWR_EndStroke(JNIEnv *env, jclass c, jlong h)
{
    Ink *k = P(Ink, h);
    (void) env; (void) c;
    if (!k) return JNI_FALSE;
    if (k->type == 1) { erase(k); return JNI_TRUE; }
    if (k->open == 0) return JNI_TRUE;
    if (!push(k, -1, -1, 1)) return JNI_FALSE;
    k->open = 0;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetInkCount(JNIEnv *env, jclass c, jlong h)
{ Ink *k = P(Ink, h); (void) env; (void) c; return k ? k->n : 0; }

JNIEXPORT jboolean JNICALL Java_com_cylazo_dhwr_DHWR_GetInkPoint(JNIEnv *env, jclass c, jlong h, jint i, jobject pt)
{
    Ink *k = P(Ink, h);
    jclass cls;
    (void) c;
    if (!k || !pt || i < 0 || i >= k->n) return JNI_FALSE;
    cls = (*env)->GetObjectClass(env, pt);
    (*env)->SetIntField(env, pt, (*env)->GetFieldID(env, cls, "x", "I"), k->pts[i].x);
    (*env)->SetIntField(env, pt, (*env)->GetFieldID(env, cls, "y", "I"), k->pts[i].y);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}

/* ---- strokes and lines ---- */
typedef struct { int start, len, line; int minx, miny, maxx, maxy; } Stroke;

/* Splits the ink into strokes (an unended last stroke counts) and numbers their lines. */
static int strokes_of(const Ink *k, const Setting *s, Stroke **out)
{
    Stroke *st = NULL;
    int n = 0, cap = 0, i, start = 0, multi = 0, line = 0, line_bottom = INT_MIN;
    for (i = 0; s && i < s->nlang; i++) multi |= (s->type[i] & DTYPE_MULTI_LINE) != 0;
    for (i = 0; i <= k->n; i++) {
        Stroke *t;
        int j;
        if (i < k->n && !k->pts[i].sep) continue;
        if (i > start) {
            if (!grow((void **) &st, &cap, n + 1, sizeof(Stroke))) { free(st); return -1; }
            t = &st[n++];
            t->start = start; t->len = i - start;
            t->minx = t->maxx = k->pts[start].x; t->miny = t->maxy = k->pts[start].y;
            for (j = start; j < i; j++) {
                const Pt *p = &k->pts[j];
                if (p->x < t->minx) t->minx = p->x;
                if (p->x > t->maxx) t->maxx = p->x;
                if (p->y < t->miny) t->miny = p->y;
                if (p->y > t->maxy) t->maxy = p->y;
            }
            if (multi && n > 1 && t->miny > line_bottom) { line++; line_bottom = INT_MIN; }
            t->line = line;
            if (t->maxy > line_bottom) line_bottom = t->maxy;
        }
        start = i + 1;
    }
    *out = st;
    return n;
}

JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_CopyInk(JNIEnv *env, jclass c, jlong h,
        jint first, jint last, jint line)
{
    Ink *k = P(Ink, h), *copy;
    Stroke *st = NULL;
    Setting s;
    int n, i, idx = 0, j, ok = 1, any = 0;
    (void) env; (void) c;
    if (!k || first < 0 || last < first) return 0;
    pthread_mutex_lock(&lock);
    s = active;
    n = strokes_of(k, &s, &st);
    pthread_mutex_unlock(&lock);
    if (n < 0 || (copy = calloc(1, sizeof *copy)) == NULL) { free(st); return 0; }
    copy->thick = k->thick;
    for (i = 0; i < n && ok; i++) {
        if (st[i].line != line) continue;
        if (idx >= first && idx <= last) {
            for (j = 0; j < st[i].len && ok; j++)
                ok = push(copy, k->pts[st[i].start + j].x, k->pts[st[i].start + j].y, 0);
            ok = ok && push(copy, -1, -1, 1);
            any = 1;
        }
        idx++;
    }
    free(st);
    if (!ok || !any) { free(copy->pts); free(copy); return 0; }
    return H(copy);
}

/* ---- recognition ---- */
enum { K_DIGIT, K_UPPER, K_LOWER, K_PUNC, K_HANGUL };
typedef struct { jchar ch; unsigned char kind; } Cand;
enum { S_DOT, S_VERT, S_HORIZ, S_SLASH, S_BACKSLASH, S_LOOP, S_CUP, S_CAP, S_C, S_REVC, S_OTHER, S_COUNT };
static const Cand shapes[S_COUNT][6] = {
    [S_DOT]       = {{'.', K_PUNC}, {',', K_PUNC}, {'\'', K_PUNC}},
    [S_VERT]      = {{'1', K_DIGIT}, {'l', K_LOWER}, {'I', K_UPPER}, {0x3163, K_HANGUL}, {'|', K_PUNC}, {'!', K_PUNC}},
    [S_HORIZ]     = {{'-', K_PUNC}, {0x3161, K_HANGUL}, {'_', K_PUNC}, {'~', K_PUNC}},
    [S_SLASH]     = {{'/', K_PUNC}, {'1', K_DIGIT}, {'l', K_LOWER}},
    [S_BACKSLASH] = {{'\\', K_PUNC}, {'l', K_LOWER}, {'`', K_PUNC}},
    [S_LOOP]      = {{'o', K_LOWER}, {'0', K_DIGIT}, {'O', K_UPPER}, {0x3147, K_HANGUL}},
    [S_CUP]       = {{'u', K_LOWER}, {'v', K_LOWER}, {'U', K_UPPER}, {'V', K_UPPER}, {0x3134, K_HANGUL}},
    [S_CAP]       = {{'n', K_LOWER}, {'^', K_PUNC}, {0x3145, K_HANGUL}, {'r', K_LOWER}},
    [S_C]         = {{'c', K_LOWER}, {'C', K_UPPER}, {'(', K_PUNC}, {'<', K_PUNC}, {0x3137, K_HANGUL}},
    [S_REVC]      = {{')', K_PUNC}, {'>', K_PUNC}, {'3', K_DIGIT}, {'D', K_UPPER}, {0x3131, K_HANGUL}},
    [S_OTHER]     = {{'s', K_LOWER}, {'2', K_DIGIT}, {'z', K_LOWER}, {'S', K_UPPER}, {'?', K_PUNC}, {0x3139, K_HANGUL}},
};

static double dist(const Pt *a, const Pt *b)
{
    double dx = a->x > b->x ? a->x - b->x : b->x - a->x, dy = a->y > b->y ? a->y - b->y : b->y - a->y;
    double r = dx * dx + dy * dy, g = dx > dy ? dx + dy / 2 : dy + dx / 2;   /* within 12% */
    int i;
    if (r == 0) return 0;
    for (i = 0; i < 4; i++) g = (g + r / g) / 2;    /* Newton: sqrt without libm */
    return g;
}

static int classify(const Ink *k, const Stroke *t, int dot)
{
    const Pt *p = k->pts + t->start, *a = p, *b = p + t->len - 1;
    int w = t->maxx - t->minx, h = t->maxy - t->miny, big = w > h ? w : h, i;
    double len = 0, chord = dist(a, b), gx, gy;
    for (i = 1; i < t->len; i++) len += dist(p + i - 1, p + i);
    if (big < dot) return S_DOT;
    if (len <= chord * 1.25) {
        if (h >= 2 * w) return S_VERT;
        if (w >= 2 * h) return S_HORIZ;
        return (long) (b->x - a->x) * (b->y - a->y) > 0 ? S_BACKSLASH : S_SLASH;
    }
    if (chord < 0.35 * big) return S_LOOP;
    /* where the opening faces: from the box centre to the midpoint of the two ends */
    gx = ((a->x + b->x) / 2.0 - (t->minx + t->maxx) / 2.0) / (w ? w : 1);
    gy = ((a->y + b->y) / 2.0 - (t->miny + t->maxy) / 2.0) / (h ? h : 1);
    if ((gx < 0 ? -gx : gx) < 0.15 && (gy < 0 ? -gy : gy) < 0.15) return S_OTHER;
    if ((gx < 0 ? -gx : gx) > (gy < 0 ? -gy : gy)) return gx > 0 ? S_C : S_REVC;
    return gy < 0 ? S_CUP : S_CAP;
}

static int allowed(const Setting *s, const Cand *cd)
{
    int i, any = 0;
    if (s->nlang == 0) return 1;
    if (cd->kind == K_PUNC && s->nuser > 0) {
        for (i = 0; i < s->nuser; i++) if (s->userset[i] == cd->ch) return 1;
        return 0;
    }
    for (i = 0; i < s->nlang; i++) {
        int l = s->lang[i], f = s->type[i];
        switch (cd->kind) {
        case K_DIGIT:
            any |= l == DLANG_NUMERIC || l == DLANG_CALCULATOR || l == DLANG_DIALDIGIT
                || l == DLANG_DIALDIGIT_PW || (f & DTYPE_NUMERIC); break;
        case K_UPPER:
            any |= l <= DLANG_LATIN_LAST && ((f & DTYPE_UPPERCASE) || !(f & DTYPE_LOWERCASE)); break;
        case K_LOWER:
            any |= l <= DLANG_LATIN_LAST && ((f & DTYPE_LOWERCASE) || !(f & DTYPE_UPPERCASE)); break;
        case K_PUNC:
            any |= l == DLANG_PUNC || l == DLANG_SYMBOL; break;
        case K_HANGUL:
            any |= l == DLANG_KOREAN; break;
        }
    }
    return any;
}

static Block *add_block(Result *r, int line)
{
    Line *ln;
    while (r->n <= line) {
        if (!grow((void **) &r->l, &r->cap, r->n + 1, sizeof(Line))) return NULL;
        memset(&r->l[r->n++], 0, sizeof(Line));
    }
    ln = &r->l[line];
    if (!grow((void **) &ln->b, &ln->cap, ln->n + 1, sizeof(Block))) return NULL;
    memset(&ln->b[ln->n], 0, sizeof(Block));
    return &ln->b[ln->n++];
}

static void clear_result(Result *r)
{
    int i;
    for (i = 0; i < r->n; i++) free(r->l[i].b);
    free(r->l);
    memset(r, 0, sizeof *r);
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_RecognizeWithContext(JNIEnv *env, jclass c, jlong ink, jlong res)
{
    Ink *k = P(Ink, ink);
    Result *r = P(Result, res);
    Stroke *st = NULL;
    Setting s;
    int n, i, j, gesture = 0, found = 0, dot, ret = ERR_SUCCESS;
    (void) env; (void) c;
    if (!k || !r) return ERR_NULL_POINTER;
    clear_result(r);
    pthread_mutex_lock(&lock);
    s = active;
    if (s.nuser > 0 && (s.userset = malloc(sizeof(jchar) * s.nuser)) != NULL)
        memcpy(s.userset, active.userset, sizeof(jchar) * s.nuser);
    else
        s.nuser = 0;
    pthread_mutex_unlock(&lock);

    n = strokes_of(k, &s, &st);
    for (i = 0; i < s.nlang; i++) gesture |= s.lang[i] == DLANG_GESTURE || s.lang[i] == DLANG_GESTURE_EDITING;
    /* expected character height: rate % of the writing area; a dot is under an eighth of it */
    dot = s.bottom > s.top ? (s.bottom - s.top) * s.rate / 100 / 8 : 6;
    if (dot < 4) dot = 4;

    if (n < 0) ret = ERR_OUTOFMEMORY;
    else if (n == 0) ret = ERR_EMPTY_INK;
    else if (gesture) {
        Block *b = add_block(r, 0);
        int code = 0;
        if (!b) ret = ERR_OUTOFMEMORY;
        else {
            b->complete = COMPLETE_CHAR; b->stroke = n;
            if (n == 1) {
                const Pt *a = k->pts + st[0].start, *e = a + st[0].len - 1;
                int shape = classify(k, &st[0], dot);
                if (shape == S_HORIZ) code = e->x > a->x ? 0x20 : 0x08;
                else if (shape == S_VERT) code = e->y > a->y ? 0x0D : 0x10;
            }
            if (code) { b->cand[0] = (jchar) code; b->ncand = 1; found = 1; }
        }
    } else {
        for (i = 0; i < n && ret == ERR_SUCCESS; i++) {
            const Cand *cd = shapes[classify(k, &st[i], dot)];
            Block *b = add_block(r, st[i].line);
            if (!b) { ret = ERR_OUTOFMEMORY; break; }
            b->complete = COMPLETE_CHAR; b->stroke = 1;
            for (j = 0; j < 6 && cd[j].ch && b->ncand < s.cand; j++)
                if (allowed(&s, &cd[j])) b->cand[b->ncand++] = cd[j].ch;
            found |= b->ncand > 0;
        }
    }
    if (ret == ERR_SUCCESS && !found) ret = ERR_NORESULT;
    free(st);
    free(s.userset);
    return ret;
}

/* ---- result ---- */
JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_CreateResultObject(JNIEnv *env, jclass c)
{ (void) env; (void) c; return H(calloc(1, sizeof(Result))); }

JNIEXPORT void JNICALL Java_com_cylazo_dhwr_DHWR_DestroyResultObject(JNIEnv *env, jclass c, jlong h)
{ Result *r = P(Result, h); (void) env; (void) c; if (r) { clear_result(r); free(r); } }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetLineSize(JNIEnv *env, jclass c, jlong h)
{ Result *r = P(Result, h); (void) env; (void) c; return r ? r->n : 0; }

JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_GetLine(JNIEnv *env, jclass c, jlong h, jint i)
{ Result *r = P(Result, h); (void) env; (void) c; return r && i >= 0 && i < r->n ? H(&r->l[i]) : 0; }

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetBlockSize(JNIEnv *env, jclass c, jlong h)
{ Line *l = P(Line, h); (void) env; (void) c; return l ? l->n : 0; }

JNIEXPORT jlong JNICALL Java_com_cylazo_dhwr_DHWR_GetBlock(JNIEnv *env, jclass c, jlong h, jint i)
{ Line *l = P(Line, h); (void) env; (void) c; return l && i >= 0 && i < l->n ? H(&l->b[i]) : 0; }

JNIEXPORT jboolean JNICALL Java_com_cylazo_dhwr_DHWR_GetBlockInfo(JNIEnv *env, jclass c, jlong h, jobject info)
{
    Block *b = P(Block, h);
    jclass cls;
    (void) c;
    if (!b || !info) return JNI_FALSE;
    cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "complete", "I"), b->complete);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "stroke", "I"), b->stroke);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cylazo_dhwr_DHWR_GetCandidateSize(JNIEnv *env, jclass c, jlong h)
{ Block *b = P(Block, h); (void) env; (void) c; return b ? b->ncand : 0; }

JNIEXPORT jstring JNICALL Java_com_cylazo_dhwr_DHWR_GetCandidate(JNIEnv *env, jclass c, jlong h, jint i)
{
    Block *b = P(Block, h);
    (void) c;
    if (!b || i < 0 || i >= b->ncand) return NULL;
    return (*env)->NewString(env, &b->cand[i], 1);
}
