package ispring.playerapp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.rallator.bsplay.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;

/**
 * Subclass that sets the welcome layout in onCreate.
 */
public final class WelcomeActivity_ extends WelcomeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			super(context, WelcomeActivity_.class);
		}

		@Override
		public void startForResult(int requestCode) {
			if (context instanceof Activity) {
				ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
			} else if (Build.VERSION.SDK_INT >= 16) {
				context.startActivity(intent, lastOptions);
			} else {
				context.startActivity(intent);
			}
		}
	}

}
