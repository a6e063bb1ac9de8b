/*
 * Shows the welcome layout with no behaviour beyond the generated activity setup.
 */
package ispring.playerapp.activity;

import android.support.v7.app.ActionBarActivity;

import com.rallator.bsplay.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.welcome)
public class WelcomeActivity extends ActionBarActivity {
}
