/*
 * Subclass of ViewContentListState, built through getInstance_, which returns a new instance on
 * each call. It keeps the Context it is given, and rebind can replace that Context later.
 */
package ispring.playerapp.activity.main;

import android.content.Context;

public final class ViewContentListState_ extends ViewContentListState
{
	private Context context_;

	private ViewContentListState_(Context context) {
		context_ = context;
		init_();
	}

	public static ViewContentListState_ getInstance_(Context context) {
		return new ViewContentListState_(context);
	}

    private void init_() {
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
