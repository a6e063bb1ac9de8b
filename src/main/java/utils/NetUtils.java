/*
 * Network helpers: connectivity checks that may alert the user, plus HTTP GET and file download.
 * Requests go through the client held by HttpClientHolder, and each one disconnects its
 * IHttpConnection in a finally block. Downloads stream the response body into a file in 4096-byte
 * chunks and can report the running byte count to a listener.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallator.bsplay.R;

import ispring.playerapp.dialogs.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import utils.net.HttpClientHolder;
import utils.net.IHttpConnection;

public class NetUtils {
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Shows the no-network dialog as a side effect, so it needs a context that can display
     * dialogs.
     */
    public static boolean ensureNetworkIsAvailable(Context context) {
        if (!isNetworkAvailable(context)) {
            DialogUtils.alert(context, R.string.no_network_alert_title, R.string.no_network_alert_desc);
            return false;
        }
        return true;
    }

    public static String get(String url) throws IOException {
        return get(new URL(url));
    }

    /**
     * The connection is disconnected even when reading the response throws.
     */
    public static String get(URL url) throws IOException {
        final IHttpConnection connection = HttpClientHolder.getHttpClient().openConnection( url );
        try {
            return connection.readResponse();
        } finally {
            connection.disconnect();
        }
    }

    public static void download(String url, File dest) throws IOException {
        download(new URL(url), dest);
    }

    public static void download(URL url, File dest) throws IOException {
        download(url, dest, null);
    }

    public static void download(String url, File dest, IDownloadProgressListener progressListener) throws IOException {
        download(new URL(url), dest, progressListener);
    }

    /**
     * Streams are closed in reverse order of opening, and each close runs even if an earlier step
     * throws.
     */
    public static void download(URL url, File dest, IDownloadProgressListener progressListener) throws IOException {
        final IHttpConnection con = HttpClientHolder.getHttpClient().openConnection(url);
        try {
            // The destination file is created or truncated before the response is requested, so a
            // failed request leaves an empty or partial file.
            final OutputStream output = new FileOutputStream(dest);
            try {
                final InputStream input = con.getResponseStream();
                try {
                    copy(input, output, progressListener);
                } finally {
                    input.close();
                }
            } finally {
                output.close();
            }
        } finally {
            con.disconnect();
        }
    }

    private static void copy(InputStream from, OutputStream to, IDownloadProgressListener progressListener) throws IOException {
        final byte[] buf = new byte[4096];
        long totalSize = 0;

        while (true) {
            final int readSize = from.read(buf);
            // A read of -1 marks end of stream; a read of 0 is simply written and reported.
            if (readSize == -1) return;

            to.write(buf, 0, readSize);

            totalSize += readSize;

            if (progressListener != null) {
                // The listener gets the cumulative byte count, not the size of the last chunk:
                // three full reads report 4096, 8192 and 12288.
                progressListener.onProgress(totalSize);
            }
        }
    }

    public interface IDownloadProgressListener {
        void onProgress(long size);
    }
}
