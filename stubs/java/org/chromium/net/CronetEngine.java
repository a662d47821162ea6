/*
 * build() applies only the HTTP/2 switch, as OkHttp's protocol list; the Context, brotli and
 * HTTP-cache settings are ignored, whereas Cronet acts on all of them.
 */
package org.chromium.net;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Stand-in for Cronet's CronetEngine (not served): only the members the app calls. Its bidirectional streams go to
 * OkHttp's duplex HTTP/2; the QUIC settings (enableQuic, hints, QuicOptions) are kept but no QUIC is spoken.
 */
public class CronetEngine {
    final OkHttpClient client;
    final String userAgent;

    private CronetEngine(Builder builder) {
        this.client = new OkHttpClient.Builder()
            .protocols(builder.http2 ? Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1) : Collections.singletonList(Protocol.HTTP_1_1))
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .build();
        this.userAgent = builder.userAgent;
    }

    public BidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        return new BidirectionalStream.Builder(this, url, callback, executor);
    }

    /**
     * Cronet throws IllegalStateException while requests are still active; this stops the OkHttp
     * dispatcher without that check.
     */
    public void shutdown() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    public static class Builder {
        public static final int HTTP_CACHE_DISABLED = 0;

        boolean http2 = true;
        boolean quic;
        boolean brotli;
        int httpCacheMode = HTTP_CACHE_DISABLED;
        long httpCacheMaxSize;
        String userAgent;
        final List<String> quicHints = new ArrayList<>();
        QuicOptions.Builder quicOptions;

        public Builder(Context context) {
        }

        public Builder enableHttp2(boolean value) {
            http2 = value;
            return this;
        }

        public Builder enableQuic(boolean value) {
            quic = value;
            return this;
        }

        public Builder enableBrotli(boolean value) {
            brotli = value;
            return this;
        }

        public Builder enableHttpCache(int cacheMode, long maxSize) {
            httpCacheMode = cacheMode;
            httpCacheMaxSize = maxSize;
            return this;
        }

        public Builder setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        public Builder addQuicHint(String host, int port, int alternatePort) {
            quicHints.add(host + ":" + port + ":" + alternatePort);
            return this;
        }

        public Builder setQuicOptions(QuicOptions.Builder options) {
            quicOptions = options;
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine(this);
        }
    }
}
