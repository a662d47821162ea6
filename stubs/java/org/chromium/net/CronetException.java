package org.chromium.net;

import java.io.IOException;

/** Stand-in for Cronet's CronetException (not served): the IOException a failed bidirectional stream reports. */
public class CronetException extends IOException {
    public CronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
