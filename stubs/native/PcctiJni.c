/*
 * Stand-in for the native library "PcctiJni" (not served): the JNI side of terminal/pccti/PcctiJni.
 * It presents one CT-API reader, "SocketCard", whose card is the VOP socket card at the address
 * of the system property pccti.socketCard (host:port, default localhost:2000).
 *
 * Handles: InitEx returns the terminal handle (1); CreateHandle(terminal, icc) returns the card
 * handle 0x100 * icc + terminal. Card handles carry APDUs to the card, the terminal handle takes
 * the CT-BCS commands GET STATUS (20 13 00 80), GET/SET PROTOCOL (80 16 / 80 17).
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/types.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_melnerio_offcard_terminal_pccti_PcctiJni_##name
#define READER "SocketCard"
#define TERMINAL 1

/* PcctiException.ErrorCode */
#define NO_ICC 1
#define COMM_ERR_CT 4
#define COMM_ERR_ICC 5
#define COMX_ERR 6
#define CTH_ERR 7
#define ICC_NOT_REQ 23
/* PcctiJni.ListMode, PcctiJni.EjectMode */
#define LIST_CTAPI 0x02
#define LIST_MISC 0x04
#define LEAVE_ICC 0x08

static int sock = -1;
static int requested = 0;
static unsigned char atr[64];
static int atrLength = 0;

static void throwPccti(JNIEnv *env, int code, const char *function)
{
    jclass cls = (*env)->FindClass(env, "com/melnerio/offcard/terminal/pccti/PcctiException");
    jmethodID ctor;
    jobject ex;
    if (cls == NULL)
        return;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    if (ctor == NULL)
        return;
    ex = (*env)->NewObject(env, cls, ctor, (jint) code, (*env)->NewStringUTF(env, function));
    if (ex != NULL)
        (*env)->Throw(env, (jthrowable) ex);
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *data, int length)
{
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) data);
    return result;
}

/* host:port of the socket card from the system property pccti.socketCard */
static void socketCardAddress(JNIEnv *env, char *host, size_t hostSize, char *port, size_t portSize)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
        (*env)->NewStringUTF(env, "pccti.socketCard"), (*env)->NewStringUTF(env, "localhost:2000"));
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    const char *colon = strrchr(text, ':');
    size_t length = colon != NULL ? (size_t) (colon - text) : strlen(text);
    snprintf(host, hostSize, "%.*s", (int) length, text);
    snprintf(port, portSize, "%s", colon != NULL ? colon + 1 : "2000");
    (*env)->ReleaseStringUTFChars(env, value, text);
}

/* One VOP request and its reply: one write, one blocking read, then what is there already. */
static int exchange(const unsigned char *request, int length, unsigned char *reply, int size)
{
    int total, n;
    if (sock < 0 || write(sock, request, (size_t) length) != length)
        return -1;
    total = (int) read(sock, reply, (size_t) size);
    if (total <= 0)
        return -1;
    while (total < size && (n = (int) recv(sock, reply + total, (size_t) (size - total), MSG_DONTWAIT)) > 0)
        total += n;
    return total;
}

/* Power-on-reset (0x43) or reset (0x42); the ATR follows the answer 0x20. */
static int answerToReset(unsigned char command)
{
    unsigned char reply[80];
    int length = exchange(&command, 1, reply, sizeof reply);
    if (length < 2 || reply[0] != 0x20 || length - 1 > (int) sizeof atr)
        return -1;
    atrLength = length - 1;
    memcpy(atr, reply + 1, (size_t) atrLength);
    requested = 1;
    return 0;
}

static int cardPresent(void)
{
    unsigned char command = 0x48, reply[8];
    return exchange(&command, 1, reply, sizeof reply) > 0 && (reply[0] & 0x01) != 0;
}

/* T=x from TD1 of the ATR, T=0 without TD1 */
static int atrProtocol(void)
{
    int y, index = 2;
    if (atrLength < 2)
        return 0;
    y = atr[1] >> 4;
    index += (y & 1) + ((y >> 1) & 1) + ((y >> 2) & 1);
    return (y & 8) && index < atrLength ? atr[index] & 0x0F : 0;
}

static int isCard(jint handle)
{
    return (handle & 0xFF) == TERMINAL && (handle >> 8) > 0;
}

JNIEXPORT jstring JNICALL JNI_NAME(GetCtList)(JNIEnv *env, jobject self, jint listMode)
{
    return (*env)->NewStringUTF(env, (listMode & (LIST_CTAPI | LIST_MISC)) ? READER : "");
}

JNIEXPORT jint JNICALL JNI_NAME(InitEx)(JNIEnv *env, jobject self, jstring name, jint accessMode)
{
    char host[256], port[16];
    struct addrinfo hints, *address = NULL;
    struct timeval wait = { 30, 0 };
    const char *reader = (*env)->GetStringUTFChars(env, name, NULL);
    int known = strcmp(reader, READER) == 0;
    (*env)->ReleaseStringUTFChars(env, name, reader);
    if (!known) {
        throwPccti(env, COMX_ERR, "InitEx");
        return 0;
    }
    if (sock >= 0)
        return TERMINAL;
    socketCardAddress(env, host, sizeof host, port, sizeof port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &address) == 0) {
        sock = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (sock >= 0 && connect(sock, address->ai_addr, address->ai_addrlen) != 0) {
            close(sock);
            sock = -1;
        }
        freeaddrinfo(address);
    }
    if (sock < 0) {
        throwPccti(env, COMM_ERR_CT, "InitEx");
        return 0;
    }
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
    requested = 0;
    return TERMINAL;
}

