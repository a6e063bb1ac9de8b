/*
 * Builds and immediately shows alert and confirmation dialogs whose title and message are custom
 * inflated views rather than the builder's default ones. The int overloads turn resource ids into
 * strings with the context and hand off to the CharSequence versions, so every confirm call ends
 * in the six-argument one and every dialog starts from createDialog. Each method returns a dialog
 * that is already shown, so a caller only needs it to dismiss it later.
 */
package ispring.playerapp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rallator.bsplay.R;

public class DialogUtils {
	/**
	 * Callback for confirm; a null listener is accepted and then simply receives no calls.
	 */
	public interface IConfirmListener {
		void onOk();
		void onCancel();
	}
	
	public static AlertDialog alert(Context context, int titleId, int messageId) {
		return alert(context, context.getString(titleId), context.getString(messageId));
	}
	
	/**
	 * The OK button has no click listener, so pressing it only closes the dialog and reports
	 * nothing back.
	 */
	public static AlertDialog alert(Context context, CharSequence title, CharSequence message) {
		return createDialog(context, title, message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
	
	public static AlertDialog confirm(Context context, CharSequence title, CharSequence message, IConfirmListener listener) {
		return confirm(context, 
				title, message, 
				context.getString(android.R.string.ok), context.getString(android.R.string.cancel), 
				listener);
	}
	
	public static AlertDialog confirm(Context context, int titleId, int messageId, IConfirmListener listener) {
		return confirm(context, 
				titleId, messageId, 
				android.R.string.ok, android.R.string.cancel, 
				listener);		
	}
	
	public static AlertDialog confirm(Context context, int titleId, int messageId, int okLabelId, int cancelLabelId, IConfirmListener listener) {
		return confirm(context,
				context.getString(titleId), context.getString(messageId),
				context.getString(okLabelId), context.getString(cancelLabelId),
				listener);
	}
	
	/**
	 * onCancel is wired twice, from the cancel button and from the dialog's cancel listener, so
	 * declining by either path reaches the same callback.
	 */
	public static AlertDialog confirm(Context context, CharSequence title, CharSequence message, 
			CharSequence okLabel, CharSequence cancelLabel, final IConfirmListener listener) {
		return createDialog(context, title, message)
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(listener != null)
							listener.onOk();
					}
				})
				.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(listener != null)
							listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(listener != null)
							listener.onCancel();
					}
				})
				.show();
	}
	
	/**
	 * Returns a builder that is not yet shown, so callers can add buttons before show; the title
	 * and message go into the title and message TextViews of the two layouts.
	 */
	private static AlertDialog.Builder createDialog(Context context, CharSequence title, CharSequence message) {	
		LayoutInflater layoutInflater = LayoutInflater.from(context);		
		
		View titleView = layoutInflater.inflate(R.layout.alert_dialog_title, null);	
		((TextView)titleView.findViewById(R.id.title)).setText(title);	
		
		View messageView = layoutInflater.inflate(R.layout.alert_dialog_content, null);	
		((TextView)messageView.findViewById(R.id.message)).setText(message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCustomTitle(titleView)
				.setView(messageView);
		
		return builder;
	}
}
