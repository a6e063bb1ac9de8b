/*
 * Switches the content activity in and out of fullscreen, and lets a pinch-in gesture leave
 * fullscreen. Touch events from any view that uses this as its listener go through onTouch into a
 * ScaleGestureDetector. Scale gestures only start while fullscreen is on. While one runs, its
 * progress goes to the listener, and fullscreen is turned off when the gesture ends at or below
 * the threshold scale. init must run before anything else, because it sets the activity, the
 * listener, the detector and the tooltip view that every other method uses.
 */
package ispring.playerapp.activity.viewcontent;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.rallator.bsplay.R;

import ispring.playerapp.activity.ViewContentActivity;

import org.androidannotations.annotations.EBean;

import utils.MathUtils;

@EBean
public class FullscreenManager implements View.OnTouchListener {
	
	/**
	 * Scale factor at or below which a finished pinch leaves fullscreen; progress reaches 1 at
	 * this factor.
	 */
	private static final float FULLSCREEN_OUT_SCALE = 0.8f;
	
	private ViewContentActivity m_activity;
	private IFullscreenListener m_listener;
	
	private boolean m_fullscreen = false;
	private ScaleGestureDetector m_scaleDetector;
	private View m_scaleOutTooltip;
	
	public void init(ViewContentActivity activity, IFullscreenListener listener) {
		m_activity = activity;
		m_listener = listener;
		m_scaleDetector = new ScaleGestureDetector(activity, m_scaleListener);
		m_scaleOutTooltip = activity.findViewById(R.id.scale_out_tooltip);
	}
	
	private ScaleGestureDetector.OnScaleGestureListener m_scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleOutMin = FULLSCREEN_OUT_SCALE;
			float scaleOutMax = 1 - scaleOutMin;
			float scaleOut = detector.getScaleFactor() - scaleOutMin;
			// The factor is mapped linearly from [0.8, 1] to a progress in [1, 0]. For example,
			// factor 0.9 gives scaleOut 0.1, then 0.1 / 0.2 = 0.5 and progress 0.5. Factor 1.0 or
			// more gives progress 0, and 0.8 or less gives progress 1.
			float scaleOutProgress = 1 - MathUtils.clamp(scaleOut / scaleOutMax, 0, 1);
			m_listener.onScaleOut(scaleOutProgress);
			
			// Returning false tells the detector the event was not handled, so it keeps
			// accumulating movement and getScaleFactor stays relative to the start of the gesture
			// rather than to the previous event.
			return false;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if(m_fullscreen) {
				m_listener.onScaleOutStart();
			}
			
			// Returning false when not fullscreen makes the detector ignore the whole gesture, so
			// onScale and onScaleEnd are never called in that case.
			return m_fullscreen;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			m_listener.onScaleOutEnd();
			// Because onScale never consumes events, this factor is the total scale since the
			// gesture began.
			if(detector.getScaleFactor() <= FULLSCREEN_OUT_SCALE) {
				toggleFullscreenOff();
			}
		}
	};
	
	public boolean isFullscreen() {
		return m_fullscreen;
	}

	public void toggleFullscreenOn(boolean showTooltip) {
		if(!m_fullscreen) {
			m_fullscreen = true;
			// The fullscreen menu item is shown only while fullscreen is off.
			m_activity.setFullscreenMenuItemVisibility(!m_fullscreen);
			m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			m_activity.getSupportActionBar().hide();
			if(showTooltip) {
				showScaleOutTooltip();
			}
			onFullscreenChanged();
		}
	}
	
	public void toggleFullscreenOff() {
		if(m_fullscreen) {
			m_fullscreen = false;
			m_activity.setFullscreenMenuItemVisibility(!m_fullscreen);
			m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			m_activity.getSupportActionBar().show();
			hideScaleOutTooltip();
			onFullscreenChanged();
		}
	}
	
	private void onFullscreenChanged() {
		m_listener.onFullscreenChanged(m_fullscreen);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		m_scaleDetector.onTouchEvent(event);
		// Returning false leaves the touch event unconsumed, so the view still handles it
		// normally.
		return false;
	}
	
	private void showScaleOutTooltip() {
		m_scaleOutTooltip.setVisibility(View.VISIBLE);
		Animation fadeAnimation = AnimationUtils.loadAnimation(m_activity, R.anim.scale_out_tooltip_fade);
		m_scaleOutTooltip.startAnimation(fadeAnimation);
	}
	
	private void hideScaleOutTooltip() {
		m_scaleOutTooltip.clearAnimation();
		m_scaleOutTooltip.setVisibility(View.GONE);
	}
}
