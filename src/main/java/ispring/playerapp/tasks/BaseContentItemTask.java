/*
 * Base for Groundy tasks that work on one ContentItem. The task reads the item back from its
 * arguments under ARG_CONTENT_ITEM, the key TasksManager sets when it queues the task.
 */
package ispring.playerapp.tasks;

import android.content.Context;

import com.telly.groundy.GroundyTask;

import ispring.playerapp.data.ContentItem;

public abstract class BaseContentItemTask extends GroundyTask {
	public static final String ARG_CONTENT_ITEM = "content_item";
	
	protected ContentItem getContentItem() {
		ContentItem contentItem = getArgs().getParcelable(ARG_CONTENT_ITEM);
		assert contentItem != null;
		return contentItem;
	}
	
	protected Context getContextEx(){
		return getContext();
	}
}
