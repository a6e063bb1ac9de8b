/*
 * A dialog with a title, a progress bar, a percent label and a Cancel button that cancels it. The
 * setters can be called before or after creation: each stores its value in a field, and onCreate
 * copies the stored title, indeterminate flag, maximum and progress into the freshly inflated
 * views. After that the setters also push changes straight to the views. updateProgress needs
 * those views, which is why its callers check m_progressBar first.
 */
package ispring.playerapp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallator.bsplay.R;

public class ProgressDialog extends AlertDialog {

	private TextView m_titleLabel;
	private ProgressBar m_progressBar;
	private TextView m_progressPercent;
	
	/**
	 * Cached values that outlive the views; the defaults give a determinate bar from 0 to 100.
	 */
	private CharSequence m_title;	
	private boolean m_progressIndeterminate = false;
	private int m_maxProgress = 100;
	private int m_progress = 0;	
	
	public ProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());		
		
		View titleView = layoutInflater.inflate(R.layout.progress_dialog_title, null);	
		m_titleLabel = (TextView) titleView.findViewById(R.id.title);	
		m_titleLabel.setText(m_title);
		setCustomTitle(titleView);
		
		View contentView = layoutInflater.inflate(R.layout.progress_dialog_content, null);	
		m_progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
		m_progressBar.setIndeterminate(m_progressIndeterminate);
		m_progressBar.setMax(m_maxProgress);
		m_progressPercent = (TextView) contentView.findViewById(R.id.progress_percent);
		setView(contentView);
		updateProgress();
		
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				});
		
		// Taps outside the dialog don't close it, so only the Cancel button or a direct cancel
		// ends it.
		setCanceledOnTouchOutside(false);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		m_title = title;
		if(m_titleLabel != null) {
			m_titleLabel.setText(title);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		m_progressIndeterminate = indeterminate;
		if(m_progressBar != null) {
			m_progressBar.setIndeterminate(indeterminate);
		}
	}

	public void setMax(int max) {
		m_maxProgress = max;
		if(m_progressBar != null) {
			m_progressBar.setMax(max);
			updateProgress();
		}
	}

	/**
	 * Before onCreate only the field changes; the value appears once the views exist.
	 */
	public void setProgress(int progress) {
		m_progress = progress;
		if(m_progressBar != null) {
			updateProgress();
		}
	}

	/**
	 * The percent is computed in float from the cached values, e.g. progress 37 of max 200 gives
	 * 0.185 * 100 = 18.5, truncated to 18%.
	 */
	private void updateProgress() {
		m_progressBar.setProgress(m_progress);
		int percent = (int)((float)m_progress / m_maxProgress * 100f);
		m_progressPercent.setText(percent + "%");
	}
}
