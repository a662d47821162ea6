/*
 * Runs one echo probe over a Cronet bidirectional stream and reports the outcome as a
 * CronetH2BidiLabResult. The stream uses HTTP/2, or QUIC for routes recognized as H3. runEcho
 * builds a fresh engine for each call, posts one framed payload, and reads the whole response on a
 * private daemon executor. Meanwhile the calling thread waits on a latch that any terminal
 * callback releases. Callback results come back through atomics that the caller reads only after
 * the wait, and the engine and executor are torn down in finally on every path, including timeouts
 * and exceptions.
 */
package ru.obtavel.android;

import android.content.Context;
import android.os.SystemClock;

import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.QuicOptions;
import org.chromium.net.UrlResponseInfo;

/**
 * Static-only helper; the private constructor prevents instances.
 */
final class CronetH2BidiLabClient {
    static final String DEFAULT_ROUTE_ID = "node2-cronet-h2-bidi-lab";
    static final String DEFAULT_PATH = "/_shal_lab/cronet-h2/echo";
    private static final int DEFAULT_TIMEOUT_MS = 10_000;
    private static final int DEFAULT_PAYLOAD_BYTES = 64;
    /**
     * Cap on filler bytes, applied once in runEcho and again inside framedPayload, so a request of
     * 100000 bytes sends 16384 filler bytes plus the 8-byte header.
     */
    private static final int MAX_PAYLOAD_BYTES = 16 * 1024;

    private CronetH2BidiLabClient() {}

    static String defaultUrl(Context context) {
        BetaRouteManifest.Route route = BetaRouteManifest.routeById(DEFAULT_ROUTE_ID);
        String host = route != null && route.host != null && !route.host.isEmpty()
            ? route.host
            : "node2-lab.lab-vendor.example";
        int port = route != null && route.port > 0 ? route.port : 443;
        String authority = port == 443 ? host : host + ":" + port;
        return "https://" + authority + DEFAULT_PATH;
    }

