/*
 * Stand-in for libshalcore_securebridge, the split secure shalTransport bridge library: the three secure natives of
 * NativeShalCoreProbe. Each opens a socket, has the Java ProtectSocketBridge protect it, connects to the target it is
 * given over TLS 1.3 (OpenSSL, server name and certificate checked), sends HELLO and REQUEST envelopes in the wire
 * format of SecureShalTransportEnvelopeCodec, reads HELLO_ACK and RESPONSE, sends CLOSE, and returns its counters as
 * JSON. Settings, not code, point it at this machine: a host name is looked up first in the file named by the JVM's
 * jdk.net.hosts.file, and the certificate is checked against <launch.root>/stubs/tls/ca.pem when launch.root is set
 * (else against the system's CAs).
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <openssl/ssl.h>

#define MAX_ENVELOPE_SIZE (18 * 1024)

static int property(JNIEnv *env, const char *key, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
    if (value == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

/* The address of host in the hosts file named by jdk.net.hosts.file, else host itself. */
static void lookup(JNIEnv *env, const char *host, char *out, size_t size) {
    char path[1024], line[1024];
    snprintf(out, size, "%s", host);
    if (!property(env, "jdk.net.hosts.file", path, sizeof path)) return;
    FILE *file = fopen(path, "r");
    if (file == NULL) return;
    while (fgets(line, sizeof line, file) != NULL) {
        char *save = NULL, *address = strtok_r(line, " \t\r\n", &save), *name;
        if (address == NULL || address[0] == '#') continue;
        while ((name = strtok_r(NULL, " \t\r\n", &save)) != NULL) {
            if (strcasecmp(name, host) == 0) {
                snprintf(out, size, "%s", address);
                fclose(file);
                return;
            }
        }
    }
    fclose(file);
}

static int put_utf(unsigned char *buffer, int at, const char *text) {
    size_t length = strnlen(text, 128);
    buffer[at] = (unsigned char) (length >> 8);
    buffer[at + 1] = (unsigned char) length;
    memcpy(buffer + at + 2, text, length);
    return at + 2 + (int) length;
}

static int send_envelope(SSL *ssl, long sequence, const char *type, const char *session, const char *flow) {
    unsigned char buffer[1024];
    char nonce[64];
    int at = put_utf(buffer, 4, "shalTransport Secure v0");
    memset(buffer + at, 0, 4); /* version 0 */
    at += 4;
    for (int shift = 56; shift >= 0; shift -= 8) buffer[at++] = (unsigned char) (sequence >> shift);
    snprintf(nonce, sizeof nonce, "nonce_native_%ld", sequence);
    at = put_utf(buffer, at, nonce);
    at = put_utf(buffer, at, type);
    at = put_utf(buffer, at, session);
    at = put_utf(buffer, at, flow);
    at = put_utf(buffer, at, "general_web");
    int body = at - 4;
    buffer[0] = (unsigned char) (body >> 24);
    buffer[1] = (unsigned char) (body >> 16);
    buffer[2] = (unsigned char) (body >> 8);
    buffer[3] = (unsigned char) body;
    return SSL_write(ssl, buffer, at) == at;
}

static int read_full(SSL *ssl, unsigned char *buffer, int length) {
    for (int got = 0; got < length;) {
        int read = SSL_read(ssl, buffer + got, length - got);
        if (read <= 0) return 0;
        got += read;
    }
    return 1;
}

/* Reads one envelope; 1 when its frame type is the one wanted. Adds the frame's bytes to *bytes. */
static int receive_envelope(SSL *ssl, const char *want, long *bytes) {
    static __thread unsigned char buffer[MAX_ENVELOPE_SIZE];
    unsigned char head[4];
    if (!read_full(ssl, head, 4)) return 0;
    int length = (head[0] << 24) | (head[1] << 16) | (head[2] << 8) | head[3];
    if (length <= 0 || length > MAX_ENVELOPE_SIZE || !read_full(ssl, buffer, length)) return 0;
    *bytes += 4 + length;
    /* Skip the protocol name, version, sequence and nonce ref; the frame type follows. */
    int at = 0;
    for (int field = 0; field < 3; field++) {
        if (at + 2 > length) return 0;
        int text = field == 1 ? 10 : (buffer[at] << 8) | buffer[at + 1]; /* version and sequence: 12 bytes */
        at += 2 + text;
    }
    if (at + 2 > length) return 0;
    int type = (buffer[at] << 8) | buffer[at + 1];
    return at + 2 + type <= length && (size_t) type == strlen(want) && memcmp(buffer + at + 2, want, type) == 0;
}

