/*
 * Stand-in for the native SIP/RTP library (libsip_endpoint.so) behind LibSip: a small SIP user
 * agent over UDP (accounts, REGISTER; calls, SDP and RTP come with their jobs). It only ever sends
 * to a loopback proxy address that the app passes in, or back to the source of what it received.
 * Events are queued and handed to LibSip.getSipEventFromProxy by getSipEvent, as the real
 * library does on the thread that polls it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <pthread.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include "com_talradex_c_LibSip.h"

#define EV_INVITE 196608
#define EV_PROVISIONAL 196609
#define EV_FINAL 196610
#define EV_DISCONNECT 196611
#define EV_REGISTER 196612
#define EV_REINVITE 196613
#define EV_ACK 196614
#define MAX_ACCOUNTS 8
#define MAX_EVENTS 64
#define REG_TIMEOUT_MS 4000

typedef struct {
    int event, call_id, expire;
    short code, cause;
    char caller[64], called[64], acc[64], tid[64], display[64];
    char *sdp;
} sip_event;

typedef struct {
    int used;
    char id[64], auth[64], domain[128], password[64], contact_ip[64];
    struct sockaddr_in proxy;
    int proxy_ok, expire, cseq;
    char call_id[64];
    long long sent_ms; /* a REGISTER waiting for its answer, 0 when none */
    int unregistering;
} account;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1, bound_port;
static sip_event events[MAX_EVENTS];
static int ev_head, ev_count;
static account accounts[MAX_ACCOUNTS];
static int rtp_min = 43000, rtp_max = 43500, rtp_next;
static char ringback08[512], ringback16[512], log_path[512];
static int sleep_mode, log_level;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void push_event(sip_event *ev)
{
    pthread_mutex_lock(&lock);
    if (ev_count < MAX_EVENTS) {
        events[(ev_head + ev_count) % MAX_EVENTS] = *ev;
        ev_count++;
    } else {
        free(ev->sdp);
    }
    pthread_mutex_unlock(&lock);
}

/* "ip:port" -> loopback address; anything outside 127.0.0.0/8 is refused (returns 0). */
static int parse_loopback(const char *uri, struct sockaddr_in *out)
{
    char host[128];
    int port = 5060;
    const char *colon = strrchr(uri, ':');
    snprintf(host, sizeof(host), "%.*s", colon ? (int)(colon - uri) : (int)strlen(uri), uri);
    if (colon) port = atoi(colon + 1);
    memset(out, 0, sizeof(*out));
    out->sin_family = AF_INET;
    out->sin_port = htons(port);
    if (inet_pton(AF_INET, host, &out->sin_addr) != 1) return 0;
    return (ntohl(out->sin_addr.s_addr) >> 24) == 127;
}

static void send_to(const struct sockaddr_in *to, const char *msg)
{
    if (sock >= 0) sendto(sock, msg, strlen(msg), 0, (const struct sockaddr *)to, sizeof(*to));
}

/* Value of header NAME in a SIP message (first match, case-insensitive), or "" */
static void header(const char *msg, const char *name, char *out, size_t size)
{
    size_t n = strlen(name);
    const char *p = msg;
    out[0] = 0;
    while ((p = strstr(p, "\r\n")) != NULL) {
        p += 2;
        if (strncasecmp(p, name, n) == 0 && p[n] == ':') {
            const char *v = p + n + 1, *e = strstr(v, "\r\n");
            while (*v == ' ') v++;
            snprintf(out, size, "%.*s", e ? (int)(e - v) : (int)strlen(v), v);
            return;
        }
    }
}

static account *find_account(const char *id)
{
    for (int i = 0; i < MAX_ACCOUNTS; i++)
        if (accounts[i].used && strcmp(accounts[i].id, id) == 0) return &accounts[i];
    return NULL;
}

