/*
 * Stand-in for libshalconnectip_poc, the native side of ru.obtavel.android.ConnectIpNativeProof.
 * Plain UDP, no QUIC or MASQUE: each proof opens (or takes) a UDP socket to the endpoint it is given
 * ("https://host:port/path" or "host:port"), sends, waits up to the timeout, receives and counts, and
 * returns the JSON the Java callers read. Host names are resolved through the JVM (so the JVM's
 * hosts-file setting applies). Sockets made by prepare are kept under positive handles.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_HANDLES 64
#define BUF 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int handles[MAX_HANDLES]; /* fd + 1; 0 = free */
static struct sockaddr_storage dests[MAX_HANDLES];
static long st_sockets, st_sessions, st_sent, st_received, st_bytes_sent, st_bytes_received, st_timeouts, st_errors,
    st_dns_queries, st_dns_answers, st_ok, st_fail;

#define COUNT(x, n) do { pthread_mutex_lock(&lock); (x) += (n); pthread_mutex_unlock(&lock); } while (0)

static jstring out(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static jstring out(JNIEnv *env, const char *fmt, ...) {
    char text[BUF * 2];
    va_list args;
    va_start(args, fmt);
    vsnprintf(text, sizeof text, fmt, args);
    va_end(args);
    return (*env)->NewStringUTF(env, text);
}

static jstring fail(JNIEnv *env, const char *kind, jlong handle, const char *error_class) {
    COUNT(st_fail, 1);
    return out(env, "{\"status\":\"FAIL\",\"kind\":\"%s\",\"handle\":%lld,\"error_class\":\"%s\"}", kind,
               (long long) handle, error_class);
}

/* Endpoint "scheme://host:port/path", "host:port" or "[v6]:port" -> address, via InetAddress.getByName. */
static int resolve(JNIEnv *env, const char *endpoint, struct sockaddr_storage *addr) {
    const char *start = strstr(endpoint, "://");
    start = start ? start + 3 : endpoint;
    char host[256];
    size_t len = strcspn(start, "/?#");
    if (len == 0 || len >= sizeof host) return -1;
    memcpy(host, start, len);
    host[len] = 0;
    int port = 443;
    char *colon = strrchr(host, ':');
    if (colon && (host[0] != '[' || colon > strchr(host, ']'))) {
        port = atoi(colon + 1);
        *colon = 0;
    }
    char *name = host;
    if (name[0] == '[') {
        name++;
        name[strcspn(name, "]")] = 0;
    }
    jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
    jmethodID by_name = (*env)->GetStaticMethodID(env, cls, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
    jmethodID get_address = (*env)->GetMethodID(env, cls, "getAddress", "()[B");
    jobject inet = (*env)->CallStaticObjectMethod(env, cls, by_name, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env) || inet == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jbyteArray raw = (*env)->CallObjectMethod(env, inet, get_address);
    jsize n = (*env)->GetArrayLength(env, raw);
    memset(addr, 0, sizeof *addr);
    if (n == 4) {
        struct sockaddr_in *v4 = (struct sockaddr_in *) addr;
        v4->sin_family = AF_INET;
        v4->sin_port = htons(port);
        (*env)->GetByteArrayRegion(env, raw, 0, 4, (jbyte *) &v4->sin_addr);
    } else {
        struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) addr;
        v6->sin6_family = AF_INET6;
        v6->sin6_port = htons(port);
        (*env)->GetByteArrayRegion(env, raw, 0, 16, (jbyte *) &v6->sin6_addr);
    }
    return 0;
}

static socklen_t addr_len(const struct sockaddr_storage *addr) {
    return addr->ss_family == AF_INET ? sizeof(struct sockaddr_in) : sizeof(struct sockaddr_in6);
}

static int fd_of(jlong handle) {
    if (handle <= 0 || handle > MAX_HANDLES) return -1;
    pthread_mutex_lock(&lock);
    int fd = handles[handle - 1] - 1;
    pthread_mutex_unlock(&lock);
    return fd;
}

static void release(jlong handle) {
    int fd = fd_of(handle);
    if (fd < 0) return;
    pthread_mutex_lock(&lock);
    handles[handle - 1] = 0;
    pthread_mutex_unlock(&lock);
    close(fd);
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Waits up to timeout_ms for one datagram. Returns its length, -1 on timeout, -2 on error. */
static int receive(int fd, unsigned char *buf, int timeout_ms) {
    struct pollfd p = {fd, POLLIN, 0};
    int ready = poll(&p, 1, timeout_ms < 0 ? 0 : timeout_ms);
    if (ready == 0) {
        COUNT(st_timeouts, 1);
        return -1;
    }
    int n = ready < 0 ? -1 : (int) recv(fd, buf, BUF, 0);
    if (n < 0) {
        COUNT(st_errors, 1);
        return -2;
    }
    COUNT(st_received, 1);
    COUNT(st_bytes_received, n);
    return n;
}

static int send_to(int fd, const struct sockaddr_storage *dest, const void *data, size_t len) {
    int n = (int) sendto(fd, data, len, 0, (const struct sockaddr *) dest, addr_len(dest));
    if (n < 0) {
        COUNT(st_errors, 1);
        return -1;
    }
    COUNT(st_sent, 1);
    COUNT(st_bytes_sent, n);
    return n;
}

/* Sends payload to the endpoint and expects it back unchanged within the timeout. */
static jstring echo_proof(JNIEnv *env, const char *kind, int fd, jlong handle, const char *endpoint,
                          const unsigned char *payload, size_t len, int connect_first, int timeout_ms) {
    struct sockaddr_storage dest;
    unsigned char reply[BUF];
    if (resolve(env, endpoint, &dest) != 0) return fail(env, kind, handle, "endpoint_unresolved");
    if (connect_first && connect(fd, (struct sockaddr *) &dest, addr_len(&dest)) != 0) {
        return fail(env, kind, handle, "connect_failed");
    }
    long started = now_ms();
    if (send_to(fd, &dest, payload, len) < 0) return fail(env, kind, handle, "send_failed");
    int n = receive(fd, reply, timeout_ms);
    if (n == -1) return fail(env, kind, handle, "timeout");
    if (n < 0) return fail(env, kind, handle, "receive_failed");
    if ((size_t) n != len || memcmp(reply, payload, len) != 0) return fail(env, kind, handle, "reply_mismatch");
    COUNT(st_ok, 1);
    return out(env, "{\"status\":\"OK\",\"kind\":\"%s\",\"handle\":%lld,\"error_class\":\"none\",\"bytes_sent\":%zu,"
               "\"bytes_received\":%d,\"rtt_ms\":%ld}", kind, (long long) handle, len, n, now_ms() - started);
}

static jstring token_proof(JNIEnv *env, const char *kind, int fd, jlong handle, jstring endpoint, jstring token,
                           int connect_first, int timeout_ms) {
    const char *e = (*env)->GetStringUTFChars(env, endpoint, NULL);
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    char payload[1024];
    int len = snprintf(payload, sizeof payload, "SHALCIP %s %s", kind, t);
    jstring result = echo_proof(env, kind, fd, handle, e, (unsigned char *) payload,
                                len < (int) sizeof payload ? (size_t) len : sizeof payload - 1, connect_first, timeout_ms);
    (*env)->ReleaseStringUTFChars(env, endpoint, e);
    (*env)->ReleaseStringUTFChars(env, token, t);
    return result;
}

/* One DNS query (type A) for domain to the DNS endpoint; counts the A records of the answer. */
static jstring dns_proof(JNIEnv *env, const char *kind, jlong handle, jstring endpoint, jstring domain,
                         jboolean close_fd, int timeout_ms) {
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, kind, handle, "handle_invalid");
    const char *e = (*env)->GetStringUTFChars(env, endpoint, NULL);
    const char *d = (*env)->GetStringUTFChars(env, domain, NULL);
    struct sockaddr_storage dest;
    unsigned char query[512], reply[BUF];
    int ok = resolve(env, e, &dest) == 0;
    unsigned short id = (unsigned short) (now_ms() ^ getpid());
    int len = 12;
    memset(query, 0, 12);
    query[0] = id >> 8;
    query[1] = id & 0xff;
    query[2] = 0x01; /* recursion desired */
    query[5] = 1;    /* one question */
    for (const char *label = d; *label && len < 400;) {
        size_t n = strcspn(label, ".");
        if (n > 63) n = 63;
        query[len++] = (unsigned char) n;
        memcpy(query + len, label, n);
        len += n;
        label += strcspn(label, ".");
        if (*label == '.') label++;
    }
    query[len++] = 0;
    query[len++] = 0;
    query[len++] = 1; /* A */
    query[len++] = 0;
    query[len++] = 1; /* IN */
    (*env)->ReleaseStringUTFChars(env, endpoint, e);
    (*env)->ReleaseStringUTFChars(env, domain, d);
    int n = -3;
    if (ok && send_to(fd, &dest, query, len) > 0) {
        COUNT(st_dns_queries, 1);
        do {
            n = receive(fd, reply, timeout_ms);
        } while (n >= 12 && (reply[0] != query[0] || reply[1] != query[1]));
    }
    if (close_fd) release(handle);
    if (!ok) return fail(env, kind, handle, "endpoint_unresolved");
    if (n == -3) return fail(env, kind, handle, "send_failed");
    if (n == -1) return fail(env, kind, handle, "timeout");
    if (n < 12 || !(reply[2] & 0x80)) return fail(env, kind, handle, "dns_malformed");
    int rcode = reply[3] & 0x0f, answers = (reply[6] << 8) | reply[7], a_records = 0, pos = len;
    for (int i = 0; i < answers && pos + 12 <= n; i++) {
        while (pos < n && reply[pos] != 0 && (reply[pos] & 0xc0) != 0xc0) pos += reply[pos] + 1;
        pos += pos < n && reply[pos] == 0 ? 1 : 2;
        if (pos + 10 > n) break;
        if (reply[pos] == 0 && reply[pos + 1] == 1) a_records++;
        pos += 10 + ((reply[pos + 8] << 8) | reply[pos + 9]);
    }
    COUNT(st_dns_answers, a_records);
    if (rcode != 0 || a_records == 0) {
        COUNT(st_fail, 1);
    } else {
        COUNT(st_ok, 1);
    }
    return out(env, "{\"status\":\"%s\",\"kind\":\"%s\",\"handle\":%lld,\"error_class\":\"%s\",\"rcode\":%d,"
               "\"answers\":%d,\"a_records\":%d,\"bytes_sent\":%d,\"bytes_received\":%d}",
               rcode == 0 && a_records > 0 ? "OK" : "FAIL", kind, (long long) handle,
               rcode != 0 ? "dns_rcode" : a_records == 0 ? "dns_no_answer" : "none", rcode, answers, a_records, len, n);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeVersion(JNIEnv *env, jclass cls) {
    return out(env, "shalconnectip_poc-standin/1 (plain UDP)");
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeCapabilities(JNIEnv *env, jclass cls) {
    return out(env, "{\"datagram\":true,\"single_packet\":true,\"protected_socket\":true,\"controlled_dns\":true,"
               "\"real_dns\":true,\"controlled_udp\":true,\"session\":true,\"quic\":false,\"masque\":false}");
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunDatagramProof(
    JNIEnv *env, jclass cls, jstring entry_base, jstring token, jint timeout_ms) {
    struct sockaddr_storage dest;
    const char *e = (*env)->GetStringUTFChars(env, entry_base, NULL);
    int resolved = resolve(env, e, &dest);
    (*env)->ReleaseStringUTFChars(env, entry_base, e);
    if (resolved != 0) return fail(env, "datagram", -1, "endpoint_unresolved");
    int fd = socket(dest.ss_family, SOCK_DGRAM, 0);
    jstring result = token_proof(env, "datagram", fd, -1, entry_base, token, 1, timeout_ms);
    close(fd);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunSinglePacketProof(
    JNIEnv *env, jclass cls, jstring entry_base, jstring token, jbyteArray packet, jint timeout_ms) {
    struct sockaddr_storage dest;
    const char *e = (*env)->GetStringUTFChars(env, entry_base, NULL);
    if (resolve(env, e, &dest) != 0) {
        (*env)->ReleaseStringUTFChars(env, entry_base, e);
        return fail(env, "single_packet", -1, "endpoint_unresolved");
    }
    int fd = socket(dest.ss_family, SOCK_DGRAM, 0);
    jsize len = (*env)->GetArrayLength(env, packet);
    unsigned char *data = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *) data);
    jstring result = echo_proof(env, "single_packet", fd, -1, e, data, len, 1, timeout_ms);
    free(data);
    close(fd);
    (*env)->ReleaseStringUTFChars(env, entry_base, e);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativePrepareProtectedSocketProof(
    JNIEnv *env, jclass cls, jstring entry_base, jint timeout_ms) {
    struct sockaddr_storage dest;
    const char *e = (*env)->GetStringUTFChars(env, entry_base, NULL);
    int resolved = resolve(env, e, &dest);
    (*env)->ReleaseStringUTFChars(env, entry_base, e);
    if (resolved != 0) return fail(env, "prepare", -1, "endpoint_unresolved");
    int fd = socket(dest.ss_family, SOCK_DGRAM, 0);
    if (fd < 0) return fail(env, "prepare", -1, "socket_failed");
    jlong handle = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES && handle < 0; i++) {
        if (handles[i] == 0) {
            handles[i] = fd + 1;
            dests[i] = dest;
            handle = i + 1;
        }
    }
    st_sockets += handle > 0;
    pthread_mutex_unlock(&lock);
    if (handle < 0) {
        close(fd);
        return fail(env, "prepare", -1, "handles_exhausted");
    }
    struct stat info;
    fstat(fd, &info);
    return out(env, "{\"status\":\"PREPARED\",\"handle\":%lld,\"fd\":%d,\"fd_identity\":\"socket:%lu\","
               "\"family\":\"%s\",\"error_class\":\"none\"}", (long long) handle, fd, (unsigned long) info.st_ino,
               dest.ss_family == AF_INET ? "ipv4" : "ipv6");
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunProtectedSocketProof(
    JNIEnv *env, jclass cls, jlong handle, jstring capsule_path, jstring token, jboolean udp_connected,
    jint timeout_ms) {
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, "protected_socket", handle, "handle_invalid");
    jstring result = token_proof(env, "protected_socket", fd, handle, capsule_path, token, udp_connected, timeout_ms);
    release(handle);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunControlledDNSProof(
    JNIEnv *env, jclass cls, jlong handle, jstring endpoint, jstring domain, jboolean close_fd, jint timeout_ms) {
    return dns_proof(env, "controlled_dns", handle, endpoint, domain, close_fd, timeout_ms);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunRealDNSProof(
    JNIEnv *env, jclass cls, jlong handle, jstring endpoint, jstring domain, jboolean close_fd, jint timeout_ms) {
    return dns_proof(env, "real_dns", handle, endpoint, domain, close_fd, timeout_ms);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeRunControlledUDPProof(
    JNIEnv *env, jclass cls, jlong handle, jstring endpoint, jstring payload, jboolean close_fd, jint timeout_ms) {
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, "controlled_udp", handle, "handle_invalid");
    const char *e = (*env)->GetStringUTFChars(env, endpoint, NULL);
    const char *p = (*env)->GetStringUTFChars(env, payload, NULL);
    jstring result = echo_proof(env, "controlled_udp", fd, handle, e, (const unsigned char *) p, strlen(p), 0, timeout_ms);
    (*env)->ReleaseStringUTFChars(env, endpoint, e);
    (*env)->ReleaseStringUTFChars(env, payload, p);
    if (close_fd) release(handle);
    return result;
}

/* Opens a session on a prepared socket: the open datagram must come back from the endpoint. */
JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeOpenProtectedSession(
    JNIEnv *env, jclass cls, jlong handle, jstring capsule_path, jstring token, jboolean udp_connected,
    jint timeout_ms) {
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, "session_open", handle, "handle_invalid");
    jstring proof = token_proof(env, "session_open", fd, handle, capsule_path, token, udp_connected, timeout_ms);
    const char *text = (*env)->GetStringUTFChars(env, proof, NULL);
    int opened = strncmp(text, "{\"status\":\"OK\"", 14) == 0;
    (*env)->ReleaseStringUTFChars(env, proof, text);
    if (!opened) return proof;
    COUNT(st_sessions, 1);
    char peer[INET6_ADDRSTRLEN] = "";
    struct sockaddr_storage *dest = &dests[handle - 1];
    const char *e = (*env)->GetStringUTFChars(env, capsule_path, NULL);
    resolve(env, e, dest);
    (*env)->ReleaseStringUTFChars(env, capsule_path, e);
    inet_ntop(dest->ss_family, dest->ss_family == AF_INET ? (void *) &((struct sockaddr_in *) dest)->sin_addr
                                                          : (void *) &((struct sockaddr_in6 *) dest)->sin6_addr,
              peer, sizeof peer);
    /* The endpoint is where the session's packets leave and come back from: its address is the egress seen. */
    return out(env, "{\"status\":\"OPEN\",\"handle\":%lld,\"fd\":%d,\"error_class\":\"none\",\"egress_%s\":\"%s\"}",
               (long long) handle, fd, dest->ss_family == AF_INET ? "ipv4" : "ipv6", peer);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeSendSessionPacket(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray packet) {
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, "session_send", handle, "handle_invalid");
    jsize len = (*env)->GetArrayLength(env, packet);
    unsigned char data[BUF];
    if (len > BUF) return fail(env, "session_send", handle, "packet_too_large");
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *) data);
    if (send_to(fd, &dests[handle - 1], data, len) < 0) return fail(env, "session_send", handle, "send_failed");
    return out(env, "{\"status\":\"SENT\",\"handle\":%lld,\"error_class\":\"none\",\"bytes\":%d}", (long long) handle, len);
}

/* The packet received comes back in base64 under "packet". */
JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeReceiveSessionPacket(
    JNIEnv *env, jclass cls, jlong handle, jint timeout_ms) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int fd = fd_of(handle);
    if (fd < 0) return fail(env, "session_receive", handle, "handle_invalid");
    unsigned char data[BUF];
    int n = receive(fd, data, timeout_ms);
    if (n == -1) {
        return out(env, "{\"status\":\"TIMEOUT\",\"handle\":%lld,\"error_class\":\"timeout\",\"bytes\":0}", (long long) handle);
    }
    if (n < 0) return fail(env, "session_receive", handle, "receive_failed");
    char *encoded = malloc(4 * (n / 3 + 1) + 1), *w = encoded;
    for (int i = 0; i < n; i += 3) {
        unsigned v = data[i] << 16 | (i + 1 < n ? data[i + 1] << 8 : 0) | (i + 2 < n ? data[i + 2] : 0);
        *w++ = alphabet[v >> 18 & 63];
        *w++ = alphabet[v >> 12 & 63];
        *w++ = i + 1 < n ? alphabet[v >> 6 & 63] : '=';
        *w++ = i + 2 < n ? alphabet[v & 63] : '=';
    }
    *w = 0;
    jstring result = out(env, "{\"status\":\"RECEIVED\",\"handle\":%lld,\"error_class\":\"none\",\"bytes\":%d,"
                         "\"packet\":\"%s\"}", (long long) handle, n, encoded);
    free(encoded);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeCloseSession(
    JNIEnv *env, jclass cls, jlong handle) {
    if (fd_of(handle) < 0) return fail(env, "session_close", handle, "handle_invalid");
    release(handle);
    return out(env, "{\"status\":\"CLOSED\",\"handle\":%lld,\"error_class\":\"none\"}", (long long) handle);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_ConnectIpNativeProof_nativeGetStats(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = out(env, "{\"status\":\"OK\",\"sockets_prepared\":%ld,\"sessions_opened\":%ld,\"datagrams_sent\":%ld,"
                         "\"datagrams_received\":%ld,\"bytes_sent\":%ld,\"bytes_received\":%ld,\"timeouts\":%ld,"
                         "\"errors\":%ld,\"dns_queries\":%ld,\"dns_a_records\":%ld,\"proofs_ok\":%ld,\"proofs_failed\":%ld}",
                         st_sockets, st_sessions, st_sent, st_received, st_bytes_sent, st_bytes_received, st_timeouts,
                         st_errors, st_dns_queries, st_dns_answers, st_ok, st_fail);
    pthread_mutex_unlock(&lock);
    return result;
}
