/* Stand-in for the native library "SwpJni" (not served): the JNI side of terminal/swp/SwpJni over the system's PC/SC library (libpcsclite). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <PCSC/winscard.h>
#include <PCSC/reader.h>

#define JNI_NAME(name) Java_com_melnerio_offcard_terminal_swp_SwpJni_##name

/* SwpJni's protocol and status values are those of Windows' PC/SC. */
#define JAVA_PROTOCOL_RAW 0x00010000

static void throwSwp(JNIEnv *env, const char *function, LONG rv)
{
    jclass cls = (*env)->FindClass(env, "com/melnerio/offcard/terminal/swp/SwpException");
    jmethodID ctor;
    char message[256];
    jstring text;
    jobject ex;
    if (cls == NULL)
        return;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    if (ctor == NULL)
        return;
    snprintf(message, sizeof message, "%s: %s", function, pcsc_stringify_error(rv));
    text = (*env)->NewStringUTF(env, message);
    ex = (*env)->NewObject(env, cls, ctor, text, (jint) rv);
    if (ex != NULL)
        (*env)->Throw(env, (jthrowable) ex);
}

static DWORD toPcscProtocol(jint protocol)
{
    return (protocol & ~JAVA_PROTOCOL_RAW) | ((protocol & JAVA_PROTOCOL_RAW) ? SCARD_PROTOCOL_RAW : 0);
}

static jint toJavaProtocol(DWORD protocol)
{
    return (jint) ((protocol & (SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1)) | ((protocol & SCARD_PROTOCOL_RAW) ? JAVA_PROTOCOL_RAW : 0));
}

/* pcsclite reports the card state as bits, Windows (and SwpJni.Status) as one value. */
static jint toJavaStatus(DWORD state)
{
    if (state & SCARD_SPECIFIC) return 6;
    if (state & SCARD_NEGOTIABLE) return 5;
    if (state & SCARD_POWERED) return 4;
    if (state & SCARD_SWALLOWED) return 3;
    if (state & SCARD_PRESENT) return 2;
    if (state & SCARD_ABSENT) return 1;
    return 0;
}

static jbyteArray toArray(JNIEnv *env, const BYTE *data, DWORD length)
{
    jbyteArray result = (*env)->NewByteArray(env, (jsize) length);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
    return result;
}

JNIEXPORT jlong JNICALL JNI_NAME(EstablishContext)(JNIEnv *env, jobject self, jint scope)
{
    SCARDCONTEXT context = 0;
    LONG rv = SCardEstablishContext((DWORD) scope, NULL, NULL, &context);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardEstablishContext", rv);
    return (jlong) context;
}

JNIEXPORT void JNICALL JNI_NAME(ReleaseContext)(JNIEnv *env, jobject self, jlong context)
{
    LONG rv = SCardReleaseContext((SCARDCONTEXT) context);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardReleaseContext", rv);
}

JNIEXPORT void JNICALL JNI_NAME(Cancel)(JNIEnv *env, jobject self, jlong context)
{
    LONG rv = SCardCancel((SCARDCONTEXT) context);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardCancel", rv);
}

/* Reader names, separated by NUL and newline. */
JNIEXPORT jstring JNICALL JNI_NAME(ListReaders)(JNIEnv *env, jobject self, jlong context, jstring group)
{
    DWORD length = 0, count = 0;
    const char *groups = group != NULL ? (*env)->GetStringUTFChars(env, group, NULL) : NULL;
    char *readers;
    jchar *text;
    jstring result = NULL;
    LONG rv = SCardListReaders((SCARDCONTEXT) context, groups, NULL, &length);
    if (rv == SCARD_S_SUCCESS) {
        readers = calloc(length + 1, 1);
        text = calloc(2 * length + 1, sizeof(jchar));
        rv = SCardListReaders((SCARDCONTEXT) context, groups, readers, &length);
        for (DWORD i = 0; rv == SCARD_S_SUCCESS && i + 1 < length; i++) {
            if (readers[i] != '\0') {
                text[count++] = (unsigned char) readers[i];
            } else if (readers[i + 1] != '\0') {
                text[count++] = '\0';
                text[count++] = '\n';
            }
        }
        if (rv == SCARD_S_SUCCESS)
            result = (*env)->NewString(env, text, (jsize) count);
        free(text);
        free(readers);
    }
    if (groups != NULL)
        (*env)->ReleaseStringUTFChars(env, group, groups);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardListReaders", rv);
    return result;
}

