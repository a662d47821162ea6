/*
 * Stand-in for libshalcore_android_probe, the native TUN engine behind NativeShalCoreProbe: only the
 * natives the VPN connect path and the mini flow loop call (init, start on a TUN descriptor, protect
 * probe, counters, stop, shutdown, one-flow proof). A reader thread takes packets from the descriptor,
 * classifies each as ru.obtavel.android.nativecore.PacketClass names them and counts them; nothing is
 * forwarded. The one-flow proof makes a real protected HTTP request; the system property
 * shalcore.probe.one_flow_target ("host:port") points it at a server of this machine.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { TCP_SYN, DNS_UDP53, DOT_TCP853, UDP_QUIC, UDP_UNKNOWN, IPV6_UNKNOWN, FRAGMENT, UNKNOWN, CLASS_COUNT };
static const char *CLASS_KEYS[CLASS_COUNT] = {
    "tcp_syn_count", "dns_udp53_count", "dot_tcp853_count", "udp_quic_reject_count",
    "udp_unknown_count", "ipv6_reject_count", "fragment_count", "unknown_count"};

static long class_counts[CLASS_COUNT];
static long tun_read_count, tun_read_bytes, fd_received, fd_validated, protect_success, protect_error, cleanup_success;
static volatile int running;
static int tun_fd = -1;
static pthread_t reader;
static int reader_started;

static void add(long *counter, long n) { __atomic_add_fetch(counter, n, __ATOMIC_RELAXED); }
static long get(long *counter) { return __atomic_load_n(counter, __ATOMIC_RELAXED); }

static int classify(const unsigned char *p, ssize_t n) {
    if (n < 1) return UNKNOWN;
    if ((p[0] >> 4) == 6) return IPV6_UNKNOWN;
    if ((p[0] >> 4) != 4 || n < 20) return UNKNOWN;
    int ihl = (p[0] & 0x0f) * 4;
    int frag = (p[6] << 8) | p[7];
    if ((frag & 0x2000) || (frag & 0x1fff)) return FRAGMENT;
    if (n < ihl + 4) return UNKNOWN;
    int dport = (p[ihl + 2] << 8) | p[ihl + 3];
    if (p[9] == 6) {
        if (dport == 853) return DOT_TCP853;
        if (n >= ihl + 14 && (p[ihl + 13] & 0x12) == 0x02) return TCP_SYN;
        return UNKNOWN;
    }
    if (p[9] == 17) {
        if (dport == 53) return DNS_UDP53;
        if (dport == 443) return UDP_QUIC;
        return UDP_UNKNOWN;
    }
    return UNKNOWN;
}

static void *read_loop(void *unused) {
    unsigned char buf[65536];
    (void) unused;
    while (running) {
        struct pollfd pfd = {tun_fd, POLLIN, 0};
        int ready = poll(&pfd, 1, 200);
        if (ready <= 0) continue;
        if (pfd.revents & (POLLHUP | POLLERR | POLLNVAL)) break;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) continue;
        add(&tun_read_count, 1);
        add(&tun_read_bytes, n);
        add(&class_counts[classify(buf, n)], 1);
    }
    return NULL;
}

static void stop_loop(void) {
    running = 0;
    if (reader_started) {
        pthread_join(reader, NULL);
        reader_started = 0;
    }
    if (tun_fd >= 0) {
        cleanup_success = close(tun_fd) == 0;
        tun_fd = -1;
    }
}

JNIEXPORT void JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeInit(JNIEnv *env, jclass cls) {
    stop_loop();
    memset(class_counts, 0, sizeof class_counts);
    tun_read_count = tun_read_bytes = fd_received = fd_validated = protect_success = protect_error = cleanup_success = 0;
}

JNIEXPORT void JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeStartTunFd(JNIEnv *env, jclass cls, jint fd) {
    stop_loop();
    fd_received = 1;
    if (fd < 0 || fcntl(fd, F_GETFD) < 0) return;
    fd_validated = 1;
    tun_fd = fd;
    running = 1;
    reader_started = pthread_create(&reader, NULL, read_loop, NULL) == 0;
}

static jboolean protect_fd(JNIEnv *env, jobject bridge, int fd) {
    if (bridge == NULL) return JNI_FALSE;
    jclass type = (*env)->GetObjectClass(env, bridge);
    jmethodID method = (*env)->GetMethodID(env, type, "protectSocketFd", "(I)Z");
    jboolean ok = method != NULL && (*env)->CallBooleanMethod(env, bridge, method, fd);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = JNI_FALSE;
    }
    add(ok ? &protect_success : &protect_error, 1);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeProbeProtectSocket(JNIEnv *env, jclass cls, jobject bridge) {
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return JNI_FALSE;
    jboolean ok = protect_fd(env, bridge, fd);
    close(fd);
    return ok;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeGetCounters(JNIEnv *env, jclass cls) {
    char json[2048];
    int n = snprintf(json, sizeof json,
        "{\"native_probe_available\":true,\"tun_running\":%s,\"native_tun_fd_received\":%ld,"
        "\"native_tun_fd_validated\":%ld,\"native_tun_fd_dup_used\":%ld,\"protect_success_count\":%ld,"
        "\"protect_error_count\":%ld,\"hev_tun_read_count\":%ld,\"tun_read_bytes\":%ld,\"native_cleanup_success\":%ld",
        running ? "true" : "false", fd_received, fd_validated, fd_validated, get(&protect_success),
        get(&protect_error), get(&tun_read_count), get(&tun_read_bytes), cleanup_success);
    for (int i = 0; i < CLASS_COUNT; i++) {
        n += snprintf(json + n, sizeof json - n, ",\"%s\":%ld", CLASS_KEYS[i], get(&class_counts[i]));
    }
    snprintf(json + n, sizeof json - n, ",\"payload_logged\":false}");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeStop(JNIEnv *env, jclass cls) {
    stop_loop();
}

JNIEXPORT void JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeShutdown(JNIEnv *env, jclass cls) {
    Java_ru_obtavel_android_NativeShalCoreProbe_nativeInit(env, cls);
}

/* The setting that points the one-flow proof at this machine, or NULL. */
static char *one_flow_target(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
        (*env)->NewStringUTF(env, "shalcore.probe.one_flow_target"));
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeRunOneFlowProof(
        JNIEnv *env, jclass cls, jstring jhost, jint port, jstring jpath, jobject bridge, jstring jrun) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *run = (*env)->GetStringUTFChars(env, jrun, NULL);
    char connect_host[256], port_text[16];
    snprintf(connect_host, sizeof connect_host, "%s", host);
    snprintf(port_text, sizeof port_text, "%d", port);
    char *target = one_flow_target(env);
    if (target != NULL && strrchr(target, ':') != NULL) {
        char *colon = strrchr(target, ':');
        *colon = 0;
        snprintf(connect_host, sizeof connect_host, "%s", target);
        snprintf(port_text, sizeof port_text, "%s", colon + 1);
    }
    free(target);
    long connected = 0, written = 0, read_ok = 0;
    int status = 0;
    const char *error = "none";
    jboolean protected_ok = JNI_FALSE;
    struct addrinfo hints = {0}, *addr = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(connect_host, port_text, &hints, &addr) != 0 || addr == NULL) {
        error = "resolve_failed";
    } else if ((fd = socket(addr->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0) {
        error = "socket_failed";
    } else {
        struct timeval timeout = {5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        protected_ok = protect_fd(env, bridge, fd);
        if (!protected_ok) {
            error = "protect_failed";
        } else if (connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
            error = "connect_failed";
        } else {
            connected = 1;
            char request[1024], response[512];
            int len = snprintf(request, sizeof request,
                "GET %s HTTP/1.1\r\nHost: %s\r\nConnection: close\r\nUser-Agent: shalcore-probe\r\n\r\n", path, host);
            if (write(fd, request, len) == len) {
                written = 1;
                ssize_t got = read(fd, response, sizeof response - 1);
                if (got > 0) {
                    response[got] = 0;
                    read_ok = 1;
                    if (sscanf(response, "HTTP/%*s %d", &status) != 1) error = "bad_response";
                } else {
                    error = "read_failed";
                }
            } else {
                error = "write_failed";
            }
        }
    }
    if (fd >= 0) close(fd);
    if (addr != NULL) freeaddrinfo(addr);
    char json[1024];
    snprintf(json, sizeof json,
        "{\"proof_run_id\":\"%s\",\"native_flow_protect_success\":%s,\"native_flow_connect_success_count\":%ld,"
        "\"native_flow_write_success_count\":%ld,\"native_flow_read_success_count\":%ld,"
        "\"native_flow_http_status_class\":\"%s\",\"native_flow_error_class\":\"%s\",\"payload_logged\":false}",
        run, protected_ok ? "true" : "false", connected, written, read_ok,
        status >= 200 && status < 300 ? "2xx" : status >= 300 && status < 400 ? "3xx"
            : status >= 400 && status < 500 ? "4xx" : status >= 500 ? "5xx" : "none", error);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jrun, run);
    return (*env)->NewStringUTF(env, json);
}
