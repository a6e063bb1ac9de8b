/*
 * Makes doWork return at once: the override hands the superclass doWork to BackgroundExecutor and
 * routes any throwable to the default uncaught-exception handler.
 */
package ispring.playerapp.tincan;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Subclass that runs doWork on BackgroundExecutor and offers an intent builder for starting the
 * service.
 */
public final class TincanService_ extends TincanService {

    public static TincanService_.IntentBuilder_ intent(Context context) {
        return new TincanService_.IntentBuilder_(context);
    }

    @Override
    protected void doWork() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    TincanService_.super.doWork();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Targets TincanService_, not TincanService, so a started service uses the background doWork.
     */
    public static class IntentBuilder_ extends ServiceIntentBuilder<TincanService_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, TincanService_.class);
        }
    }
}
