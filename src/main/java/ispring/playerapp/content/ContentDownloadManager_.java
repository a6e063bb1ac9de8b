/*
 * Wraps ContentDownloadManager as a bean tied to a context. Starting and stopping a download run
 * on BackgroundExecutor threads, while startContentItemDownloadTask is posted to the main thread.
 * rebind swaps the stored context.
 */
package ispring.playerapp.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ispring.playerapp.data.ContentItem;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Bean built with a context through getInstance_. Runs the @Background methods on
 * BackgroundExecutor and queues the @UiThread method on the main thread.
 */
public final class ContentDownloadManager_ extends ContentDownloadManager {

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private ContentDownloadManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance; nothing here caches or shares it.
     */
    public static ContentDownloadManager_ getInstance_(Context context) {
        return new ContentDownloadManager_(context);
    }

    private void init_() {
    }

    /**
     * Only the stored context changes here; init_ is empty, so no other state is reset.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void startContentItemDownloading(final ContentItem contentItem,
            final IEnableOfflineModeListener listener) {
        // Start and stop tasks both use an empty serial, so they are not ordered against each
        // other. A stop issued right after a start may run before that start finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ContentDownloadManager_.super.startContentItemDownloading(contentItem, listener);
                } catch (Throwable e) {
                    // A failure on the executor thread goes to the thread's default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void stopContentItemDownloading(final ContentItem contentItem,
            final IDisableOfflineModeListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ContentDownloadManager_.super.stopContentItemDownloading(contentItem, listener);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startContentItemDownloadTask(final ContentItem contentItem,
            final IEnableOfflineModeListener listener) {
        // Always queued on the main thread (ENQUEUE, the @UiThread default in this version).
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // contentItem and listener are captured and used when the posted runnable runs on
                // the UI thread, after this method has returned.
                ContentDownloadManager_.super.startContentItemDownloadTask(contentItem, listener);
            }
        });
    }
}
