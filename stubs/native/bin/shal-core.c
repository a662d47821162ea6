/*
 * Stand-in for the shal-core executable (the product's core, not published): run as
 *   shal-core client --socks HOST:PORT [other options of ShalCoreLaunchPlan, read and ignored]
 * it serves SOCKS5 (RFC 1928, CONNECT, no authentication) on HOST:PORT and relays each
 * connection straight to its target, with no edge in between.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int read_full(int fd, unsigned char *buf, size_t len) {
    size_t got = 0;
    while (got < len) {
        ssize_t n = read(fd, buf + got, len - got);
        if (n <= 0) return -1;
        got += (size_t) n;
    }
    return 0;
}

static int write_full(int fd, const unsigned char *buf, size_t len) {
    size_t sent = 0;
    while (sent < len) {
        ssize_t n = write(fd, buf + sent, len - sent);
        if (n <= 0) return -1;
        sent += (size_t) n;
    }
    return 0;
}

static void reply(int fd, unsigned char code) {
    unsigned char out[10] = {5, code, 0, 1, 0, 0, 0, 0, 0, 0};
    write_full(fd, out, sizeof out);
}

/* Opens a TCP connection to the request's target; on failure returns -1 with the SOCKS5 reply code. */
static int connect_target(int client, unsigned char atyp, unsigned char *code) {
    unsigned char addr[256], port[2];
    char host[256], service[8];
    int family = AF_UNSPEC;
    if (atyp == 1) {
        if (read_full(client, addr, 4) < 0) return -1;
        inet_ntop(AF_INET, addr, host, sizeof host);
        family = AF_INET;
    } else if (atyp == 4) {
        if (read_full(client, addr, 16) < 0) return -1;
        inet_ntop(AF_INET6, addr, host, sizeof host);
        family = AF_INET6;
    } else if (atyp == 3) {
        unsigned char len;
        if (read_full(client, &len, 1) < 0 || read_full(client, addr, len) < 0) return -1;
        memcpy(host, addr, len);
        host[len] = 0;
    } else {
        *code = 8;
        return -1;
    }
    if (read_full(client, port, 2) < 0) return -1;
    snprintf(service, sizeof service, "%u", (unsigned) (port[0] << 8 | port[1]));
    struct addrinfo hints, *found, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = family;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &found) != 0) {
        *code = 4;
        return -1;
    }
    int fd = -1;
    *code = 5;
    for (ai = found; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        *code = errno == ENETUNREACH ? 3 : errno == EHOSTUNREACH ? 4 : 5;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    return fd;
}

static void relay(int a, int b) {
    struct pollfd fds[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    unsigned char buf[16384];
    int open_dirs = 2;
    while (open_dirs > 0 && poll(fds, 2, -1) > 0) {
        for (int i = 0; i < 2; i++) {
            if (fds[i].fd < 0 || !(fds[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            int to = i == 0 ? b : a;
            ssize_t n = read(fds[i].fd, buf, sizeof buf);
            if (n <= 0 || write_full(to, buf, (size_t) n) < 0) {
                shutdown(to, SHUT_WR);
                fds[i].fd = -1;
                open_dirs--;
            }
        }
    }
}

static void *serve(void *arg) {
    int client = (int) (long) arg;
    unsigned char head[4], methods[255];
    int target = -1;
    /* Greeting: version 5 and a list of methods, of which only "no authentication" (0) is taken. */
    if (read_full(client, head, 2) == 0 && head[0] == 5 && read_full(client, methods, head[1]) == 0) {
        unsigned char choice[2] = {5, 0xFF};
        for (int i = 0; i < head[1]; i++) {
            if (methods[i] == 0) choice[1] = 0;
        }
        if (write_full(client, choice, 2) == 0 && choice[1] == 0 && read_full(client, head, 4) == 0 && head[0] == 5) {
            unsigned char code = 1;
            if (head[1] != 1) {
                reply(client, 7);
            } else if ((target = connect_target(client, head[3], &code)) < 0) {
                reply(client, code);
            } else {
                reply(client, 0);
                relay(client, target);
                close(target);
            }
        }
    }
    close(client);
    return NULL;
}

int main(int argc, char **argv) {
    const char *socks = NULL;
    setvbuf(stdout, NULL, _IOLBF, 0);
    signal(SIGPIPE, SIG_IGN);
    for (int i = 2; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--socks") == 0) socks = argv[i + 1];
    }
    const char *colon = socks != NULL ? strrchr(socks, ':') : NULL;
    if (argc < 2 || strcmp(argv[1], "client") != 0 || colon == NULL) {
        fprintf(stderr, "usage: shal-core client --socks HOST:PORT [options]\n");
        return 2;
    }
    char host[256];
    snprintf(host, sizeof host, "%.*s", (int) (colon - socks), socks);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) atoi(colon + 1));
    if (inet_pton(AF_INET, strcmp(host, "localhost") == 0 ? "127.0.0.1" : host, &addr.sin_addr) != 1) {
        fprintf(stderr, "socks address must be an IPv4 address\n");
        return 2;
    }
    int server = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(server, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(server, 64) < 0) {
        fprintf(stderr, "socks listen failed: %s\n", strerror(errno));
        return 1;
    }
    printf("shal-core stand-in: socks5 listening on %s\n", socks);
    for (;;) {
        int client = accept(server, NULL, NULL);
        if (client < 0) continue;
        pthread_t thread;
        if (pthread_create(&thread, NULL, serve, (void *) (long) client) != 0) {
            close(client);
            continue;
        }
        pthread_detach(thread);
    }
}
