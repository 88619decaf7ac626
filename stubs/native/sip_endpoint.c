/*
 * Stand-in for the native SIP/RTP library (libsip_endpoint.so) behind LibSip: a small SIP user
 * agent over UDP (accounts and REGISTER; INVITE, responses, ACK, BYE, CANCEL and re-INVITE for
 * calls), SDP offers, answers and offer analysis, and RTP sessions with G.711 A-law and u-law,
 * RFC 2833 DTMF, call recording to WAV and a two-session mix for three-way calls. It only ever
 * sends to a loopback proxy address that the app passes in, or back to the source of what it
 * received (RTP latches onto the source of the first packet when the SDP address is not loopback).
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
    char id[64], auth[64], domain[128], contact_ip[64];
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

static void on_call_response(const char *msg);
static void on_request(const char *msg, const struct sockaddr_in *from);

static void on_message(const char *msg, const struct sockaddr_in *from)
{
    if (strncmp(msg, "SIP/2.0 ", 8) == 0) {
        on_response(msg);
        on_call_response(msg);
    } else {
        on_request(msg, from);
    }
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

/* ------------------------------------------------------------------ calls */

#define MAX_CALLS 8
#define MAX_TRANS 16

typedef struct {
    int used, id, uac, answered;
    char call_id[128], local_hdr[256], remote_hdr[256], acc[64], target[192];
    struct sockaddr_in peer;
    int cseq, invite_cseq;
    char branch[64];
} sip_call;

typedef struct {
    int used, call;
    char tid[32], method[16];
    char *request;
} server_trans;

static sip_call calls[MAX_CALLS];
static server_trans trans[MAX_TRANS];
static int next_call_id = 1, next_tid = 1;

static sip_call *call_by_id(int id)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].used && calls[i].id == id) return &calls[i];
    return NULL;
}

static sip_call *call_by_callid(const char *cid)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].used && strcmp(calls[i].call_id, cid) == 0) return &calls[i];
    return NULL;
}

static sip_call *new_call(void)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (!calls[i].used) {
            memset(&calls[i], 0, sizeof(calls[i]));
            calls[i].used = 1;
            calls[i].id = next_call_id++;
            return &calls[i];
        }
    return NULL;
}

static void end_call(sip_call *c)
{
    for (int i = 0; i < MAX_TRANS; i++)
        if (trans[i].used && trans[i].call == c->id) { free(trans[i].request); trans[i].used = 0; }
    c->used = 0;
}

static const char *body_of(const char *msg)
{
    const char *b = strstr(msg, "\r\n\r\n");
    return b ? b + 4 : "";
}

/* The user part of "Name <sip:user@host>;tag=x" and its display name. */
static void user_of(const char *addr, char *user, size_t size)
{
    const char *s = strstr(addr, "sip:");
    user[0] = 0;
    if (s == NULL) return;
    s += 4;
    snprintf(user, size, "%.*s", (int)strcspn(s, "@;>"), s);
}

static void display_of(const char *addr, char *out, size_t size)
{
    const char *q = strchr(addr, '"');
    out[0] = 0;
    if (q && q < strstr(addr, "<")) {
        const char *e = strchr(q + 1, '"');
        if (e) snprintf(out, size, "%.*s", (int)(e - q - 1), q + 1);
    }
}

static void tag_of(const char *hdr, char *out, size_t size)
{
    const char *t = strstr(hdr, "tag=");
    out[0] = 0;
    if (t) snprintf(out, size, "%.*s", (int)strcspn(t + 4, ";> \r\n"), t + 4);
}

/* An in-dialog request (or the initial INVITE) from this side of call c. */
static void send_request(sip_call *c, const char *method, int cseq, const char *sdp)
{
    char msg[8192];
    const char *body = sdp ? sdp : "";
    snprintf(msg, sizeof(msg),
             "%s %s SIP/2.0\r\n"
             "Via: SIP/2.0/UDP 127.0.0.1:%d;branch=%s\r\n"
             "Max-Forwards: 70\r\n"
             "From: %s\r\n"
             "To: %s\r\n"
             "Call-ID: %s\r\n"
             "CSeq: %d %s\r\n"
             "Contact: <sip:%s@127.0.0.1:%d>\r\n"
             "%s"
             "Content-Length: %d\r\n\r\n%s",
             method, c->target, bound_port, c->branch, c->local_hdr, c->remote_hdr, c->call_id, cseq, method,
             c->acc, bound_port, body[0] ? "Content-Type: application/sdp\r\n" : "", (int)strlen(body), body);
    send_to(&c->peer, msg);
}

static void new_branch(sip_call *c)
{
    snprintf(c->branch, sizeof(c->branch), "z9hG4bK%d-%ld-%d", c->id, (long)now_ms(), c->cseq);
}