static int send_register(account *a, int expire)
{
    char msg[1536];
    if (!a->proxy_ok) {
        a->sent_ms = now_ms(); /* nothing can answer: reported as 408 after the timeout */
        a->unregistering = expire == 0;
        return 1;
    }
    a->cseq++;
    snprintf(msg, sizeof(msg),
             "REGISTER sip:%s SIP/2.0\r\n"
             "Via: SIP/2.0/UDP %s:%d;branch=z9hG4bK%ld%d\r\n"
             "Max-Forwards: 70\r\n"
             "From: <sip:%s@%s>;tag=%d\r\n"
             "To: <sip:%s@%s>\r\n"
             "Call-ID: %s\r\n"
             "CSeq: %d REGISTER\r\n"
             "Contact: <sip:%s@%s:%d>\r\n"
             "Authorization: Digest username=\"%s\"\r\n"
             "Expires: %d\r\n"
             "Content-Length: 0\r\n\r\n",
             a->domain, a->contact_ip, bound_port, (long)time(NULL), a->cseq, a->id, a->domain, bound_port,
             a->id, a->domain, a->call_id, a->cseq, a->id, a->contact_ip, bound_port, a->auth, expire);
    a->sent_ms = now_ms();
    a->unregistering = expire == 0;
    send_to(&a->proxy, msg);
    return 1;
}

static void on_response(const char *msg)
{
    char call_id[128], cseq[64], expires[32];
    int code = atoi(msg + 8);
    header(msg, "Call-ID", call_id, sizeof(call_id));
    header(msg, "CSeq", cseq, sizeof(cseq));
    if (strstr(cseq, "REGISTER") == NULL || code < 200) return;
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        account *a = &accounts[i];
        if (!a->used || strcmp(a->call_id, call_id) != 0 || a->sent_ms == 0) continue;
        a->sent_ms = 0;
        if (a->unregistering) return; /* the app does not wait for the answer to an unregister */
        header(msg, "Expires", expires, sizeof(expires));
        sip_event ev = {0};
        ev.event = EV_REGISTER;
        ev.code = (short)code;
        ev.expire = code == 200 ? (expires[0] ? atoi(expires) : a->expire) : 0;
        snprintf(ev.called, sizeof(ev.called), "%s", a->id);
        snprintf(ev.acc, sizeof(ev.acc), "%s", a->id);
        push_event(&ev);
    }
}

static void on_message(const char *msg, const struct sockaddr_in *from)
{
    if (strncmp(msg, "SIP/2.0 ", 8) == 0) on_response(msg);
}

static void poll_socket(void)
{
    char buf[8192];
    struct sockaddr_in from;
    socklen_t len = sizeof(from);
    ssize_t n;
    while (sock >= 0 && (n = recvfrom(sock, buf, sizeof(buf) - 1, 0, (struct sockaddr *)&from, &len)) > 0) {
        buf[n] = 0;
        on_message(buf, &from);
        len = sizeof(from);
    }
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        account *a = &accounts[i];
        if (a->used && a->sent_ms && now_ms() - a->sent_ms > REG_TIMEOUT_MS) {
            a->sent_ms = 0;
            if (a->unregistering) continue;
            sip_event ev = {0};
            ev.event = EV_REGISTER;
            ev.code = 408;
            snprintf(ev.called, sizeof(ev.called), "%s", a->id);
            snprintf(ev.acc, sizeof(ev.acc), "%s", a->id);
            push_event(&ev);
        }
    }
}