/* protocol[0]: preferred protocols in, active protocol out. */
JNIEXPORT jlong JNICALL JNI_NAME(Connect)(JNIEnv *env, jobject self, jlong context, jstring readerName, jint shareMode, jintArray protocol)
{
    SCARDHANDLE card = 0;
    DWORD active = 0;
    jint preferred;
    const char *reader = (*env)->GetStringUTFChars(env, readerName, NULL);
    LONG rv;
    (*env)->GetIntArrayRegion(env, protocol, 0, 1, &preferred);
    rv = SCardConnect((SCARDCONTEXT) context, reader, (DWORD) shareMode, toPcscProtocol(preferred), &card, &active);
    (*env)->ReleaseStringUTFChars(env, readerName, reader);
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardConnect", rv);
        return 0;
    }
    preferred = toJavaProtocol(active);
    (*env)->SetIntArrayRegion(env, protocol, 0, 1, &preferred);
    return (jlong) card;
}

JNIEXPORT void JNICALL JNI_NAME(Reconnect)(JNIEnv *env, jobject self, jlong card, jint shareMode, jint initialization, jintArray protocol)
{
    DWORD active = 0;
    jint preferred;
    LONG rv;
    (*env)->GetIntArrayRegion(env, protocol, 0, 1, &preferred);
    rv = SCardReconnect((SCARDHANDLE) card, (DWORD) shareMode, toPcscProtocol(preferred), (DWORD) initialization, &active);
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardReconnect", rv);
        return;
    }
    preferred = toJavaProtocol(active);
    (*env)->SetIntArrayRegion(env, protocol, 0, 1, &preferred);
}

JNIEXPORT void JNICALL JNI_NAME(Disconnect)(JNIEnv *env, jobject self, jlong card, jint disposition)
{
    LONG rv = SCardDisconnect((SCARDHANDLE) card, (DWORD) disposition);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardDisconnect", rv);
}

JNIEXPORT void JNICALL JNI_NAME(BeginTransaction)(JNIEnv *env, jobject self, jlong card)
{
    LONG rv = SCardBeginTransaction((SCARDHANDLE) card);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardBeginTransaction", rv);
}

JNIEXPORT void JNICALL JNI_NAME(EndTransaction)(JNIEnv *env, jobject self, jlong card, jint disposition)
{
    LONG rv = SCardEndTransaction((SCARDHANDLE) card, (DWORD) disposition);
    if (rv != SCARD_S_SUCCESS)
        throwSwp(env, "SCardEndTransaction", rv);
}

/* Returns the ATR; status[0] (if given) receives the card status. */
JNIEXPORT jbyteArray JNICALL JNI_NAME(Status)(JNIEnv *env, jobject self, jlong card, jintArray status)
{
    char reader[MAX_READERNAME];
    DWORD readerLength = sizeof reader;
    DWORD state = 0, protocol = 0;
    BYTE atr[MAX_ATR_SIZE];
    DWORD atrLength = sizeof atr;
    LONG rv = SCardStatus((SCARDHANDLE) card, reader, &readerLength, &state, &protocol, atr, &atrLength);
    jint value;
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardStatus", rv);
        return NULL;
    }
    if (status != NULL && (*env)->GetArrayLength(env, status) > 0) {
        value = toJavaStatus(state);
        (*env)->SetIntArrayRegion(env, status, 0, 1, &value);
    }
    return toArray(env, atr, atrLength);
}

/*
 * status[0]: current reader state in, new state out; status[1] out: 1 if the state changed.
 * Returns the ATR of the card in the reader, null if there is none or the wait timed out.
 */
