package org.chromium.net;

/** Stand-in for Cronet's UrlResponseInfo (not served): the status and negotiated protocol of an OkHttp response. */
public class UrlResponseInfo {
    private final int httpStatusCode;
    private final String negotiatedProtocol;

    UrlResponseInfo(int httpStatusCode, String negotiatedProtocol) {
        this.httpStatusCode = httpStatusCode;
        this.negotiatedProtocol = negotiatedProtocol;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getNegotiatedProtocol() {
        return negotiatedProtocol;
    }

    /** Response trailers; the stand-in never reports any. */
    public static class HeaderBlock {
    }
}
