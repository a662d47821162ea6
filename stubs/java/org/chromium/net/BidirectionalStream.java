/*
 * Emulates Cronet's BidirectionalStream with one OkHttp duplex call; where Cronet reports trailers
 * and checks buffers and call order, this stub does neither.
 */
package org.chromium.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;

/**
 * Stand-in for Cronet's BidirectionalStream (not served): one OkHttp duplex HTTP/2 call. Flushed writes go to the
 * request body, reads come from the response body, and every callback runs on the caller's executor.
 */
public class BidirectionalStream {
    private final Call call;
    private final Callback callback;
    private final Executor executor;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(BidirectionalStream::daemon);
    private final ExecutorService reader = Executors.newSingleThreadExecutor(BidirectionalStream::daemon);
    private final List<ByteBuffer> pending = new ArrayList<>();
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private boolean pendingEnd;
    private boolean writeDone;
    private boolean readDone;
    private volatile BufferedSink sink;
    private volatile Response response;
    private volatile UrlResponseInfo info;

    BidirectionalStream(CronetEngine engine, Request.Builder request, String method, Callback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public boolean isDuplex() {
                return true;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink requestSink) {
                sink = requestSink;
                post(() -> callback.onStreamReady(BidirectionalStream.this));
            }
        };
        this.call = engine.client.newCall(request.method(method, body).build());
    }

    public void start() {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call failed, IOException error) {
                fail(error);
            }

            @Override
            public void onResponse(Call done, Response received) {
                response = received;
                info = new UrlResponseInfo(received.code(), received.protocol().toString());
                post(() -> callback.onResponseHeadersReceived(BidirectionalStream.this, info));
            }
        });
    }

    /**
     * Cronet refuses a non-direct or full buffer and a read out of turn; here any read runs, and
     * one made before the headers arrive fails the stream because response is still null.
     */
    public void read(ByteBuffer buffer) {
        reader.execute(() -> {
            try {
                BufferedSource source = response.body().source();
                boolean end = source.read(buffer) < 0;
                post(() -> callback.onReadCompleted(this, info, buffer, end));
                if (end) {
                    done(false);
                }
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * Cronet's write requires a direct buffer, non-empty unless it ends the stream, and refuses
     * writes after the end; this stub queues anything, and the last call's flag decides
     * pendingEnd.
     */
    public synchronized void write(ByteBuffer buffer, boolean endOfStream) {
        pending.add(buffer);
        pendingEnd = endOfStream;
    }

    public void flush() {
        List<ByteBuffer> batch;
        boolean end;
        synchronized (this) {
            batch = new ArrayList<>(pending);
            end = pendingEnd;
            pending.clear();
        }
        writer.execute(() -> {
            try {
                for (ByteBuffer buffer : batch) {
                    sink.write(buffer);
                }
                if (end) {
                    sink.close();
                } else {
                    sink.flush();
                }
                for (int i = 0; i < batch.size(); i++) {
                    ByteBuffer buffer = batch.get(i);
                    boolean last = end && i == batch.size() - 1;
                    post(() -> callback.onWriteCompleted(this, info, buffer, last));
                }
                if (end) {
                    done(true);
                }
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    public void cancel() {
        if (finish()) {
            post(() -> callback.onCanceled(this, info));
        }
    }

    private void done(boolean writeSide) {
        synchronized (this) {
            writeDone |= writeSide;
            readDone |= !writeSide;
            if (!writeDone || !readDone) {
                return;
            }
        }
        if (finish()) {
            post(() -> callback.onSucceeded(this, info));
        }
    }

    private void fail(Exception error) {
        if (finish()) {
            post(() -> callback.onFailed(this, info, new CronetException(error.getClass().getSimpleName(), error)));
        }
    }

    private boolean finish() {
        if (!finished.compareAndSet(false, true)) {
            return false;
        }
        call.cancel();
        writer.shutdown();
        reader.shutdown();
        return true;
    }

    private void post(Runnable task) {
        try {
            executor.execute(task);
        } catch (Exception rejected) {
            // The caller's executor is already shut down.
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "cronet-standin-stream");
        thread.setDaemon(true);
        return thread;
    }

    public static class Builder {
        private final CronetEngine engine;
        private final Callback callback;
        private final Executor executor;
        private final Request.Builder request;
        private String method = "POST";

        Builder(CronetEngine engine, String url, Callback callback, Executor executor) {
            this.engine = engine;
            this.callback = callback;
            this.executor = executor;
            this.request = new Request.Builder().url(url);
            if (engine.userAgent != null && !engine.userAgent.isEmpty()) {
                request.header("User-Agent", engine.userAgent);
            }
        }

        public Builder setHttpMethod(String value) {
            method = value;
            return this;
        }

        public Builder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public BidirectionalStream build() {
            return new BidirectionalStream(engine, request, method, callback, executor);
        }
    }

    public abstract static class Callback {
        public abstract void onStreamReady(BidirectionalStream stream);

        public abstract void onResponseHeadersReceived(BidirectionalStream stream, UrlResponseInfo info);

        public abstract void onReadCompleted(BidirectionalStream stream, UrlResponseInfo info, ByteBuffer buffer, boolean endOfStream);

        public abstract void onWriteCompleted(BidirectionalStream stream, UrlResponseInfo info, ByteBuffer buffer, boolean endOfStream);

        /**
         * This stub never invokes this callback, while Cronet calls it when the response carries
         * trailers.
         */
        public abstract void onResponseTrailersReceived(BidirectionalStream stream, UrlResponseInfo info, UrlResponseInfo.HeaderBlock trailers);

        public abstract void onSucceeded(BidirectionalStream stream, UrlResponseInfo info);

        public abstract void onFailed(BidirectionalStream stream, UrlResponseInfo info, CronetException error);

        public abstract void onCanceled(BidirectionalStream stream, UrlResponseInfo info);
    }
}
