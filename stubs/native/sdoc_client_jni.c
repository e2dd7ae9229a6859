/*
 * Stand-in for the maker's native library sdoc_client_jni, which cannot be had. Every JNI entry
 * point that the app calls is handed on, with the same arguments, to the static method of the same
 * name and descriptor on org.veltetia.nativestub.SdocClient (SdocClient.kt, beside this file),
 * which does the work with the JDK's and BouncyCastle's cryptography. FindClass inside a native
 * method resolves through the loader of the class that declared it (in tests, Robolectric's
 * sandbox loader), so the Kotlin side sees the same carrier classes as the caller. An exception
 * thrown there stays pending and is thrown to the caller when the native method returns. The four
 * vault functions have no caller and no wrapper here.
 */
#include <jni.h>

#define ARGS(...) __VA_ARGS__
#define O jobject
#define J jlong
#define I jint
#define Z jboolean

static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "org/veltetia/nativestub/SdocClient");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* FWD(object, function, JNI descriptor, C result type, Call<kind>Method, (parameters), (arguments)) */
#define FWD(obj, name, sig, ret, kind, params, args) \
    JNIEXPORT ret JNICALL Java_org_veltetia_core_##obj##_##name(JNIEnv *env, jobject self, ARGS params) { \
        jclass cls; jmethodID m = target(env, &cls, #name, sig); \
        return m ? (ret) (*env)->CallStatic##kind##Method(env, cls, m, ARGS args) : (ret) 0; }
#define FWDV(obj, name, sig, params, args) \
    JNIEXPORT void JNICALL Java_org_veltetia_core_##obj##_##name(JNIEnv *env, jobject self, ARGS params) { \
        jclass cls; jmethodID m = target(env, &cls, #name, sig); \
        if (m) (*env)->CallStaticVoidMethod(env, cls, m, ARGS args); }

FWD(NativeBridge, identityGenerateProfile, "([B[BI)J", jlong, Long, (O a, O b, I c), (a, b, c))
FWD(NativeBridge, identityImport, "([B[B)J", jlong, Long, (O a, O b), (a, b))
FWD(NativeBridge, identityExport, "(J)[B", jobject, Object, (J a), (a))
FWD(NativeBridge, identityExportPem, "(J[B)[[B", jobject, Object, (J a, O b), (a, b))
FWD(NativeBridge, identityPublic, "(J)[[B", jobject, Object, (J a), (a))
FWD(NativeBridge, identityProfile, "(J)I", jint, Int, (J a), (a))
FWD(NativeBridge, signLogin, "(J[B[BJ)[B", jobject, Object, (J a, O b, O c, J d), (a, b, c, d))
FWDV(NativeBridge, close, "(J)V", (J a), (a))
FWD(NativeBridge, validateCertificates, "(J[B[B[B[B[BJ[B)[B", jobject, Object,
    (J a, O b, O c, O d, O e, O f, J g, O h), (a, b, c, d, e, f, g, h))
FWD(NativeBridge, enrollmentProof, "(J[B[B[B[B[BJ)[[B", jobject, Object,
    (J a, O b, O c, O d, O e, O f, J g), (a, b, c, d, e, f, g))
FWD(NativeBridge, sha3, "([[B)[B", jobject, Object, (O a), (a))
FWD(NativeBridge, protectLocal, "(J[B[BI[B)[B", jobject, Object, (J a, O b, O c, I d, O e), (a, b, c, d, e))
FWD(NativeBridge, unprotectLocal, "(J[B[BI[B)[B", jobject, Object, (J a, O b, O c, I d, O e), (a, b, c, d, e))

#define T "Lorg/veltetia/core/NativeDocumentTrust;"
#define V "Lorg/veltetia/core/NativeDocumentVersion;"
#define S "Lorg/veltetia/core/NativeAcceptedShare;"
#define D "Lorg/veltetia/core/NativeDeliveryInput;"

FWD(NativeDocuments, fileEncode, "([B[B[B)[B", jobject, Object, (O a, O b, O c), (a, b, c))
FWD(NativeDocuments, fileDecode, "([B)[[B", jobject, Object, (O a), (a))
FWD(NativeDocuments, evidenceSalt, "(J[BJ)[B", jobject, Object, (J a, O b, J c), (a, b, c))
FWDV(NativeDocuments, verifyVersion, "(J" V T ")V", (J a, O b, O c), (a, b, c))
FWD(NativeDocuments, openDirect, "(J" V T S ")[[B", jobject, Object, (J a, O b, O c, O d), (a, b, c, d))
FWD(NativeDocuments, seal, "(J[B[BJ[B[B[B" T ")[[B", jobject, Object,
    (J a, O b, O c, J d, O e, O f, O g, O h), (a, b, c, d, e, f, g, h))
FWD(NativeDocuments, request, "(J[B[BJ[BI" V T "J)[[B", jobject, Object,
    (J a, O b, O c, J d, O e, I f, O g, O h, J i), (a, b, c, d, e, f, g, h, i))
FWD(NativeDocuments, open, "(J" T ")[B", jobject, Object, (J a, O b), (a, b))
FWD(NativeDocuments, progress, "(J" T ")[I", jobject, Object, (J a, O b), (a, b))
FWD(NativeDocuments, contribute, "(J[B[BJ[BI[B[B" V T "Z" S ")[B", jobject, Object,
    (J a, O b, O c, J d, O e, I f, O g, O h, O i, O j, Z k, O l), (a, b, c, d, e, f, g, h, i, j, k, l))
FWD(NativeDocuments, endorse, "(J[BJI)[B", jobject, Object, (J a, O b, J c, I d), (a, b, c, d))
FWDV(NativeDocuments, releaseEndorsement, "(J[BJ)V", (J a, O b, J c), (a, b, c))
FWD(NativeDocuments, verifyEndorsement, "(J" V T "[B[B[B)[[B", jobject, Object,
    (J a, O b, O c, O d, O e, O f), (a, b, c, d, e, f))
FWDV(NativeDocuments, receive, "(J" T "[B)V", (J a, O b, O c), (a, b, c))
FWDV(NativeDocuments, closeOpening, "(J)V", (J a), (a))

FWD(NativeRecovery, hash, "([B)[B", jobject, Object, (O a), (a))
FWD(NativeRecovery, backup, "(J[B)[[B", jobject, Object, (J a, O b), (a, b))
FWDV(NativeRecovery, verifyBackup, "(J[B[B[B)V", (J a, O b, O c, O d), (a, b, c, d))
FWD(NativeRecovery, restoreReceiving, "(J[B[B[B[B[B)J", jlong, Long,
    (J a, O b, O c, O d, O e, O f), (a, b, c, d, e, f))
FWD(NativeRecovery, sign, "(J[B[BI[B" T ")[B", jobject, Object, (J a, O b, O c, I d, O e, O f), (a, b, c, d, e, f))
FWD(NativeRecovery, deliver, "(J[B[B" D T "J)[[B", jobject, Object,
    (J a, O b, O c, O d, O e, J f), (a, b, c, d, e, f))
FWD(NativeRecovery, verifyDelivery, "(J[B[B" D "[B[B" T ")[B", jobject, Object,
    (J a, O b, O c, O d, O e, O f, O g), (a, b, c, d, e, f, g))
FWDV(NativeRecovery, closeRecovery, "(J)V", (J a), (a))