JNIEXPORT jbyteArray JNICALL JNI_NAME(GetStatusChange)(JNIEnv *env, jobject self, jlong context, jint timeout, jstring readerName, jintArray status)
{
    SCARD_READERSTATE state;
    jint values[2];
    LONG rv;
    memset(&state, 0, sizeof state);
    (*env)->GetIntArrayRegion(env, status, 0, 2, values);
    state.szReader = (*env)->GetStringUTFChars(env, readerName, NULL);
    state.dwCurrentState = (DWORD) values[0];
    rv = SCardGetStatusChange((SCARDCONTEXT) context, (DWORD) timeout, &state, 1);
    (*env)->ReleaseStringUTFChars(env, readerName, state.szReader);
    if (rv == SCARD_E_TIMEOUT) {
        values[1] = 0;
        (*env)->SetIntArrayRegion(env, status, 0, 2, values);
        return NULL;
    }
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardGetStatusChange", rv);
        return NULL;
    }
    values[0] = (jint) (state.dwEventState & ~SCARD_STATE_CHANGED);
    values[1] = (state.dwEventState & SCARD_STATE_CHANGED) ? 1 : 0;
    (*env)->SetIntArrayRegion(env, status, 0, 2, values);
    return (state.dwEventState & SCARD_STATE_PRESENT) ? toArray(env, state.rgbAtr, state.cbAtr) : NULL;
}

JNIEXPORT jint JNICALL JNI_NAME(GetStatus)(JNIEnv *env, jobject self, jlong context, jint timeout, jstring readerName, jint status)
{
    jintArray values = (*env)->NewIntArray(env, 2);
    jint result[2] = { status, 0 };
    (*env)->SetIntArrayRegion(env, values, 0, 2, result);
    JNI_NAME(GetStatusChange)(env, self, context, timeout, readerName, values);
    (*env)->GetIntArrayRegion(env, values, 0, 2, result);
    return result[1] != 0 ? result[0] : status;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(Transmit)(JNIEnv *env, jobject self, jlong card, jint protocol, jbyteArray command)
{
    SCARD_IO_REQUEST pci;
    BYTE response[MAX_BUFFER_SIZE_EXTENDED];
    DWORD responseLength = sizeof response;
    jsize length = (*env)->GetArrayLength(env, command);
    jbyte *data = (*env)->GetByteArrayElements(env, command, NULL);
    LONG rv;
    pci.dwProtocol = toPcscProtocol(protocol);
    pci.cbPciLength = sizeof pci;
    rv = SCardTransmit((SCARDHANDLE) card, &pci, (const BYTE *) data, (DWORD) length, NULL, response, &responseLength);
    (*env)->ReleaseByteArrayElements(env, command, data, JNI_ABORT);
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardTransmit", rv);
        return NULL;
    }
    return toArray(env, response, responseLength);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(Control)(JNIEnv *env, jobject self, jlong card, jint controlCode, jbyteArray data)
{
    BYTE response[MAX_BUFFER_SIZE_EXTENDED];
    DWORD responseLength = 0;
    jsize length = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *input = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    LONG rv = SCardControl((SCARDHANDLE) card, (DWORD) controlCode, input, (DWORD) length, response, sizeof response, &responseLength);
    if (input != NULL)
        (*env)->ReleaseByteArrayElements(env, data, input, JNI_ABORT);
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardControl", rv);
        return NULL;
    }
    return toArray(env, response, responseLength);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(GetAttrib)(JNIEnv *env, jobject self, jlong card, jint attrNum)
{
    BYTE attr[MAX_BUFFER_SIZE];
    DWORD attrLength = sizeof attr;
    LONG rv = SCardGetAttrib((SCARDHANDLE) card, (DWORD) attrNum, attr, &attrLength);
    if (rv != SCARD_S_SUCCESS) {
        throwSwp(env, "SCardGetAttrib", rv);
        return NULL;
    }
    return toArray(env, attr, attrLength);
}