    /**
     * Never lets an Exception escape: every outcome, including failed engine creation, timeout and
     * interruption, comes back as a result object, with duration measured on the monotonic
     * elapsed-realtime clock from entry.
     */
    static CronetH2BidiLabResult runEcho(Context context, String url, String routeId, int payloadBytes, int timeoutMs) {
        long startedAt = SystemClock.elapsedRealtime();
        String endpointClass = endpointClass(url);
        // This single decision drives the engine's QUIC setting, the QUIC hint and options, the
        // thread name, the transport label in the log and the lab header value.
        boolean h3Route = isH3Route(url, routeId);
        LiveRouteControlPlane.RouteTrafficProfile routeProfile =
            LiveRouteControlPlane.trafficProfileForRoute(context, routeId, h3Route);
        String transportFamily = h3Route ? "cronet_h3_quic_lab" : "cronet_h2_bidi_lab";
        // Callbacks run serially on this one daemon thread, so they never race each other, and the
        // thread cannot keep the process alive if shutdown is skipped.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, h3Route ? "shalpin-cronet-h3-quic" : "shalpin-cronet-h2-bidi");
            thread.setDaemon(true);
            return thread;
        });
        CronetEngine engine = null;
        CronetH2LabLifecycle.EngineGeneration generation =
            CronetH2LabLifecycle.nextGeneration("pre_tun_echo");
        // These locals keep their defaults until the wait ends, so the exception path reports only
        // how far setup got (engine built, stream started).
        boolean engineInitOk = false;
        boolean streamStarted = false;
        boolean responseHeadersReceived = false;
        boolean succeeded = false;
        boolean pass = false;
        int httpStatusCode = 0;
        String negotiatedProtocol = "unknown";
        long writeBytes = 0L;
        long readBytes = 0L;
        String errorClass = "none";
        try {
            AppDiagnosticsLogger.log(
                context.getApplicationContext(),
                "cronet_h2_bidi_lab.engine_create route_id=" + safeRouteId(routeId)
                    + " transport_family=" + transportFamily
                    + " " + generation.safeSummary()
                    + " cache_mode=disabled storage_path=none http3_quic_enabled=" + h3Route
                    + " payload_logging=false"
            );
            // Assertion status only affects classes not yet loaded, so this has to run before the
            // engine is built.
            if (h3Route) {
                disableCronetMetricsAssertionsForH3();
            }
            // Each run gets a private engine with no HTTP cache and no Brotli, so no earlier
            // response or compressed encoding can influence the byte counts.
            CronetEngine.Builder builder = new CronetEngine.Builder(context.getApplicationContext())
                .enableHttp2(true)
                .enableQuic(h3Route)
                .enableBrotli(false)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0L);
            String userAgent = routeProfile.userAgent(h3Route);
            if (userAgent != null && !userAgent.trim().isEmpty()) {
                builder.setUserAgent(userAgent);
            }
            if (h3Route) {
                addQuicHint(builder, url);
                setQuicOptions(builder, url);
            }
            engine = builder.build();
            engineInitOk = true;

            // Zero or negative sizes fall back to 64 filler bytes, giving a 72-byte frame; larger
            // requests are capped at MAX_PAYLOAD_BYTES.
            ByteBuffer payload = framedPayload(payloadBytes > 0 ? Math.min(payloadBytes, MAX_PAYLOAD_BYTES) : DEFAULT_PAYLOAD_BYTES);
            // Atomics carry state from the executor thread back to the caller, which reads them
            // only after the latch wait or timeout.
            AtomicBoolean responseHeadersReceivedRef = new AtomicBoolean(false);
            AtomicBoolean succeededRef = new AtomicBoolean(false);
            AtomicLong writeCounter = new AtomicLong(0L);
            AtomicLong readCounter = new AtomicLong(0L);
            AtomicReference<String> negotiatedProtocolRef = new AtomicReference<>("unknown");
            AtomicReference<Integer> httpStatusRef = new AtomicReference<>(0);
            AtomicReference<String> errorClassRef = new AtomicReference<>("none");
            // Count of one: whichever of onSucceeded, onFailed, onCanceled or a write error
            // arrives first releases the caller; later countDown calls are harmless.
            CountDownLatch completed = new CountDownLatch(1);
            BidirectionalStream.Callback callback = new BidirectionalStream.Callback() {
                @Override
                public void onStreamReady(BidirectionalStream stream) {
                    try {
                        // The single write is marked end of stream, so the request body is
                        // complete once this buffer is sent.
                        stream.write(payload, true);
                        stream.flush();
                    } catch (Exception exception) {
                        errorClassRef.set(errorClass(exception));
                        completed.countDown();
                    }
                }

                @Override
                public void onResponseHeadersReceived(BidirectionalStream stream, UrlResponseInfo info) {
                    responseHeadersReceivedRef.set(true);
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    // Reading starts only after headers arrive; the one 4096-byte direct buffer is
                    // then reused for every later read.
                    stream.read(ByteBuffer.allocateDirect(4096));
                }

                @Override
                public void onReadCompleted(
                    BidirectionalStream stream,
                    UrlResponseInfo info,
                    ByteBuffer byteBuffer,
                    boolean endOfStream
                ) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    ((Buffer) byteBuffer).flip();
                    // The flip sets the limit to the bytes just read, so remaining is that chunk's
                    // size; clear resets the buffer before it is handed back for the next read.
                    readCounter.addAndGet(byteBuffer.remaining());
                    ((Buffer) byteBuffer).clear();
                    // No further read is issued at end of stream; completion is signaled
                    // separately through onSucceeded.
                    if (endOfStream) {
                        return;
                    }
                    stream.read(byteBuffer);
                }

                @Override
                public void onWriteCompleted(
                    BidirectionalStream stream,
                    UrlResponseInfo info,
                    ByteBuffer byteBuffer,
                    boolean endOfStream
                ) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    // The limit covers the whole frame, header included, so a 64-byte payload
                    // counts 72 bytes written.
                    writeCounter.addAndGet(byteBuffer.limit());
                }

                @Override
                public void onResponseTrailersReceived(
                    BidirectionalStream stream,
                    UrlResponseInfo info,
                    UrlResponseInfo.HeaderBlock headerBlock
                ) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                }

                @Override
                public void onSucceeded(BidirectionalStream stream, UrlResponseInfo info) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    succeededRef.set(true);
                    completed.countDown();
                }

                @Override
                public void onFailed(BidirectionalStream stream, UrlResponseInfo info, CronetException error) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    errorClassRef.set(errorClass(error));
                    completed.countDown();
                }

                @Override
                public void onCanceled(BidirectionalStream stream, UrlResponseInfo info) {
                    captureInfo(info, negotiatedProtocolRef, httpStatusRef);
                    errorClassRef.set("canceled");
                    completed.countDown();
                }
            };

            BidirectionalStream.Builder streamBuilder = engine.newBidirectionalStreamBuilder(url, callback, executor)
                .setHttpMethod("POST")
                .addHeader("content-type", "application/octet-stream");
            // Lab headers carrying transport and engine generation details are sent only when the
            // route profile asks for them.
            if (routeProfile.sendLabHeaders) {
                streamBuilder
                    .addHeader("x-shalpin-lab-transport", h3Route ? "cronet-h3-quic" : "cronet-h2-bidi")
                    .addHeader("x-shal-lab-run-id", generation.runId)
                    .addHeader("x-shal-cronet-engine-generation", Long.toString(generation.generation))
                    .addHeader("x-shal-cronet-engine-purpose", generation.purpose);
            }
            BidirectionalStream stream = streamBuilder.build();
            stream.start();
            streamStarted = true;
            // A zero or negative timeout falls back to 10000 ms.
            int safeTimeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
            boolean done = completed.await(safeTimeoutMs, TimeUnit.MILLISECONDS);
            // On timeout the stream is canceled so it stops using the engine before shutdown, and
            // the error class is set to timeout; cancel failures are ignored.
            if (!done) {
                errorClassRef.set("timeout");
                try {
                    stream.cancel();
                } catch (Exception ignored) {
                }
            }
            httpStatusCode = httpStatusRef.get();
            boolean statusOk = httpStatusCode >= 200 && httpStatusRef.get() < 300;
            // A pass needs all of: completion before the timeout, onSucceeded, a 2xx status, and
            // at least one byte both written and read.
            pass = done && succeededRef.get() && statusOk && writeCounter.get() > 0L && readCounter.get() > 0L;
            succeeded = succeededRef.get();
            responseHeadersReceived = responseHeadersReceivedRef.get();
            httpStatusCode = httpStatusRef.get();
            negotiatedProtocol = negotiatedProtocolRef.get();
            writeBytes = writeCounter.get();
            readBytes = readCounter.get();
            errorClass = errorClassRef.get();
            return new CronetH2BidiLabResult(
                safeRouteId(routeId),
                endpointClass,
                engineInitOk,
                streamStarted,
                responseHeadersReceived,
                succeeded,
                pass,
                httpStatusCode,
                negotiatedProtocol,
                writeBytes,
                readBytes,
                errorClass,
                SystemClock.elapsedRealtime() - startedAt,
                generation.generation,
                generation.runId,
                generation.purpose
            );
        } catch (Exception exception) {
            // Interruption of the wait and build failures land here; counters and flags keep
            // whatever the locals held, and the exception's class name becomes the error class.
            return new CronetH2BidiLabResult(
                safeRouteId(routeId),
                endpointClass,
                engineInitOk,
                streamStarted,
                responseHeadersReceived,
                succeeded,
                pass,
                httpStatusCode,
                negotiatedProtocol,
                writeBytes,
                readBytes,
                errorClass(exception),
                SystemClock.elapsedRealtime() - startedAt,
                generation.generation,
                generation.runId,
                generation.purpose
            );
        } finally {
            // Engine shutdown failures are swallowed so that the executor below is still shut down
            // on every path.
            if (engine != null) {
                try {
                    engine.shutdown();
                } catch (Exception ignored) {
                }
            }
            executor.shutdownNow();
        }
    }

    /**
     * A route is H3 when it has the fixed H3 route id, when its sanitized id contains _h3_ (a
     * route id of node2 h3 lab becomes node2_h3_lab), or when the URL carries the cronet-h3 path.
     */
    private static boolean isH3Route(String url, String routeId) {
        if ("node2-cronet-h3-quic-lab".equals(routeId)) {
            return true;
        }
        if (routeId != null && safeRouteId(routeId).contains("_h3_")) {
            return true;
        }
        return url != null && url.contains("/_shal_lab/cronet-h3/");
    }

    /**
     * Tells the engine the host speaks QUIC on the URL's port, or 443 when none is given, using
     * that port as both the target and the alternate port; a malformed URL or empty host just
     * skips the hint.
     */
    private static void addQuicHint(CronetEngine.Builder builder, String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host != null && !host.trim().isEmpty()) {
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                builder.addQuicHint(host, port, port);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Limits QUIC to the URL's host, with a cache of four server configs, no retry without Alt-Svc
     * on QUIC errors, 10-second handshake limits and a 60-second idle timeout; any failure leaves
     * the builder's defaults in place.
     */
    private static void setQuicOptions(CronetEngine.Builder builder, String url) {
        try {
            String host = URI.create(url).getHost();
            if (host == null || host.trim().isEmpty()) {
                return;
            }
            builder.setQuicOptions(
                QuicOptions.builder()
                    .addAllowedQuicHost(host)
                    .setInMemoryServerConfigsCacheSize(4)
                    .retryWithoutAltSvcOnQuicErrors(false)
                    .setCryptoHandshakeTimeoutSeconds(10)
                    .setPreCryptoHandshakeIdleTimeoutSeconds(10)
                    .setIdleConnectionTimeoutSeconds(60)
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Disables assertions in the Cronet implementation package through the engine's class loader
     * before QUIC runs; a null loader or any Throwable leaves things unchanged.
     */
    private static void disableCronetMetricsAssertionsForH3() {
        try {
            ClassLoader loader = CronetEngine.class.getClassLoader();
            if (loader == null) {
                return;
            }
            loader.setClassAssertionStatus("org.chromium.net.impl.CronetMetrics", false);
            loader.setPackageAssertionStatus("org.chromium.net.impl", false);
        } catch (Throwable ignored) {
        }
    }

    // Frame: 'S', 'C', two marker bytes, 4-byte payload length, then the payload bytes.
    private static ByteBuffer framedPayload(int payloadBytes) {
        // Clamped again here so the method is correct for any input, with negatives producing an
        // empty payload.
        int safePayloadBytes = Math.max(0, Math.min(payloadBytes, MAX_PAYLOAD_BYTES));
        // Eight header bytes: four single marker bytes plus the four-byte length.
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 + safePayloadBytes);
        buffer.put((byte) 'S');
        buffer.put((byte) 'C');
        buffer.put((byte) 1);
        buffer.put((byte) 1);
        buffer.putInt(safePayloadBytes);
        for (int index = 0; index < safePayloadBytes; index++) {
            // Filler bytes cycle through 0 to 127.
            buffer.put((byte) (index & 0x7f));
        }
        ((Buffer) buffer).flip();
        // The flip above leaves position 0 and limit equal to the frame length, so Cronet sends
        // the whole frame.
        return buffer;
    }

    /**
     * Called from every callback: the latest non-empty protocol wins, trimmed and lowercased, and
     * the status is overwritten each time; a null info leaves both values untouched.
     */
    private static void captureInfo(
        UrlResponseInfo info,
        AtomicReference<String> negotiatedProtocolRef,
        AtomicReference<Integer> httpStatusRef
    ) {
        if (info == null) {
            return;
        }
        try {
            String protocol = info.getNegotiatedProtocol();
            if (protocol != null && !protocol.trim().isEmpty()) {
                negotiatedProtocolRef.set(protocol.trim().toLowerCase(Locale.US));
            }
        } catch (Exception ignored) {
        }
        try {
            httpStatusRef.set(info.getHttpStatusCode());
        } catch (Exception ignored) {
        }
    }

    /**
     * Classifies the URL's host without logging it: the exact lab host (case-insensitive), other
     * hosts under its domain, any other host, a URL with no host (unknown), or one URI cannot
     * parse (invalid).
     */
    private static String endpointClass(String rawUrl) {
        try {
            String host = URI.create(rawUrl).getHost();
            if (host == null || host.trim().isEmpty()) {
                return "unknown";
            }
            if ("node2-lab.lab-vendor.example".equalsIgnoreCase(host)) {
                return "node2_lab";
            }
            if (host.endsWith(".lab-vendor.example")) {
                return "obtavel_domain";
            }
            return "custom";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Blank or null ids become the default route id; otherwise characters outside letters, digits,
     * dot, underscore and hyphen become underscores, so " my route/1 " becomes my_route_1.
     */
    private static String safeRouteId(String routeId) {
        if (routeId == null || routeId.trim().isEmpty()) {
            return DEFAULT_ROUTE_ID;
        }
        return routeId.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Uses only the exception's simple class name, never its message; anonymous classes have an
     * empty simple name and report unknown.
     */
    private static String errorClass(Throwable error) {
        if (error == null) {
            return "none";
        }
        String name = error.getClass().getSimpleName();
        return name == null || name.trim().isEmpty() ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
