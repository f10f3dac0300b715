package app.player;

import android.net.Uri;
import android.util.Base64;

import t2.c0_2;
import t2.s_2;
import t2.w_2;

/**
 * Factory that can add an HTTP basic Authorization header built from the user info of authUri.
 */
public class AuthHttpSourceFactory extends w_2.a_2 {
    private final c0_2 listener;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private Uri authUri = null;

    public AuthHttpSourceFactory(String userAgent, Uri uri) {
        // The Uri constructor uses no listener, 8000 ms connect and read timeouts, and no
        // cross-protocol redirects.
        this(userAgent, (c0_2)null);
        this.authUri = uri;
    }

    public AuthHttpSourceFactory(String userAgent, c0_2 listener) {
        this(userAgent, listener, 8000, 8000, false);
    }

    public AuthHttpSourceFactory(String userAgent, c0_2 listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = u2.a_2.d(userAgent);
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected s_2 c(w_2.e_2 defaultRequestProperties) {
        s_2 dataSource = new s_2(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
        if (this.listener != null) {
            dataSource.e(this.listener);
        }

        // Credentials embedded in the URI are sent as HTTP basic auth
        if (authUri != null && authUri.getEncodedUserInfo() != null) {
            // The encoded user info, for example "user:pass", is Base64-encoded. trim() removes
            // the trailing newline that Base64.DEFAULT adds. getBytes() uses the platform default
            // charset.
            final String auth = "Basic " + Base64.encodeToString(authUri.getEncodedUserInfo().getBytes(), Base64.DEFAULT).trim();
            dataSource.t("Authorization", auth);
        }

        return dataSource;
    }
}
