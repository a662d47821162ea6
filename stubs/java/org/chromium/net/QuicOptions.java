package org.chromium.net;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cronet's QuicOptions (not served): the QUIC settings are kept, while streams go over HTTP/2. */
public final class QuicOptions {
    private QuicOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unlike Cronet's, this Builder has no build(), so the Builder itself goes to
     * CronetEngine.Builder; each setter only records its value.
     */
    public static final class Builder {
        final List<String> allowedQuicHosts = new ArrayList<>();
        int inMemoryServerConfigsCacheSize;
        boolean retryWithoutAltSvcOnQuicErrors = true;
        long cryptoHandshakeTimeoutSeconds;
        long preCryptoHandshakeIdleTimeoutSeconds;
        long idleConnectionTimeoutSeconds;

        public Builder addAllowedQuicHost(String host) {
            allowedQuicHosts.add(host);
            return this;
        }

        public Builder setInMemoryServerConfigsCacheSize(int size) {
            inMemoryServerConfigsCacheSize = size;
            return this;
        }

        public Builder retryWithoutAltSvcOnQuicErrors(boolean retry) {
            retryWithoutAltSvcOnQuicErrors = retry;
            return this;
        }

        public Builder setCryptoHandshakeTimeoutSeconds(long seconds) {
            cryptoHandshakeTimeoutSeconds = seconds;
            return this;
        }

        public Builder setPreCryptoHandshakeIdleTimeoutSeconds(long seconds) {
            preCryptoHandshakeIdleTimeoutSeconds = seconds;
            return this;
        }

        public Builder setIdleConnectionTimeoutSeconds(long seconds) {
            idleConnectionTimeoutSeconds = seconds;
            return this;
        }
    }
}