JNIEXPORT jint JNICALL JNI_NAME(CreateHandle)(JNIEnv *env, jobject self, jint terminal, jint icc)
{
    if (terminal != TERMINAL || sock < 0 || icc != 1) {
        throwPccti(env, CTH_ERR, "CreateHandle");
        return 0;
    }
    return 0x100 * icc + terminal;
}

JNIEXPORT void JNICALL JNI_NAME(DeleteHandle)(JNIEnv *env, jobject self, jint handle)
{
    if (!isCard(handle))
        throwPccti(env, CTH_ERR, "DeleteHandle");
}

JNIEXPORT void JNICALL JNI_NAME(Close)(JNIEnv *env, jobject self, jint handle)
{
    if (handle != TERMINAL || sock < 0) {
        throwPccti(env, CTH_ERR, "Close");
        return;
    }
    close(sock);
    sock = -1;
    requested = 0;
}

/* 0 ICC requested, 1 no ICC, 2 ICC present but not requested */
JNIEXPORT jint JNICALL JNI_NAME(IccStatus)(JNIEnv *env, jobject self, jint handle)
{
    if (!isCard(handle) || sock < 0) {
        throwPccti(env, CTH_ERR, "IccStatus");
        return 0;
    }
    if (requested)
        return 0;
    return cardPresent() ? 2 : 1;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(RequestIcc)(JNIEnv *env, jobject self, jint handle, jint requestMode)
{
    if (!isCard(handle) || sock < 0) {
        throwPccti(env, CTH_ERR, "RequestIcc");
        return NULL;
    }
    if (answerToReset(0x43) != 0) {
        throwPccti(env, NO_ICC, "RequestIcc");
        return NULL;
    }
    return toArray(env, atr, atrLength);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(Reset)(JNIEnv *env, jobject self, jint handle)
{
    if (!isCard(handle) || sock < 0) {
        throwPccti(env, CTH_ERR, "Reset");
        return NULL;
    }
    if (answerToReset(0x42) != 0) {
        throwPccti(env, COMM_ERR_ICC, "Reset");
        return NULL;
    }
    return toArray(env, atr, atrLength);
}

/* LeaveIcc releases the card powered, any other mode powers it off. */
JNIEXPORT void JNICALL JNI_NAME(EjectIcc)(JNIEnv *env, jobject self, jint handle, jint feedbackMode, jint ejectMode)
{
    unsigned char command = 0x41, reply[8];
    if (!isCard(handle) || sock < 0) {
        throwPccti(env, CTH_ERR, "EjectIcc");
        return;
    }
    requested = 0;
    if (!(ejectMode & LEAVE_ICC) && exchange(&command, 1, reply, sizeof reply) <= 0)
        throwPccti(env, COMM_ERR_ICC, "EjectIcc");
}

JNIEXPORT void JNICALL JNI_NAME(SetAccessControl)(JNIEnv *env, jobject self, jint handle, jint feature, jint timeout)
{
    if (!isCard(handle) || sock < 0)
        throwPccti(env, CTH_ERR, "SetAccessControl");
}

static jbyteArray terminalCommand(JNIEnv *env, const unsigned char *command, int length)
{
    if (length >= 4 && command[0] == 0x20 && command[1] == 0x13 && command[3] == 0x80) {
        unsigned char status = requested ? 0x05 : cardPresent() ? 0x03 : 0x00;
        return toArray(env, (unsigned char[]) { 0x80, 0x01, status, 0x90, 0x00 }, 5);
    }
    if (length >= 4 && command[0] == 0x80 && command[1] == 0x16) {
        return toArray(env, (unsigned char[]) { (unsigned char) atrProtocol(), 0x90, 0x00 }, 3);
    }
    if (length >= 4 && command[0] == 0x80 && command[1] == 0x17) {
        return toArray(env, (unsigned char[]) { 0x90, 0x00 }, 2);
    }
    return toArray(env, (unsigned char[]) { 0x6D, 0x00 }, 2);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(Send)(JNIEnv *env, jobject self, jint handle, jbyteArray command)
{
    unsigned char reply[65536 + 2];
    jsize length = (*env)->GetArrayLength(env, command);
    unsigned char *data = malloc((size_t) length + 1);
    jbyteArray result = NULL;
    int replyLength;
    (*env)->GetByteArrayRegion(env, command, 0, length, (jbyte *) data);
    if (handle == TERMINAL && sock >= 0) {
        result = terminalCommand(env, data, length);
    } else if (!isCard(handle) || sock < 0) {
        throwPccti(env, CTH_ERR, "Send");
    } else if (!requested) {
        throwPccti(env, ICC_NOT_REQ, "Send");
    } else if ((replyLength = exchange(data, length, reply, sizeof reply)) < 2) {
        throwPccti(env, COMM_ERR_ICC, "Send");
    } else {
        result = toArray(env, reply, replyLength);
    }
    free(data);
    return result;
}
