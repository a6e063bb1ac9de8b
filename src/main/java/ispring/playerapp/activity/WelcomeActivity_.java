/*
 * Sets the welcome layout right after WelcomeActivity's onCreate and provides IntentBuilder_,
 * which carries no extras, to start it.
 */
package ispring.playerapp.activity;

import android.content.Context;
import android.os.Bundle;

import com.rallator.bsplay.R;

/**
 * Subclass that sets the welcome layout in onCreate.
 */
public final class WelcomeActivity_ extends WelcomeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set only after super.onCreate, so the superclass onCreate runs with no
		// content view.
		setContentView(R.layout.welcome);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static class IntentBuilder_ extends SupportActivityIntentBuilder<IntentBuilder_> {

		public IntentBuilder_(Context context) {
			super(context, WelcomeActivity_.class);
		}
	}

}
