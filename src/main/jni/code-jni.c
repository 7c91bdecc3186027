/*
 * code-jni: the native side of cn.en.personal.ypt.TinyCreator.jni.{Z, A, X}.
 *
 * Z writes a project file's records through the DataOutputStream handed to it (j: an int,
 * v: a string), A reads them back in the same order from a DataInputStream (i, u), and X gives
 * two different 64-bit checksums over an int array and a seed. The Java objects hold no fields:
 * the stream of each live Z or A is kept here, keyed by the object, until its z() is called.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct Session {
    jweak owner;
    jobject stream;
    struct Session *next;
} Session;

static Session *sessions = NULL;

static Session *find(JNIEnv *env, jobject self) {
    for (Session *s = sessions; s != NULL; s = s->next) {
        if ((*env)->IsSameObject(env, s->owner, self)) return s;
    }
    return NULL;
}

static jint attach(JNIEnv *env, jobject self, jobject context, jobject token) {
    if (context == NULL) return 0;
    Session *s = malloc(sizeof(Session));
    if (s == NULL) return 0;
    s->owner = (*env)->NewWeakGlobalRef(env, self);
    s->stream = token == NULL ? NULL : (*env)->NewGlobalRef(env, token);
    s->next = sessions;
    sessions = s;
    return 1;
}

static void detach(JNIEnv *env, jobject self) {
    for (Session **p = &sessions; *p != NULL; p = &(*p)->next) {
        Session *s = *p;
        if ((*env)->IsSameObject(env, s->owner, self)) {
            *p = s->next;
            if (s->stream != NULL) (*env)->DeleteGlobalRef(env, s->stream);
            (*env)->DeleteWeakGlobalRef(env, s->owner);
            free(s);
            return;
        }
    }
}

/* The stream of self, or NULL with an IOException pending. */
static jobject stream_of(JNIEnv *env, jobject self) {
    Session *s = find(env, self);
    if (s == NULL || s->stream == NULL) {
        jclass io = (*env)->FindClass(env, "java/io/IOException");
        if (io != NULL) (*env)->ThrowNew(env, io, "no stream attached");
        return NULL;
    }
    return s->stream;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetMethodID(env, cls, name, sig);
}

JNIEXPORT jint JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_Z_a(JNIEnv *env, jobject self,
        jobject context, jobject token, jint level) {
    (void) level;
    return attach(env, self, context, token);
}

JNIEXPORT void JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_Z_j(JNIEnv *env, jobject self, jint value) {
    jobject out = stream_of(env, self);
    if (out == NULL) return;
    jmethodID m = method(env, out, "writeInt", "(I)V");
    if (m != NULL) (*env)->CallVoidMethod(env, out, m, value);
}

JNIEXPORT void JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_Z_v(JNIEnv *env, jobject self, jstring value) {
    jobject out = stream_of(env, self);
    if (out == NULL) return;
    jmethodID m = method(env, out, "writeUTF", "(Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallVoidMethod(env, out, m, value);
}

JNIEXPORT void JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_Z_z(JNIEnv *env, jobject self) {
    detach(env, self);
}

JNIEXPORT jint JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_A_a(JNIEnv *env, jobject self,
        jobject context, jobject token) {
    return attach(env, self, context, token);
}

/* DataInputStream.readInt throws java.io.EOFException at the end of the stream; it stays pending. */
JNIEXPORT jint JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_A_i(JNIEnv *env, jobject self) {
    jobject in = stream_of(env, self);
    if (in == NULL) return 0;
    jmethodID m = method(env, in, "readInt", "()I");
    return m == NULL ? 0 : (*env)->CallIntMethod(env, in, m);
}

JNIEXPORT jstring JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_A_u(JNIEnv *env, jobject self) {
    jobject in = stream_of(env, self);
    if (in == NULL) return NULL;
    jmethodID m = method(env, in, "readUTF", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, in, m);
}

JNIEXPORT void JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_A_z(JNIEnv *env, jobject self) {
    detach(env, self);
}

/* g1: FNV-1a over the bytes of the first count ints, then of the seed. */
JNIEXPORT jlong JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_X_g1(JNIEnv *env, jclass cls,
        jintArray copy, jint count, jint seed) {
    (void) cls;
    jsize len = (*env)->GetArrayLength(env, copy);
    if (count > len) count = len;
    jint *v = (*env)->GetIntArrayElements(env, copy, NULL);
    uint64_t h = 1469598103934665603ULL;
    for (jint k = 0; k <= count; k++) {
        uint32_t x = (uint32_t) (k < count ? v[k] : seed);
        for (int b = 0; b < 4; b++) {
            h ^= (x >> (8 * b)) & 0xFF;
            h *= 1099511628211ULL;
        }
    }
    (*env)->ReleaseIntArrayElements(env, copy, v, JNI_ABORT);
    return (jlong) h;
}

/* g2: a multiply-xorshift mix started from the seed, folding in each of the first count ints. */
JNIEXPORT jlong JNICALL Java_cn_en_personal_ypt_TinyCreator_jni_X_g2(JNIEnv *env, jclass cls,
        jintArray copy, jint count, jint seed) {
    (void) cls;
    jsize len = (*env)->GetArrayLength(env, copy);
    if (count > len) count = len;
    jint *v = (*env)->GetIntArrayElements(env, copy, NULL);
    uint64_t h = 0x9E3779B97F4A7C15ULL ^ (uint64_t) (uint32_t) seed;
    for (jint k = 0; k < count; k++) {
        h += (uint64_t) (uint32_t) v[k] + 0x9E3779B97F4A7C15ULL;
        h = (h ^ (h >> 30)) * 0xBF58476D1CE4E5B9ULL;
        h = (h ^ (h >> 27)) * 0x94D049BB133111EBULL;
        h ^= h >> 31;
    }
    (*env)->ReleaseIntArrayElements(env, copy, v, JNI_ABORT);
    return (jlong) h;
}
