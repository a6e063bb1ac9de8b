/*
 * Receives fullscreen changes and pinch-out progress from 0 to 1, given between start and end.
 */
package ispring.playerapp.activity.viewcontent;

public interface IFullscreenListener {
		
	void onFullscreenChanged(boolean fullscreen);
	
	void onScaleOutStart();
	
	void onScaleOut(float progress);
	
	void onScaleOutEnd();
	
}