/* A response to the stored request req, with our tag added to To when it has none. */
static void send_response(const char *req, const struct sockaddr_in *to, int code, const char *local_tag, const char *sdp)
{
    char msg[8192], via[512], from[256], tohdr[320], cid[128], cseq[64];
    const char *reason = code == 100 ? "Trying" : code == 180 ? "Ringing" : code == 183 ? "Session Progress" :
                         code < 300 ? "OK" : code == 486 ? "Busy Here" : code == 487 ? "Request Terminated" :
                         code == 480 ? "Temporarily Unavailable" : code == 488 ? "Not Acceptable Here" : "Error";
    const char *body = sdp ? sdp : "";
    header(req, "Via", via, sizeof(via));
    header(req, "From", from, sizeof(from));
    header(req, "To", tohdr, sizeof(tohdr) - 40);
    header(req, "Call-ID", cid, sizeof(cid));
    header(req, "CSeq", cseq, sizeof(cseq));
    if (strstr(tohdr, "tag=") == NULL && code > 100 && local_tag) {
        strcat(tohdr, ";tag=");
        strcat(tohdr, local_tag);
    }
    snprintf(msg, sizeof(msg),
             "SIP/2.0 %d %s\r\nVia: %s\r\nFrom: %s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: %s\r\n"
             "Contact: <sip:%s@127.0.0.1:%d>\r\n%sContent-Length: %d\r\n\r\n%s",
             code, reason, via, from, tohdr, cid, cseq, "phone", bound_port,
             body[0] ? "Content-Type: application/sdp\r\n" : "", (int)strlen(body), body);
    send_to(to, msg);
}

static char *dup_sdp(const char *msg)
{
    const char *b = body_of(msg);
    return b[0] ? strdup(b) : NULL;
}

static void call_event(int event, sip_call *c, short code, const char *tid, const char *sdp_msg)
{
    sip_event ev = {0};
    ev.event = event;
    ev.call_id = c->id;
    ev.code = code;
    ev.cause = code;
    snprintf(ev.acc, sizeof(ev.acc), "%s", c->acc);
    if (tid) snprintf(ev.tid, sizeof(ev.tid), "%s", tid);
    ev.sdp = sdp_msg ? dup_sdp(sdp_msg) : NULL;
    push_event(&ev);
}

static void on_call_response(const char *msg)
{
    char cid[128], cseq[64], to[256];
    int code = atoi(msg + 8);
    header(msg, "Call-ID", cid, sizeof(cid));
    header(msg, "CSeq", cseq, sizeof(cseq));
    sip_call *c = call_by_callid(cid);
    if (c == NULL || strstr(cseq, "INVITE") == NULL || atoi(cseq) != c->invite_cseq || code < 101) return;
    if (!c->answered) {
        header(msg, "To", to, sizeof(to));
        if (strstr(to, "tag=")) snprintf(c->remote_hdr, sizeof(c->remote_hdr), "%s", to);
    }
    if (code < 200) {
        if (!c->answered) call_event(EV_PROVISIONAL, c, (short)code, NULL, msg);
        return;
    }
    send_request(c, "ACK", c->invite_cseq, NULL);
    if (code < 300) {
        c->answered = 1;
        call_event(EV_FINAL, c, (short)code, NULL, msg);
    } else if (!c->answered) {
        call_event(EV_DISCONNECT, c, (short)code, NULL, NULL);
        end_call(c);
    } else {
        call_event(EV_FINAL, c, (short)code, NULL, NULL);
    }
}

static const char *store_trans(sip_call *c, const char *method, const char *msg)
{
    for (int i = 0; i < MAX_TRANS; i++)
        if (!trans[i].used) {
            trans[i].used = 1;
            trans[i].call = c->id;
            snprintf(trans[i].tid, sizeof(trans[i].tid), "t%d", next_tid++);
            snprintf(trans[i].method, sizeof(trans[i].method), "%s", method);
            trans[i].request = strdup(msg);
            return trans[i].tid;
        }
    return "";
}

static server_trans *pending_invite(sip_call *c)
{
    for (int i = 0; i < MAX_TRANS; i++)
        if (trans[i].used && trans[i].call == c->id && strcmp(trans[i].method, "INVITE") == 0) return &trans[i];
    return NULL;
}

static void local_tag_of(sip_call *c, char *out, size_t size)
{
    tag_of(c->local_hdr, out, size);
}

