/*
 * Stand-in for the system's side of a VPN interface under Robolectric (used by stubs.VpnInterface):
 * a datagram socket pair plays the TUN device, one end handed to the app, the other kept by the
 * "system"; plus the descriptor calls (dup, close, FileDescriptor wrapping) that Android's
 * ParcelFileDescriptor makes natively.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jintArray JNICALL Java_stubs_VpnInterface_socketPair(JNIEnv *env, jclass cls) {
    int pair[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0, pair) != 0) return NULL;
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, pair);
    return out;
}

JNIEXPORT jobject JNICALL Java_stubs_VpnInterface_fileDescriptor(JNIEnv *env, jclass cls, jint fd) {
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject out = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, type, "fd", "I"), fd);
    return out;
}

JNIEXPORT jint JNICALL Java_stubs_VpnInterface_fdOf(JNIEnv *env, jclass cls, jobject fd) {
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"));
}

JNIEXPORT jint JNICALL Java_stubs_VpnInterface_dup(JNIEnv *env, jclass cls, jint fd) {
    return fcntl(fd, F_DUPFD_CLOEXEC, 0);
}

JNIEXPORT jint JNICALL Java_stubs_VpnInterface_close(JNIEnv *env, jclass cls, jint fd) {
    return close(fd);
}

JNIEXPORT jint JNICALL Java_stubs_VpnInterface_write(JNIEnv *env, jclass cls, jint fd, jbyteArray packet) {
    jsize len = (*env)->GetArrayLength(env, packet);
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    ssize_t n = write(fd, bytes, len);
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
    return (jint) n;
}

/* The next packet the app wrote into the interface, or null after timeoutMs. */
JNIEXPORT jbyteArray JNICALL Java_stubs_VpnInterface_read(JNIEnv *env, jclass cls, jint fd, jint timeoutMs) {
    struct pollfd pfd = {fd, POLLIN, 0};
    if (poll(&pfd, 1, timeoutMs) <= 0) return NULL;
    char buf[65536];
    ssize_t n = read(fd, buf, sizeof buf);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (jbyte *) buf);
    return out;
}
