/*
 * Holds the immutable outcome of one echo probe, built by the lab client on both its success path
 * and its exception path. safeSummary turns it into one space-separated key=value log line,
 * sanitizing every string and reducing the status code to its class so no payload or free text
 * reaches the log.
 */
package ru.obtavel.android;

final class CronetH2BidiLabResult {
    final String routeId;
    final String endpointClass;
    final boolean engineInitOk;
    final boolean streamStarted;
    final boolean responseHeadersReceived;
    final boolean succeeded;
    /**
     * True only when the probe finished in time, succeeded with a 2xx status and moved bytes both
     * ways.
     */
    final boolean pass;
    final int httpStatusCode;
    final String negotiatedProtocol;
    final long writeBytes;
    final long readBytes;
    final String errorClass;
    final long durationMs;
    final long engineGeneration;
    final String runId;
    final String enginePurpose;

    CronetH2BidiLabResult(
        String routeId,
        String endpointClass,
        boolean engineInitOk,
        boolean streamStarted,
        boolean responseHeadersReceived,
        boolean succeeded,
        boolean pass,
        int httpStatusCode,
        String negotiatedProtocol,
        long writeBytes,
        long readBytes,
        String errorClass,
        long durationMs,
        long engineGeneration,
        String runId,
        String enginePurpose
    ) {
        this.routeId = routeId;
        this.endpointClass = endpointClass;
        this.engineInitOk = engineInitOk;
        this.streamStarted = streamStarted;
        this.responseHeadersReceived = responseHeadersReceived;
        this.succeeded = succeeded;
        this.pass = pass;
        this.httpStatusCode = httpStatusCode;
        this.negotiatedProtocol = negotiatedProtocol;
        this.writeBytes = writeBytes;
        this.readBytes = readBytes;
        this.errorClass = errorClass;
        this.durationMs = durationMs;
        this.engineGeneration = engineGeneration;
        this.runId = runId;
        this.enginePurpose = enginePurpose;
    }

    /**
     * Fields appear in a fixed order; the stream close class is derived from succeeded, and the
     * line always ends by stating that payloads are not logged.
     */
    String safeSummary() {
        return "route_id=" + safe(routeId)
            + " transport_family=cronet_h2_bidi_lab"
            + " endpoint_class=" + safe(endpointClass)
            + " cronet_engine_purpose=" + safe(enginePurpose)
            + " cronet_engine_generation=" + engineGeneration
            + " cronet_run_id=" + safe(runId)
            + " cronet_engine_init_ok=" + engineInitOk
            + " stream_start=" + streamStarted
            + " response_headers_received=" + responseHeadersReceived
            + " negotiated_protocol=" + safe(negotiatedProtocol)
            + " http_status_class=" + httpStatusClass(httpStatusCode)
            + " write_counter_bytes=" + writeBytes
            + " read_counter_bytes=" + readBytes
            + " stream_close_class=" + (succeeded ? "succeeded" : "not_succeeded")
            + " stream_error_class=" + safe(errorClass)
            + " pass=" + pass
            + " duration_ms=" + durationMs
            + " payload_logging=false";
    }

    /**
     * Integer division keeps only the hundreds digit, so 204 gives 2xx and 503 gives 5xx; zero or
     * negative, meaning no status was seen, gives none.
     */
    private static String httpStatusClass(int statusCode) {
        if (statusCode <= 0) {
            return "none";
        }
        return statusCode / 100 + "xx";
    }

    /**
     * Unlike the client's sanitizer this keeps colons; blank or null values become none, and a
     * protocol of http/1.1 becomes http_1.1.
     */
    private static String safe(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "none";
        }
        return value.trim().replaceAll("[^A-Za-z0-9._:-]", "_");
    }
}