static jstring js(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_getSipEvent(JNIEnv *env, jobject thiz, jint ep_id)
{
    poll_socket();
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, "getSipEventFromProxy",
        "(IISSIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    for (;;) {
        sip_event ev;
        pthread_mutex_lock(&lock);
        if (ev_count == 0) { pthread_mutex_unlock(&lock); break; }
        ev = events[ev_head];
        ev_head = (ev_head + 1) % MAX_EVENTS;
        ev_count--;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, thiz, cb, ev.event, ev.call_id, ev.code, ev.cause, ev.expire, 0, 0,
            js(env, ""), js(env, ev.acc), js(env, ev.caller), js(env, ev.called), js(env, ev.sdp),
            js(env, ""), js(env, ev.tid), js(env, ev.display));
        free(ev.sdp);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_initSipEndpoint(JNIEnv *env, jobject thiz, jint level, jstring path)
{
    log_level = level;
    copy_jstring(env, path, log_path, sizeof(log_path));
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_setSipLogLevel(JNIEnv *env, jobject thiz, jshort level, jstring path)
{
    log_level = level;
    copy_jstring(env, path, log_path, sizeof(log_path));
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_setLogLevel(JNIEnv *env, jobject thiz, jshort level, jstring path)
{
    copy_jstring(env, path, log_path, sizeof(log_path));
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_initializeRtpSession(JNIEnv *env, jobject thiz, jshort mode) {}

/* Binds UDP bindPort; returns endpoint id 1, or -1 when the port is taken. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_createSipEndpoint(JNIEnv *env, jobject thiz, jint port)
{
    struct sockaddr_in addr;
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    if (s < 0) return -1;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    if (bind(s, (struct sockaddr *)&addr, sizeof(addr)) != 0) {
        close(s);
        return -1;
    }
    fcntl(s, F_SETFL, O_NONBLOCK);
    sock = s;
    bound_port = port;
    return 1;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_SetSleepMode(JNIEnv *env, jobject thiz, jint ep, jint mode) { sleep_mode = mode; }

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_loadRingBackDataWide(JNIEnv *env, jobject thiz, jstring p08, jstring p16)
{
    copy_jstring(env, p08, ringback08, sizeof(ringback08));
    copy_jstring(env, p16, ringback16, sizeof(ringback16));
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_SetRtpPortRange(JNIEnv *env, jobject thiz, jint min_port, jint max_port)
{
    rtp_min = min_port;
    rtp_max = max_port;
    rtp_next = min_port;
}

/* Accounts: 1 for a new account id, 0 when the id is known already (then setAccount updates it). */
static int store_account(JNIEnv *env, int is_new, jstring acc_id, jstring auth_id, jstring uri, jstring proxy_uri,
                         jstring domain, jstring password, jint expire)
{
    char id[64], proxy[128];
    copy_jstring(env, acc_id, id, sizeof(id));
    account *a = find_account(id);
    if (is_new && a != NULL) return 0;
    if (!is_new && a == NULL) return -1;
    for (int i = 0; a == NULL && i < MAX_ACCOUNTS; i++)
        if (!accounts[i].used) { a = &accounts[i]; memset(a, 0, sizeof(*a)); }
    if (a == NULL) return -1;
    a->used = 1;
    snprintf(a->id, sizeof(a->id), "%s", id);
    copy_jstring(env, auth_id, a->auth, sizeof(a->auth));
    copy_jstring(env, uri, a->contact_ip, sizeof(a->contact_ip));
    copy_jstring(env, domain, a->domain, sizeof(a->domain));
    copy_jstring(env, password, a->password, sizeof(a->password));
    copy_jstring(env, proxy_uri, proxy, sizeof(proxy));
    if (a->domain[0] == 0) snprintf(a->domain, sizeof(a->domain), "%.*s", (int)strcspn(proxy, ":"), proxy);
    a->proxy_ok = parse_loopback(proxy, &a->proxy);
    a->expire = expire;
    if (a->call_id[0] == 0) snprintf(a->call_id, sizeof(a->call_id), "reg-%s-%ld@%d", a->id, (long)time(NULL), bound_port);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_addAccount(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jstring cert_id,
    jstring uri, jstring contact_uri, jstring proxy_uri, jstring domain, jstring password, jint expire)
{
    return store_account(env, 1, acc_id, cert_id, uri, proxy_uri, domain, password, expire);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_setAccount(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jstring auth_id,
    jstring uri, jstring contact_uri, jstring proxy_uri, jstring domain, jstring password, jint expire)
{
    return store_account(env, 0, acc_id, auth_id, uri, proxy_uri, domain, password, expire);
}

static account *account_of(JNIEnv *env, jstring acc_id)
{
    char id[64];
    copy_jstring(env, acc_id, id, sizeof(id));
    return find_account(id);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_resetAccount(JNIEnv *env, jobject thiz, jint ep, jstring acc_id)
{
    account *a = account_of(env, acc_id);
    if (a == NULL) return -1;
    a->sent_ms = 0;
    snprintf(a->call_id, sizeof(a->call_id), "reg-%s-%ld@%d", a->id, (long)time(NULL), bound_port);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_removeTcpTransport(JNIEnv *env, jobject thiz, jint ep, jstring acc_id)
{
    return account_of(env, acc_id) ? 1 : -1; /* UDP only: no TCP transport to drop */
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_registerProxy(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint transport)
{
    account *a = account_of(env, acc_id);
    return a ? send_register(a, a->expire) : -1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_reRegisterProxy(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint transport)
{
    account *a = account_of(env, acc_id);
    return a ? send_register(a, a->expire) : -1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_unregisterProxy(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint transport)
{
    account *a = account_of(env, acc_id);
    return a ? send_register(a, 0) : -1;
}
