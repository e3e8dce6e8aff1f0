/*
 * libtm_carplay: the Linux socket and USB calls that CarPlay needs and the Android SDK does not offer.
 * Every call returns a negated errno on failure.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <net/if.h>
#include <netinet/in.h>
#include <poll.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>
#include <linux/usbdevice_fs.h>
#include <linux/wireless.h>

#define NET(name) Java_com_evtavan_headunitrevived_carplay_net_CarPlayNativeNetwork_##name
#define USB(name) Java_com_evtavan_headunitrevived_carplay_ncm_NcmNativeUsb_##name

static int bind_device(int fd, const char *name) {
    if (name[0] == '\0') return 0;
    return setsockopt(fd, SOL_SOCKET, SO_BINDTODEVICE, name, (socklen_t) strlen(name) + 1) < 0 ? -errno : 0;
}

/* A listening TCP socket on the address (4 or 16 bytes), limited to the interface when one is named. */
JNIEXPORT jint JNICALL NET(nativeCreateTcpListener)(JNIEnv *env, jobject self, jstring iface, jbyteArray address,
                                                    jint scope_id, jint port) {
    jsize length = (*env)->GetArrayLength(env, address);
    if (length != 4 && length != 16) return -EINVAL;
    struct sockaddr_storage storage;
    memset(&storage, 0, sizeof storage);
    socklen_t size;
    if (length == 4) {
        struct sockaddr_in *in = (struct sockaddr_in *) &storage;
        in->sin_family = AF_INET;
        in->sin_port = htons((uint16_t) port);
        (*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &in->sin_addr);
        size = sizeof *in;
    } else {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) &storage;
        in6->sin6_family = AF_INET6;
        in6->sin6_port = htons((uint16_t) port);
        in6->sin6_scope_id = (uint32_t) scope_id;
        (*env)->GetByteArrayRegion(env, address, 0, 16, (jbyte *) &in6->sin6_addr);
        size = sizeof *in6;
    }
    int fd = socket(storage.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -errno;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    const char *name = (*env)->GetStringUTFChars(env, iface, NULL);
    int result = bind_device(fd, name);
    (*env)->ReleaseStringUTFChars(env, iface, name);
    if (result == 0 && bind(fd, (struct sockaddr *) &storage, size) < 0) result = -errno;
    if (result == 0 && listen(fd, 8) < 0) result = -errno;
    if (result < 0) {
        close(fd);
        return result;
    }
    return fd;
}

JNIEXPORT jint JNICALL NET(nativeLocalPort)(JNIEnv *env, jobject self, jint fd) {
    struct sockaddr_storage storage;
    socklen_t size = sizeof storage;
    if (getsockname(fd, (struct sockaddr *) &storage, &size) < 0) return -errno;
    if (storage.ss_family == AF_INET) return ntohs(((struct sockaddr_in *) &storage)->sin_port);
    return ntohs(((struct sockaddr_in6 *) &storage)->sin6_port);
}

/* The accepted descriptor, or -ETIMEDOUT when no client came within the timeout. */
JNIEXPORT jint JNICALL NET(nativeAccept)(JNIEnv *env, jobject self, jint fd, jint timeout_ms) {
    struct pollfd waiting = {.fd = fd, .events = POLLIN};
    int ready;
    do {
        ready = poll(&waiting, 1, timeout_ms);
    } while (ready < 0 && errno == EINTR);
    if (ready < 0) return -errno;
    if (ready == 0) return -ETIMEDOUT;
    if (waiting.revents & POLLNVAL) return -EBADF;
    int client = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
    return client < 0 ? -errno : client;
}

JNIEXPORT jint JNICALL NET(nativeBindToInterface)(JNIEnv *env, jobject self, jint fd, jstring iface) {
    const char *name = (*env)->GetStringUTFChars(env, iface, NULL);
    int result = bind_device(fd, name);
    (*env)->ReleaseStringUTFChars(env, iface, name);
    return result;
}

/* The interface's Wi-Fi frequency in MHz, from the wireless extensions. */
JNIEXPORT jint JNICALL NET(nativeWifiFrequencyMhz)(JNIEnv *env, jobject self, jstring iface) {
    struct iwreq request;
    memset(&request, 0, sizeof request);
    const char *name = (*env)->GetStringUTFChars(env, iface, NULL);
    strncpy(request.ifr_name, name, IFNAMSIZ - 1);
    (*env)->ReleaseStringUTFChars(env, iface, name);
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -errno;
    int result = ioctl(fd, SIOCGIWFREQ, &request) < 0 ? -errno : 0;
    close(fd);
    if (result < 0) return result;
    double hz = request.u.freq.m;
    for (int e = 0; e < request.u.freq.e; e++) hz *= 10;
    /* Small values are channel numbers, not frequencies. */
    if (request.u.freq.e == 0 && request.u.freq.m < 1000) return -ENODATA;
    return (jint) (hz / 1000000);
}

/* The peer's address bytes, 4 or 16 long, or null. */
JNIEXPORT jbyteArray JNICALL NET(nativePeerAddress)(JNIEnv *env, jobject self, jint fd) {
    struct sockaddr_storage storage;
    socklen_t size = sizeof storage;
    if (getpeername(fd, (struct sockaddr *) &storage, &size) < 0) return NULL;
    const void *bytes;
    jsize length;
    if (storage.ss_family == AF_INET) {
        bytes = &((struct sockaddr_in *) &storage)->sin_addr;
        length = 4;
    } else if (storage.ss_family == AF_INET6) {
        bytes = &((struct sockaddr_in6 *) &storage)->sin6_addr;
        length = 16;
    } else {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, length, bytes);
    return result;
}

/* A bulk OUT transfer through usbdevfs on the connection's descriptor: bytes written, or -errno. */
JNIEXPORT jint JNICALL USB(bulkWrite)(JNIEnv *env, jobject self, jint fd, jint endpoint, jbyteArray data,
                                      jint timeout_ms) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return -ENOMEM;
    struct usbdevfs_bulktransfer transfer = {
        .ep = (unsigned int) endpoint, .len = (unsigned int) length, .timeout = (unsigned int) timeout_ms, .data = bytes};
    int result = ioctl(fd, USBDEVFS_BULK, &transfer);
    if (result < 0) result = -errno;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

/* Detaches the kernel driver from the interface, or attaches it again. */
JNIEXPORT jint JNICALL USB(setKernelDriverConnected)(JNIEnv *env, jobject self, jint fd, jint interface_number,
                                                     jboolean connected) {
    struct usbdevfs_ioctl command = {
        .ifno = interface_number, .ioctl_code = connected ? USBDEVFS_CONNECT : USBDEVFS_DISCONNECT, .data = NULL};
    return ioctl(fd, USBDEVFS_IOCTL, &command) < 0 ? -errno : 0;
}
