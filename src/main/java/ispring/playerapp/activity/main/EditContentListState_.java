/*
 * Subclass of EditContentListState, built through getInstance_ with a Context that rebind can
 * replace. It reroutes invalidateSelectedItemCount so the count refresh always runs on the main
 * thread.
 */
package ispring.playerapp.activity.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class EditContentListState_ extends EditContentListState
{
	private Context context_;

	private EditContentListState_(Context context) {
		context_ = context;
		init_();
	}

	public static EditContentListState_ getInstance_(Context context) {
		return new EditContentListState_(context);
	}

    private void init_() {
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void invalidateSelectedItemCount() {
		// Posting to the main looper defers the superclass refresh even when the caller is already
		// on the main thread, so it runs after the current message.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				EditContentListState_.super.invalidateSelectedItemCount();
			}
		});
	}
}
