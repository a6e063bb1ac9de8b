package ispring.playerapp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;

/**
 * The start that the activities' intent builders share: from an activity through ActivityCompat,
 * from any other context as a plain start.
 */
public abstract class SupportActivityIntentBuilder<I extends SupportActivityIntentBuilder<I>> extends ActivityIntentBuilder<I> {

    public SupportActivityIntentBuilder(Context context, Class<?> activityClass) {
        super(context, activityClass);
    }

    @Override
    public void startForResult(int requestCode) {
        if (context instanceof Activity) {
            ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            context.startActivity(intent, lastOptions);
        } else {
            context.startActivity(intent);
        }
    }
}
