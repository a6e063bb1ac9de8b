/*
 * Paints a snapshot of the action bar that slides down from the top while a pinch-out gesture runs
 * in fullscreen. The snapshot is made by drawing the window's decor view into a bitmap, then
 * cropping it to the action bar area just below the status bar; the result is shown in a
 * semi-transparent ImageView. A new snapshot is taken on a fullscreen change only when none has
 * been taken yet or markAsOutdated was called. During the gesture the view's top margin follows
 * the progress. init must be called first.
 */
package ispring.playerapp.activity.viewcontent;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallator.bsplay.R;

import org.androidannotations.annotations.EBean;

import utils.ViewUtils;

@EBean
public class FullscreenScaleOutPainter implements IFullscreenListener {
	
	private ActionBarActivity m_activity;
	private ImageView m_actionBarView;
	
	private boolean m_upToDate;
	private int m_actionBarHeight;
	
	public void init(ActionBarActivity activity) {
		m_activity = activity;

		m_actionBarView = (ImageView) activity.findViewById(R.id.actionBarView);
		// The snapshot view is drawn at 70% opacity.
		ViewUtils.setImageAlpha(m_actionBarView, 0.7f);
	}
	
	public void markAsOutdated() {
		m_upToDate = false;
	}
	
	@Override
	public void onFullscreenChanged(boolean fullscreen) {
		if(!m_upToDate) {
			createActionBarView();
		}
	}

	@Override
	public void onScaleOutStart() {
		showScaleOutProgress(0);
		m_actionBarView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScaleOut(float progress) {
		showScaleOutProgress(progress);
	}

	@Override
	public void onScaleOutEnd() {
		m_actionBarView.setVisibility(View.GONE);
	}

	
	private void showScaleOutProgress(float progress) {
		// The new params are copied from the current ones, so that only the top margin changes.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m_actionBarView.getLayoutParams());
		// Progress 0 places the view one full bar height above the top, and progress 1 places it
		// at the top. For example, with a height of 56 and progress 0.5 the margin is -28.
		layoutParams.topMargin = (int) ((progress - 1) * m_actionBarHeight);
		m_actionBarView.setLayoutParams(layoutParams);
	}
	
	protected void createActionBarView() {
		Bitmap bitmap = drawActionBar();
		setActionBarBitmap(bitmap);
		m_upToDate = true;
	}
	
	protected void setActionBarBitmap(Bitmap bitmap) {
		// The slide distance is taken from the bitmap, so it always matches the drawn snapshot.
		m_actionBarHeight = bitmap.getHeight();
		m_actionBarView.setImageBitmap(bitmap);		
	}
	
	private Bitmap drawActionBar() {
		ViewGroup rootView = (ViewGroup) m_activity.getWindow().getDecorView().getRootView();
		Rect actionBarRect = getActionBarDisplayFrame();
		return drawView(rootView, actionBarRect);
	}
	
	private Bitmap drawView(View view, Rect viewRect) {
		// The bitmap spans from the origin to the rect's right and bottom edges, so the view is
		// drawn at its normal position and the crop below can cut out the rect. For example, a
		// status bar of 24 and a bar of 56 on a width of 1080 give a 1080x80 bitmap, cropped from
		// y = 24 with height 56.
		Bitmap bitmap = Bitmap.createBitmap(viewRect.right, viewRect.bottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		if(viewRect.left > 0 || viewRect.top > 0) {
			// The crop runs only when the rect is offset from the origin and has a positive size;
			// otherwise the whole bitmap is returned.
			if(viewRect.width() > 0 && viewRect.height() > 0) {
				bitmap = Bitmap.createBitmap(bitmap, viewRect.left, viewRect.top, viewRect.width(), viewRect.height());
			}
		}
		return bitmap;
	}
	
	private Rect getActionBarDisplayFrame() {
		Point screenSize = new Point();
		Display display = m_activity.getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);
		
		int statusBarHeight = getStatusBarHeight();
		return new Rect(0, statusBarHeight, screenSize.x, getActionBarHeight() + statusBarHeight);
	}
	
	private int getActionBarHeight() {
	    TypedArray styledAttributes = m_activity.getTheme().obtainStyledAttributes(
	            new int[] { R.attr.actionBarSize });
	    // Returns 0 when the theme does not define the attribute; the TypedArray is recycled right
	    // after reading.
	    int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
	    styledAttributes.recycle();
	    
	    return actionBarHeight;
	}
	
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		// The system status bar dimension is looked up by name; if it is not found, the height
		// stays 0.
		int resourceId = m_activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0) {
			statusBarHeight = m_activity.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}
}
