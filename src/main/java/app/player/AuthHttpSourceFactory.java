/*
 * Builds ExoPlayer HTTP data sources that share one user agent, timeout pair and redirect policy,
 * and that can carry HTTP basic credentials taken from a URI. The base factory's createDataSource
 * hands its default request properties to createDataSourceInternal. That method creates each
 * source, attaches the optional transfer listener and, when the stored URI holds user info, sets
 * the Authorization header. Only the (userAgent, Uri) constructor stores that URI; the others
 * leave it null, so their sources send no credentials.
 */
package app.player;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

public class AuthHttpSourceFactory extends HttpDataSource.BaseFactory {
    private final TransferListener listener;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * Null unless set by the Uri constructor; it is read again on every createDataSourceInternal
     * call.
     */
    private Uri authUri = null;

    public AuthHttpSourceFactory(String userAgent, Uri uri) {
        this(userAgent, (TransferListener)null);
        this.authUri = uri;
    }

    public AuthHttpSourceFactory(String userAgent, TransferListener listener) {
        // Defaults are 8000 ms connect and read timeouts, with no redirects between http and
        // https.
        this(userAgent, listener, 8000, 8000, false);
    }

    public AuthHttpSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        // checkNotEmpty throws for a null or empty user agent, so no factory exists without one.
        this.userAgent = Assertions.checkNotEmpty(userAgent);
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
        if (this.listener != null) {
            dataSource.addTransferListener(this.listener);
        }

        // Credentials embedded in the URI are sent as HTTP basic auth
        if (authUri != null && authUri.getEncodedUserInfo() != null) {
            // The decoded user info, for example "user:pass", is Base64-encoded. trim() removes
            // the trailing newline that Base64.DEFAULT adds. getBytes() uses the platform default
            // charset.
            final String auth = "Basic " + Base64.encodeToString(authUri.getUserInfo().getBytes(), Base64.DEFAULT).trim();
            dataSource.setRequestProperty("Authorization", auth);
        }

        return dataSource;
    }
}
