/*
 * Stand-in for the operator's sign-in client library (libinterface.so) behind LibInterface: a
 * plain TCP client for the stand-in sign-in server. A request is one line
 * "TYPE|ID|PASSWORD|DEVICE\n" (TYPE 0001 sign in, 0002 change password); a reply is one line, the
 * fixed-width record that IFControl.ctrStackMsg reads, handed to LibInterface.getMsgExt.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include "com_talradex_c_LibInterface.h"

static char server_ip[64], log_dir[512];
static int server_port, conn = -1, log_level;
static char inbuf[4096];
static size_t inlen;

JNIEXPORT void JNICALL Java_com_talradex_c_LibInterface_setLogDir(JNIEnv *env, jobject thiz, jstring path, jint level)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(log_dir, sizeof(log_dir), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    log_level = level;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_ClientInit(JNIEnv *env, jobject thiz, jstring ip, jint port)
{
    const char *p = (*env)->GetStringUTFChars(env, ip, NULL);
    snprintf(server_ip, sizeof(server_ip), "%s", p);
    (*env)->ReleaseStringUTFChars(env, ip, p);
    server_port = port;
    return 1;
}

/* 1 when a TCP connection to the server stands, 0 otherwise. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_connectRegiServer(JNIEnv *env, jobject thiz, jstring user_key)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(server_port);
    if (inet_pton(AF_INET, server_ip, &addr.sin_addr) != 1) return 0;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0) return 0;
    if (connect(s, (struct sockaddr *)&addr, sizeof(addr)) != 0) {
        close(s);
        return 0;
    }
    conn = s;
    inlen = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_endRegiconnect(JNIEnv *env, jobject thiz)
{
    if (conn >= 0) close(conn);
    conn = -1;
    inlen = 0;
    return 1;
}

static int send_request(JNIEnv *env, const char *type, jstring id, jstring pw, jstring device)
{
    char line[512];
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    const char *p = (*env)->GetStringUTFChars(env, pw, NULL);
    const char *d = device ? (*env)->GetStringUTFChars(env, device, NULL) : "";
    int n = snprintf(line, sizeof(line), "%s|%s|%s|%s\n", type, i, p, d);
    (*env)->ReleaseStringUTFChars(env, id, i);
    (*env)->ReleaseStringUTFChars(env, pw, p);
    if (device) (*env)->ReleaseStringUTFChars(env, device, d);
    if (conn < 0 || n >= (int)sizeof(line)) return 0;
    return send(conn, line, n, MSG_NOSIGNAL) == n ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_SetLoginAccount(JNIEnv *env, jobject thiz, jstring id, jstring pw)
{
    return send_request(env, "0001", id, pw, NULL);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_SetLoginAccountHD2(JNIEnv *env, jobject thiz, jstring id, jstring pw, jstring device)
{
    return send_request(env, "0001", id, pw, device);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_SetUpdatePassword(JNIEnv *env, jobject thiz, jstring id, jstring pw)
{
    return send_request(env, "0002", id, pw, NULL);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibInterface_SetUpdatePasswordHD2(JNIEnv *env, jobject thiz, jstring id, jstring pw, jstring device)
{
    return send_request(env, "0002", id, pw, device);
}

/* Reads what has arrived; a complete line goes to getMsgExt(String) on the calling object. */
JNIEXPORT void JNICALL Java_com_talradex_c_LibInterface_getMsg(JNIEnv *env, jobject thiz)
{
    struct pollfd pfd = { conn, POLLIN, 0 };
    while (conn >= 0 && inlen < sizeof(inbuf) - 1 && poll(&pfd, 1, 0) > 0) {
        ssize_t n = recv(conn, inbuf + inlen, sizeof(inbuf) - 1 - inlen, 0);
        if (n <= 0) break;
        inlen += n;
    }
    inbuf[inlen] = 0;
    char *nl = strchr(inbuf, '\n');
    if (nl == NULL) return;
    *nl = 0;
    jstring msg = (*env)->NewStringUTF(env, inbuf);
    size_t rest = inlen - (nl + 1 - inbuf);
    memmove(inbuf, nl + 1, rest);
    inlen = rest;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, "getMsgExt", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, cb, msg);
}
