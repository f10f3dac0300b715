/*
 * Keeps an on-disk copy of a web resource so a WebView request can be answered from the app's
 * files directory. Each instance maps one URL to a file named by the URL's SHA-1 hex digest plus
 * ".dat". saveStream or saveBytes fill that file, isSaved checks for it, and getResponse wraps its
 * bytes in a WebResourceResponse. The static enabled flag gates shouldMirror, which decides which
 * URLs take this path.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LocalMirror {
    /**
     * Global switch shared by all instances; while it is false, shouldMirror returns false for
     * every URI.
     */
    public static boolean enabled = false;
    private String url;
    private File cacheFile;

    public LocalMirror(Context context, Uri uri) {
        url = uri.toString();
        String fileName = "";

        try {
            fileName = hashUrl(url);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e("STREAMBOX", "LocalMirror.hashUrl exception", e);
        }

        // When hashing throws, fileName stays empty and cacheFile is left null.
        if (!fileName.isEmpty())
            cacheFile = new File(context.getFilesDir(), fileName + ".dat");
    }

    // The cache file name is the SHA-1 hex digest of the URL
    private String hashUrl(String url) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] urlBytes = url.getBytes("UTF-8");
        md.update(urlBytes, 0, urlBytes.length);
        return PlayerUtils.toHex(md.digest());
    }

    /**
     * Closes only the output stream, even when a read or write fails; the caller keeps ownership
     * of the input stream.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] b = new byte[1024];
            int readBytes;
            while ((readBytes = is.read(b)) != -1) {
                os.write(b, 0 , readBytes);
            }
        }
        finally {
            os.flush();
            os.close();
        }
    }

    public static boolean shouldMirror(Uri uri) {
        boolean result = false;

        if(LocalMirror.enabled) {
            result = uri.toString().toLowerCase().contains("main.tvportal.example/");
            result &= !uri.toString().toLowerCase().contains("guide.tvportal.example/");
        }

        return result;
    }

    public WebResourceResponse getResponse() {
        ByteArrayInputStream bs = null;

        if (cacheFile.exists()) {
            try (InputStream is = new FileInputStream(cacheFile)) {
                byte[] data = new byte[(int) cacheFile.length()];
                is.read(data);
                bs = new ByteArrayInputStream(data);
            } catch (IOException e) {
                Log.e("STREAMBOX", "LocalMirror.get exception", e);
            }
        }

        // The MIME type is left null, and when no cache file exists the response body stream is
        // null.
        return new WebResourceResponse(null, "UTF-8", bs);
    }

    public boolean isSaved() {
        return cacheFile.exists();
    }

    public void saveStream(InputStream is) {
        // The copy replaces the cache file only once it is whole, so a download that fails partway
        // leaves the last good copy
        File part = new File(cacheFile.getPath() + ".part");
        try {
            copyStream(is, new FileOutputStream(part));
            part.renameTo(cacheFile);
        } catch (IOException e) {
            Log.e("STREAMBOX", "LocalMirror.save exception", e);
        }
    }

    public void saveBytes(byte[] data) {
        // Unlike saveStream, this writes straight over the cache file without a temporary part
        // file.
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            fos.write(data);
        } catch (IOException e) {
            Log.e("STREAMBOX", "LocalMirror.save exception", e);
        }
    }
}