static jstring run(JNIEnv *env, jstring jhost, jint port, jstring jserver, jstring jprofile, jstring jhash,
                   jobject bridge, jstring jrun, jint max_response_bytes) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *server = (*env)->GetStringUTFChars(env, jserver, NULL);
    const char *profile = (*env)->GetStringUTFChars(env, jprofile, NULL);
    const char *hash = jhash == NULL ? "" : (*env)->GetStringUTFChars(env, jhash, NULL);
    const char *run_id = (*env)->GetStringUTFChars(env, jrun, NULL);
    const char *error = "none";
    int protect_success = 0, connected = 0, handshake = 0, sent = 0, received = 0, cleanup = 0;
    long bytes = 0;
    char address[256], service[16], ca[1100], session[160], json[2048];
    struct addrinfo hints = {0}, *target = NULL;
    SSL_CTX *ctx = NULL;
    SSL *ssl = NULL;
    int fd = -1;

    lookup(env, host, address, sizeof address);
    snprintf(service, sizeof service, "%d", (int) port);
    snprintf(session, sizeof session, "native_%s", run_id);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(address, service, &hints, &target) != 0) {
        error = "resolve_failed";
        goto done;
    }
    fd = socket(target->ai_family, SOCK_STREAM, 0);
    struct timeval timeout = {5, 0};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    /* Protect before connect, through the Java callback. */
    jboolean protected_ok = JNI_FALSE;
    if (bridge != NULL) {
        jmethodID protect = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge), "protectSocketFd", "(I)Z");
        protected_ok = (*env)->CallBooleanMethod(env, bridge, protect, fd);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            protected_ok = JNI_FALSE;
        }
    }
    if (!protected_ok) {
        error = "protect_failed";
        goto done;
    }
    protect_success = 1;
    if (connect(fd, target->ai_addr, target->ai_addrlen) != 0) {
        error = "connect_failed";
        goto done;
    }
    connected = 1;
    ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_min_proto_version(ctx, TLS1_3_VERSION);
    SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
    char root[1024];
    if (property(env, "launch.root", root, sizeof root)) {
        snprintf(ca, sizeof ca, "%s/stubs/tls/ca.pem", root);
        SSL_CTX_load_verify_locations(ctx, ca, NULL);
    } else {
        SSL_CTX_set_default_verify_paths(ctx);
    }
    ssl = SSL_new(ctx);
    const char *name = server[0] != '\0' ? server : host;
    SSL_set_tlsext_host_name(ssl, name);
    SSL_set1_host(ssl, name);
    SSL_set_fd(ssl, fd);
    if (SSL_connect(ssl) != 1) {
        error = "tls_handshake_failed";
        goto done;
    }
    handshake = 1;
    const char *flow = hash[0] != '\0' ? hash : "flow_native";
    if (!send_envelope(ssl, 1, "HELLO", session, flow)) goto io;
    sent = 1;
    if (!receive_envelope(ssl, "HELLO_ACK", &bytes)) goto io;
    received = 1;
    if (!send_envelope(ssl, 2, "REQUEST", session, flow)) goto io;
    sent = 2;
    long before = bytes;
    if (!receive_envelope(ssl, "RESPONSE", &bytes)) goto io;
    received = 2;
    if (max_response_bytes >= 0 && bytes - before > max_response_bytes) {
        error = "response_too_large";
        goto done;
    }
    if (!send_envelope(ssl, 3, "CLOSE", session, flow)) goto io;
    sent = 3;
    goto done;
io:
    error = "secure_frame_exchange_failed";
done:
    if (ssl != NULL) {
        SSL_shutdown(ssl);
        SSL_free(ssl);
    }
    if (ctx != NULL) SSL_CTX_free(ctx);
    if (target != NULL) freeaddrinfo(target);
    cleanup = fd < 0 || close(fd) == 0;
    snprintf(json, sizeof json,
             "{\"proof_run_id\":\"%s\",\"tls_profile_id\":\"%s\",\"destination_hash_present\":%s,"
             "\"protect_success_count\":%d,\"native_connect_success_count\":%d,\"tls13_handshake_success\":%s,"
             "\"secure_frames_sent\":%d,\"secure_frames_received\":%d,\"secure_bytes_received\":%ld,"
             "\"native_cleanup_success\":%d,\"payload_logged\":false,\"secure_proof_pass\":%s,\"error_class\":\"%s\"}",
             run_id, profile, hash[0] != '\0' ? "true" : "false", protect_success, connected,
             handshake ? "true" : "false", sent, received, bytes, cleanup, strcmp(error, "none") == 0 ? "true" : "false",
             error);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    (*env)->ReleaseStringUTFChars(env, jserver, server);
    (*env)->ReleaseStringUTFChars(env, jprofile, profile);
    if (jhash != NULL) (*env)->ReleaseStringUTFChars(env, jhash, hash);
    (*env)->ReleaseStringUTFChars(env, jrun, run_id);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeRunSecureTransportProof(
    JNIEnv *env, jclass clazz, jstring host, jint port, jstring server, jstring profile, jobject bridge, jstring run_id) {
    return run(env, host, port, server, profile, NULL, bridge, run_id, -1);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeRunSecureTransportEgressProof(
    JNIEnv *env, jclass clazz, jstring host, jint port, jstring server, jstring profile, jstring hash, jobject bridge,
    jstring run_id) {
    return run(env, host, port, server, profile, hash, bridge, run_id, -1);
}

JNIEXPORT jstring JNICALL Java_ru_obtavel_android_NativeShalCoreProbe_nativeRunTunEgressResponseProxy(
    JNIEnv *env, jclass clazz, jstring host, jint port, jstring server, jstring profile, jstring hash, jobject bridge,
    jstring run_id, jint max_response_bytes) {
    return run(env, host, port, server, profile, hash, bridge, run_id, max_response_bytes);
}