static void on_request(const char *msg, const struct sockaddr_in *from)
{
    char method[16], cid[128], fromhdr[256], tohdr[256], tag[64];
    snprintf(method, sizeof(method), "%.*s", (int)strcspn(msg, " "), msg);
    header(msg, "Call-ID", cid, sizeof(cid));
    header(msg, "From", fromhdr, sizeof(fromhdr));
    header(msg, "To", tohdr, sizeof(tohdr));
    sip_call *c = call_by_callid(cid);

    if (strcmp(method, "INVITE") == 0 && c == NULL) {
        char caller[64], display[64];
        c = new_call();
        if (c == NULL) { send_response(msg, from, 486, "busy", NULL); return; }
        c->uac = 0;
        c->peer = *from;
        snprintf(c->call_id, sizeof(c->call_id), "%s", cid);
        user_of(tohdr, c->acc, sizeof(c->acc));
        user_of(fromhdr, caller, sizeof(caller));
        display_of(fromhdr, display, sizeof(display));
        snprintf(c->remote_hdr, sizeof(c->remote_hdr), "%s", fromhdr);
        snprintf(c->local_hdr, sizeof(c->local_hdr), "%s;tag=uas%d", tohdr, c->id);
        snprintf(c->target, sizeof(c->target), "sip:%s@%s:%d", caller, inet_ntoa(from->sin_addr), ntohs(from->sin_port));
        c->cseq = 1;
        send_response(msg, from, 100, NULL, NULL);
        sip_event ev = {0};
        ev.event = EV_INVITE;
        ev.call_id = c->id;
        snprintf(ev.tid, sizeof(ev.tid), "%s", store_trans(c, "INVITE", msg));
        snprintf(ev.caller, sizeof(ev.caller), "%s", caller);
        snprintf(ev.called, sizeof(ev.called), "%s", c->acc);
        snprintf(ev.acc, sizeof(ev.acc), "%s", c->acc);
        snprintf(ev.display, sizeof(ev.display), "%s", display);
        ev.sdp = dup_sdp(msg);
        push_event(&ev);
        return;
    }
    if (c == NULL) {
        if (strcmp(method, "ACK") != 0) send_response(msg, from, 481, "none", NULL);
        return;
    }
    local_tag_of(c, tag, sizeof(tag));
    if (strcmp(method, "INVITE") == 0) {
        const char *tid = store_trans(c, "REINVITE", msg);
        call_event(EV_REINVITE, c, 0, tid, msg);
    } else if (strcmp(method, "ACK") == 0) {
        call_event(EV_ACK, c, 0, NULL, msg);
    } else if (strcmp(method, "BYE") == 0) {
        send_response(msg, from, 200, tag, NULL);
        call_event(EV_DISCONNECT, c, 200, NULL, NULL);
        end_call(c);
    } else if (strcmp(method, "CANCEL") == 0) {
        server_trans *t = pending_invite(c);
        send_response(msg, from, 200, tag, NULL);
        if (t) send_response(t->request, from, 487, tag, NULL);
        call_event(EV_DISCONNECT, c, 487, NULL, NULL);
        end_call(c);
    } else {
        send_response(msg, from, 200, tag, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_sipMakeCall(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jstring extra,
    jstring dest, jstring user_info, jstring sdp, jint transport)
{
    char dst[64], *body;
    account *a = account_of(env, acc_id);
    if (a == NULL || !a->proxy_ok) return -1;
    sip_call *c = new_call();
    if (c == NULL) return -1;
    copy_jstring(env, dest, dst, sizeof(dst));
    const char *s = (*env)->GetStringUTFChars(env, sdp, NULL);
    body = strdup(s);
    (*env)->ReleaseStringUTFChars(env, sdp, s);
    c->uac = 1;
    c->peer = a->proxy;
    snprintf(c->acc, sizeof(c->acc), "%s", a->id);
    snprintf(c->target, sizeof(c->target), "sip:%s@%s", dst, a->domain);
    snprintf(c->call_id, sizeof(c->call_id), "call-%d-%ld@%d", c->id, (long)time(NULL), bound_port);
    snprintf(c->local_hdr, sizeof(c->local_hdr), "<sip:%s@%s>;tag=uac%d", a->id, a->domain, c->id);
    snprintf(c->remote_hdr, sizeof(c->remote_hdr), "<sip:%s@%s>", dst, a->domain);
    c->cseq = c->invite_cseq = 1;
    new_branch(c);
    send_request(c, "INVITE", c->cseq, body);
    free(body);
    return c->id;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_answerCall(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint call_id,
    jstring t_id, jint code, jstring sdp)
{
    char tid[32], tag[64], body[4096];
    sip_call *c = call_by_id(call_id);
    if (c == NULL) return -1;
    copy_jstring(env, t_id, tid, sizeof(tid));
    copy_jstring(env, sdp, body, sizeof(body));
    for (int i = 0; i < MAX_TRANS; i++) {
        server_trans *t = &trans[i];
        if (!t->used || t->call != c->id || strcmp(t->tid, tid) != 0) continue;
        local_tag_of(c, tag, sizeof(tag));
        send_response(t->request, &c->peer, code, tag, body);
        if (code >= 200) {
            int initial = strcmp(t->method, "INVITE") == 0;
            free(t->request);
            t->used = 0;
            if (initial && code < 300) c->answered = 1;
            if (initial && code >= 300) end_call(c);
        }
        return 1;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_answerQuery(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint call_id,
    jstring t_id, jint code, jstring sdp)
{
    return Java_com_talradex_c_LibSip_answerCall(env, thiz, ep, acc_id, call_id, t_id, code, sdp);
}

/* BYE for an established call, CANCEL for an unanswered outgoing one, 480 for an unanswered incoming one. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_disconnectCall(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint call_id)
{
    sip_call *c = call_by_id(call_id);
    if (c == NULL) return -1;
    if (c->answered) {
        c->cseq++;
        new_branch(c);
        send_request(c, "BYE", c->cseq, NULL);
    } else if (c->uac) {
        send_request(c, "CANCEL", c->invite_cseq, NULL);
    } else {
        char tag[64];
        server_trans *t = pending_invite(c);
        local_tag_of(c, tag, sizeof(tag));
        if (t) send_response(t->request, &c->peer, 480, tag, NULL);
    }
    end_call(c);
    return 1;
}

static int send_reinvite(sip_call *c, const char *sdp)
{
    c->cseq++;
    c->invite_cseq = c->cseq;
    new_branch(c);
    send_request(c, "INVITE", c->cseq, sdp);
    return 1;
}

/* ------------------------------------------------------------------ SDP */

static int build_sdp(char *out, size_t size, const char *addr, int port, const char *pts, int dtmf_pt, int direction)
{
    static const char *dirs[] = {"sendrecv", "sendrecv", "sendonly", "recvonly", "inactive"};
    char maps[512] = "";
    char list[64];
    snprintf(list, sizeof(list), "%s", pts);
    for (char *p = strtok(list, " "); p; p = strtok(NULL, " ")) {
        int pt = atoi(p);
        char line[96];
        snprintf(line, sizeof(line), "a=rtpmap:%d %s/8000\r\n", pt, pt == 8 ? "PCMA" : pt == 0 ? "PCMU" : "telephone-event");
        strcat(maps, line);
    }
    if (dtmf_pt > 0) {
        char line[96];
        snprintf(line, sizeof(line), "a=fmtp:%d 0-15\r\n", dtmf_pt);
        strcat(maps, line);
    }
    return snprintf(out, size,
                    "v=0\r\no=phone %ld 1 IN IP4 %s\r\ns=call\r\nc=IN IP4 %s\r\nt=0 0\r\nm=audio %d RTP/AVP %s\r\n%sa=ptime:20\r\na=%s\r\n",
                    (long)time(NULL), addr, addr, port, pts, maps, dirs[direction >= 1 && direction <= 4 ? direction : 1]);
}

JNIEXPORT jstring JNICALL Java_com_talradex_c_LibSip_buildAudioSdpOffer(JNIEnv *env, jobject thiz, jint codec_type, jint port,
    jboolean flag_a, jboolean is711, jboolean flag_b, jboolean flag_c, jstring local_addr, jint buf_len, jint direction)
{
    char addr[64], sdp[2048];
    copy_jstring(env, local_addr, addr, sizeof(addr));
    build_sdp(sdp, sizeof(sdp), addr, port, is711 ? "8 0 101" : "8 101", 101, direction);
    return (*env)->NewStringUTF(env, sdp);
}

JNIEXPORT jstring JNICALL Java_com_talradex_c_LibSip_getAuSdpAnswer2(JNIEnv *env, jobject thiz, jint port, jstring local_addr, jint buf_len,
    jint out_codec, jint remote_codec, jint dtmf_type, jint direction)
{
    char addr[64], sdp[2048], pts[32];
    copy_jstring(env, local_addr, addr, sizeof(addr));
    if (dtmf_type > 0) snprintf(pts, sizeof(pts), "%d %d", out_codec, dtmf_type);
    else snprintf(pts, sizeof(pts), "%d", out_codec);
    build_sdp(sdp, sizeof(sdp), addr, port, pts, dtmf_type, direction);
    return (*env)->NewStringUTF(env, sdp);
}

/* Parses an offer and answers through getRemoteOfferAnalysisAv3: address, port, the first
 * offered payload type this side takes (8 PCMA; 0 PCMU when allowed; -1 none), the
 * telephone-event type and the direction (1 sendrecv, 2 sendonly, 3 recvonly, 4 inactive). */
JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_remoteOfferAnalysisAv3(JNIEnv *env, jobject thiz, jint g711_flag, jint flag_a,
    jint g711u_flag, jint gsm_flag, jint flag_b, jstring offered, jint func_div, jint call_id)
{
    char sdp[4096], addr[64] = "", *line, *save;
    int port = 0, codec = -1, dtmf = 0, dir = 1;
    copy_jstring(env, offered, sdp, sizeof(sdp));
    for (line = strtok_r(sdp, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        if (strncmp(line, "c=IN IP4 ", 9) == 0) snprintf(addr, sizeof(addr), "%s", line + 9);
        else if (strncmp(line, "m=audio ", 8) == 0) {
            char *p = line + 8;
            port = atoi(p);
            p = strstr(p, "RTP/AVP");
            for (p = p ? p + 7 : NULL; p && *p; ) {
                int pt = (int)strtol(p, &p, 10);
                if (codec < 0 && (pt == 8 || (pt == 0 && g711u_flag))) codec = pt;
                while (*p == ' ') p++;
            }
        } else if (strncmp(line, "a=rtpmap:", 9) == 0 && strstr(line, "telephone-event")) dtmf = atoi(line + 9);
        else if (strcmp(line, "a=sendonly") == 0) dir = 2;
        else if (strcmp(line, "a=recvonly") == 0) dir = 3;
        else if (strcmp(line, "a=inactive") == 0) dir = 4;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, "getRemoteOfferAnalysisAv3", "(Ljava/lang/String;Ljava/lang/String;IIIIIIIIIII)V");
    (*env)->CallVoidMethod(env, thiz, cb, NULL, addr[0] ? (*env)->NewStringUTF(env, addr) : NULL, 0, port, -1, codec, -1, codec,
                           dtmf, 0, dir, func_div, call_id);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_holdCall(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint call_id,
    jint sess, jint audio_port, jint codec, jstring local_addr)
{
    char addr[64], sdp[2048], pts[16];
    sip_call *c = call_by_id(call_id);
    if (c == NULL || !c->answered) return -1;
    copy_jstring(env, local_addr, addr, sizeof(addr));
    snprintf(pts, sizeof(pts), "%d 101", codec >= 0 ? codec : 8);
    build_sdp(sdp, sizeof(sdp), addr, audio_port, pts, 101, 2);
    return send_reinvite(c, sdp);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_retrieveCall(JNIEnv *env, jobject thiz, jint ep, jstring acc_id, jint call_id, jstring sdp)
{
    char body[4096];
    sip_call *c = call_by_id(call_id);
    if (c == NULL || !c->answered) return -1;
    copy_jstring(env, sdp, body, sizeof(body));
    return send_reinvite(c, body);
}

/* ------------------------------------------------------------------ RTP */

#define MAX_SESSIONS 4
#define FRAME 160 /* samples in 20 ms at 8 kHz */
#define QUEUE 25

typedef struct {
    int used, sock, port, codec, dtmf_pt, direction, running;
    struct sockaddr_in remote;
    int remote_ok;
    unsigned short seq;
    unsigned int ts, ssrc;
    long long next_tx, next_rx;
    short queue[QUEUE][FRAME];
    int qhead, qcount;
    short last_tx[FRAME];
} rtp_session;

static rtp_session sessions[MAX_SESSIONS];
static pthread_mutex_t rtp_lock = PTHREAD_MUTEX_INITIALIZER;
static int abnormal_count, under_repeat;
static FILE *rec_file;
static long rec_bytes;

/* G.711 (ITU-T): 16-bit linear <-> A-law / u-law */
static unsigned char linear_to_alaw(int pcm)
{
    int mask = pcm >= 0 ? 0xD5 : 0x55, seg = 0;
    if (pcm < 0) pcm = -pcm - 1;
    if (pcm > 32767) pcm = 32767;
    pcm >>= 3;
    while (seg < 8 && pcm > (0x1F << seg)) seg++;
    unsigned char aval = seg >= 8 ? 0x7F : (unsigned char)((seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F));
    return aval ^ mask;
}

static short alaw_to_linear(unsigned char a)
{
    a ^= 0x55;
    int t = (a & 0x0F) << 4, seg = (a & 0x70) >> 4;
    t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
    return (short)((a & 0x80) ? t : -t);
}

static unsigned char linear_to_ulaw(int pcm)
{
    int sign = 0, seg = 0;
    if (pcm < 0) { pcm = -pcm; sign = 0x80; }
    if (pcm > 32635) pcm = 32635;
    pcm += 0x84;
    for (int v = pcm >> 7; v > 1 && seg < 7; v >>= 1) seg++;
    return (unsigned char)~(sign | (seg << 4) | ((pcm >> (seg + 3)) & 0x0F));
}

static short ulaw_to_linear(unsigned char u)
{
    u = ~u;
    int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (short)((u & 0x80) ? 0x84 - t : t - 0x84);
}

static rtp_session *session(int id)
{
    return id >= 1 && id <= MAX_SESSIONS && sessions[id - 1].used ? &sessions[id - 1] : NULL;
}

static void set_remote(rtp_session *s, const char *addr, int port)
{
    memset(&s->remote, 0, sizeof(s->remote));
    s->remote.sin_family = AF_INET;
    s->remote.sin_port = htons(port);
    s->remote_ok = port > 0 && inet_pton(AF_INET, addr, &s->remote.sin_addr) == 1 && (ntohl(s->remote.sin_addr.s_addr) >> 24) == 127;
}

/* Waits for the next 20 ms tick of a clock, as the sound card would. */
static void pace(long long *next)
{
    long long now = now_ms();
    if (*next == 0 || now - *next > 200) *next = now;
    if (*next > now) usleep((useconds_t)((*next - now) * 1000));
    *next += 20;
}

static int port_free(int port)
{
    struct sockaddr_in a;
    int s = socket(AF_INET, SOCK_DGRAM, 0), ok;
    memset(&a, 0, sizeof(a));
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    ok = bind(s, (struct sockaddr *)&a, sizeof(a)) == 0;
    close(s);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_GetFreePort(JNIEnv *env, jobject thiz)
{
    if (rtp_next < rtp_min || rtp_next > rtp_max) rtp_next = rtp_min;
    for (int i = 0; i <= rtp_max - rtp_min; i += 2) {
        int port = rtp_next;
        rtp_next += 2;
        if (rtp_next > rtp_max) rtp_next = rtp_min;
        if (port_free(port)) return port;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_createRtpSessionAudio2(JNIEnv *env, jobject thiz, jint port, jint codec, jint remote_codec,
    jint min_jitt, jint max_jitt, jint remote_port, jstring remote_addr, jint remote_dtmf, jint rfc2833, jint direction)
{
    char addr[64];
    struct sockaddr_in local;
    copy_jstring(env, remote_addr, addr, sizeof(addr));
    pthread_mutex_lock(&rtp_lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        rtp_session *s = &sessions[i];
        if (s->used) continue;
        memset(s, 0, sizeof(*s));
        s->sock = socket(AF_INET, SOCK_DGRAM, 0);
        memset(&local, 0, sizeof(local));
        local.sin_family = AF_INET;
        local.sin_port = htons(port);
        if (s->sock < 0 || bind(s->sock, (struct sockaddr *)&local, sizeof(local)) != 0) {
            if (s->sock >= 0) close(s->sock);
            pthread_mutex_unlock(&rtp_lock);
            return -1;
        }
        fcntl(s->sock, F_SETFL, O_NONBLOCK);
        s->used = 1;
        s->port = port;
        s->codec = codec;
        s->dtmf_pt = remote_dtmf > 0 ? remote_dtmf : 101;
        s->direction = direction;
        s->ssrc = (unsigned int)(now_ms() * 2654435761u) ^ (unsigned int)port;
        set_remote(s, addr, remote_port);
        pthread_mutex_unlock(&rtp_lock);
        return i + 1;
    }
    pthread_mutex_unlock(&rtp_lock);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_rtpGetJitterId(JNIEnv *env, jobject thiz, jshort sess) { return sess; }

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpSessionStart(JNIEnv *env, jobject thiz, jshort sess)
{
    rtp_session *s = session(sess);
    if (s) s->running = 1;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpSessionStop(JNIEnv *env, jobject thiz, jshort sess)
{
    rtp_session *s = session(sess);
    if (s) s->running = 0;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_closeRtpSession(JNIEnv *env, jobject thiz, jshort sess)
{
    pthread_mutex_lock(&rtp_lock);
    rtp_session *s = session(sess);
    if (s) { close(s->sock); s->used = 0; }
    pthread_mutex_unlock(&rtp_lock);
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpSetDirection(JNIEnv *env, jobject thiz, jshort sess, jint direction)
{
    rtp_session *s = session(sess);
    if (s) s->direction = direction;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpSetRemoteAddr(JNIEnv *env, jobject thiz, jshort sess, jstring addr, jint port)
{
    char a[64];
    rtp_session *s = session(sess);
    copy_jstring(env, addr, a, sizeof(a));
    if (s) set_remote(s, a, port);
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpUpdateAudioCodec2(JNIEnv *env, jobject thiz, jshort sess, jint codec, jint remote_codec, jint dtmf)
{
    rtp_session *s = session(sess);
    if (s == NULL) return;
    s->codec = codec;
    if (dtmf > 0) s->dtmf_pt = dtmf;
}

static void rtp_send(rtp_session *s, int pt, int marker, const unsigned char *payload, int len, unsigned int ts)
{
    unsigned char pkt[12 + 512];
    if (!s->remote_ok || len > 512) return;
    pkt[0] = 0x80;
    pkt[1] = (unsigned char)((marker ? 0x80 : 0) | (pt & 0x7F));
    pkt[2] = s->seq >> 8; pkt[3] = s->seq & 0xFF;
    pkt[4] = ts >> 24; pkt[5] = ts >> 16; pkt[6] = ts >> 8; pkt[7] = ts;
    pkt[8] = s->ssrc >> 24; pkt[9] = s->ssrc >> 16; pkt[10] = s->ssrc >> 8; pkt[11] = s->ssrc;
    memcpy(pkt + 12, payload, len);
    s->seq++;
    sendto(s->sock, pkt, 12 + len, 0, (struct sockaddr *)&s->remote, sizeof(s->remote));
}

/* One frame of microphone audio out of session s (when its direction sends). */
static void tx_frame(rtp_session *s, const short *pcm, int n)
{
    unsigned char payload[FRAME];
    if (n > FRAME) n = FRAME;
    memcpy(s->last_tx, pcm, n * sizeof(short));
    if (s->running && (s->direction == 1 || s->direction == 2)) {
        for (int i = 0; i < n; i++) payload[i] = s->codec == 0 ? linear_to_ulaw(pcm[i]) : linear_to_alaw(pcm[i]);
        rtp_send(s, s->codec == 0 ? 0 : 8, 0, payload, n, s->ts);
    }
    s->ts += n;
}

/* Reads what has arrived on session s into its queue of decoded frames. */
static void rx_drain(rtp_session *s)
{
    unsigned char pkt[2048];
    struct sockaddr_in from;
    socklen_t len = sizeof(from);
    ssize_t n;
    while ((n = recvfrom(s->sock, pkt, sizeof(pkt), 0, (struct sockaddr *)&from, &len)) > 12) {
        len = sizeof(from);
        if (!s->remote_ok && (ntohl(from.sin_addr.s_addr) >> 24) == 127) { s->remote = from; s->remote_ok = 1; }
        int pt = pkt[1] & 0x7F, count = (int)n - 12;
        if (pt != 0 && pt != 8) continue;
        if (s->qcount == QUEUE) { s->qhead = (s->qhead + 1) % QUEUE; s->qcount--; }
        short *frame = s->queue[(s->qhead + s->qcount) % QUEUE];
        memset(frame, 0, sizeof(short) * FRAME);
        for (int i = 0; i < count && i < FRAME; i++) frame[i] = pt == 0 ? ulaw_to_linear(pkt[12 + i]) : alaw_to_linear(pkt[12 + i]);
        s->qcount++;
    }
}

/* The next received frame of s (silence when none came); 1 when a frame was there. */
static int rx_frame(rtp_session *s, short *out)
{
    rx_drain(s);
    memset(out, 0, sizeof(short) * FRAME);
    if (s->direction == 2 || s->direction == 4) { s->qcount = 0; return 1; }
    if (s->qcount == 0) return 0;
    memcpy(out, s->queue[s->qhead], sizeof(short) * FRAME);
    s->qhead = (s->qhead + 1) % QUEUE;
    s->qcount--;
    return 1;
}

static short clamp(int v)
{
    return (short)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
}

static void record_frame(const short *rx, const short *tx)
{
    short mix[FRAME];
    if (rec_file == NULL) return;
    for (int i = 0; i < FRAME; i++) mix[i] = clamp(rx[i] + tx[i]);
    rec_bytes += fwrite(mix, 1, sizeof(mix), rec_file);
}

static jint deliver(JNIEnv *env, jbyteArray buf, const short *frame, int ok)
{
    if (ok) under_repeat = 0;
    else { abnormal_count++; under_repeat++; }
    jsize len = (*env)->GetArrayLength(env, buf);
    int bytes = len < FRAME * 2 ? len : FRAME * 2;
    (*env)->SetByteArrayRegion(env, buf, 0, bytes, (const jbyte *)frame);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_pushToEncoder(JNIEnv *env, jobject thiz, jshort sess, jbyteArray buf, jint index, jint size, jint gain)
{
    short pcm[FRAME];
    rtp_session *s = session(sess);
    if (s == NULL) return;
    int n = size / 2 > FRAME ? FRAME : size / 2;
    (*env)->GetByteArrayRegion(env, buf, index, n * 2, (jbyte *)pcm);
    pace(&s->next_tx);
    tx_frame(s, pcm, n);
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_getFrame2(JNIEnv *env, jobject thiz, jbyteArray buf, jshort sess, jint jitter, jint gain)
{
    short frame[FRAME];
    rtp_session *s = session(sess);
    if (s == NULL) { usleep(20000); memset(frame, 0, sizeof(frame)); return deliver(env, buf, frame, 0); }
    pace(&s->next_rx);
    int ok = rx_frame(s, frame);
    record_frame(frame, s->last_tx);
    return deliver(env, buf, frame, ok);
}

/* Nothing to switch on: the app mixes through getMixFrame and pushToConfEncoder once in conference. */
JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_start3Way(JNIEnv *env, jobject thiz) {}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_getMixFrame(JNIEnv *env, jobject thiz, jbyteArray buf, jint s1, jint j1, jint s2, jint j2, jint gain)
{
    short a[FRAME], b[FRAME], mix[FRAME], tx[FRAME];
    rtp_session *x = session(s1), *y = session(s2);
    if (x == NULL || y == NULL) return Java_com_talradex_c_LibSip_getFrame2(env, thiz, buf, (jshort)(x ? s1 : s2), j1, gain);
    pace(&x->next_rx);
    int ok = rx_frame(x, a) | rx_frame(y, b);
    for (int i = 0; i < FRAME; i++) {
        mix[i] = clamp(a[i] + b[i]);
        tx[i] = x->last_tx[i];
    }
    record_frame(mix, tx);
    return deliver(env, buf, mix, ok);
}

/* Three-way call: each party hears the microphone plus the other party. */
JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_pushToConfEncoder(JNIEnv *env, jobject thiz, jint s1, jint s2, jbyteArray buf, jint index, jint size, jint gain)
{
    short pcm[FRAME], to_x[FRAME], to_y[FRAME];
    rtp_session *x = session(s1), *y = session(s2);
    int n = size / 2 > FRAME ? FRAME : size / 2;
    if (x == NULL || y == NULL) { Java_com_talradex_c_LibSip_pushToEncoder(env, thiz, (jshort)(x ? s1 : s2), buf, index, size, gain); return; }
    (*env)->GetByteArrayRegion(env, buf, index, n * 2, (jbyte *)pcm);
    pace(&x->next_tx);
    for (int i = 0; i < n; i++) {
        int last_x = x->qcount ? x->queue[x->qhead][i] : 0, last_y = y->qcount ? y->queue[y->qhead][i] : 0;
        to_x[i] = clamp(pcm[i] + last_y);
        to_y[i] = clamp(pcm[i] + last_x);
    }
    tx_frame(x, to_x, n);
    tx_frame(y, to_y, n);
}

/* RFC 2833: the key's event on the session's telephone-event type, three updates and three ends. */
JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_rtpSendDtmf(JNIEnv *env, jobject thiz, jshort sess, jchar digit)
{
    rtp_session *s = session(sess);
    if (s == NULL) return;
    int event = digit >= '0' && digit <= '9' ? digit - '0' : digit == '*' ? 10 : digit == '#' ? 11 : -1;
    if (event < 0) return;
    unsigned int ts = s->ts;
    for (int i = 0; i < 6; i++) {
        int duration = (i < 3 ? i + 1 : 3) * FRAME;
        unsigned char p[4] = {(unsigned char)event, (unsigned char)((i >= 3 ? 0x80 : 0) | 10), (unsigned char)(duration >> 8), (unsigned char)duration};
        rtp_send(s, s->dtmf_pt, i == 0, p, 4, ts);
    }
}

static void wav_header(FILE *f, long data)
{
    unsigned char h[44] = "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\x01\0\x40\x1f\0\0\x80\x3e\0\0\x02\0\x10\0data";
    long riff = data + 36;
    for (int i = 0; i < 4; i++) { h[4 + i] = (riff >> (8 * i)) & 0xFF; h[40 + i] = (data >> (8 * i)) & 0xFF; }
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

/* Records both directions of the call, mixed, as 8 kHz 16-bit mono WAV. */
JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_recordStart(JNIEnv *env, jobject thiz, jstring path)
{
    char p[512];
    copy_jstring(env, path, p, sizeof(p));
    if (rec_file) return -1;
    rec_file = fopen(p, "wb");
    if (rec_file == NULL) return -1;
    rec_bytes = 0;
    wav_header(rec_file, 0);
    return 1;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_recordStop(JNIEnv *env, jobject thiz)
{
    if (rec_file == NULL) return;
    wav_header(rec_file, rec_bytes);
    fclose(rec_file);
    rec_file = NULL;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_getAbnormalCount(JNIEnv *env, jobject thiz)
{
    int n = abnormal_count; /* missing frames since the last look */
    abnormal_count = 0;
    return n;
}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_getUnderRepeat(JNIEnv *env, jobject thiz) { return under_repeat; }

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_resetFrame(JNIEnv *env, jobject thiz)
{
    for (int i = 0; i < MAX_SESSIONS; i++) sessions[i].qcount = 0;
    abnormal_count = under_repeat = 0;
}

JNIEXPORT void JNICALL Java_com_talradex_c_LibSip_initVoiceDec(JNIEnv *env, jobject thiz) {}

JNIEXPORT jint JNICALL Java_com_talradex_c_LibSip_setEarlyMediaFlag(JNIEnv *env, jobject thiz, jint flag) { return 1; }
