/*
 * Holds the metadata for one content item. Id, version and title are fixed at construction; the
 * description, offline flag and total size can be set later. It also keeps an ordered list of file
 * sources, of which one may be marked as the index and one as the thumbnail.
 */
package ispring.playerapp.content;

import java.util.ArrayList;
import java.util.List;

public class ContentItemMeta {
	
	private final String m_id;
	private final String m_version;
	private final String m_title;
	private String m_description = "";
	private boolean m_offlineEnabled = false;
	private long m_totalSize = 0;
	
	private String m_indexSrc;
	private String m_thumbnailSrc;
	private List<String> m_files = new ArrayList<String>();
	
	public ContentItemMeta(String id, String version, String title) {
		m_id = id;
		m_version = version;
		m_title = title;
	}
	
	public String getId() {
		return m_id;
	}
	
	public String getVersion() {
		return m_version;
	}
	
	public String getTitle() {
		return m_title;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(String description) {
		m_description = description;
	}
	
	public boolean isOfflineEnabled() {
		return m_offlineEnabled;
	}
	
	public void setOfflineEnabled(boolean offlineEnabled) {
		m_offlineEnabled = offlineEnabled;
	}
	
	public long getTotalSize() {
		return m_totalSize;
	}
	
	public void setTotalSize(long totalSize) {
		m_totalSize = totalSize;
	}
	
	/**
	 * The source is always appended. A later file marked as index or thumbnail replaces an earlier
	 * one, and one source can be both.
	 */
	public void addFile(String src, boolean isIndex, boolean isThumbnail) {
		m_files.add(src);
		if(isIndex) {
			m_indexSrc = src;
		}
		if(isThumbnail) {
			m_thumbnailSrc = src; 
		}
	}
	
	public String getIndexSrc() {
		return m_indexSrc;
	}
	
	public String getThumbnailSrc() {
		return m_thumbnailSrc;
	}
	
	public int getFilesCount() {
		return m_files.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless 0 <= index < getFilesCount().
	 */
	public String getFileSrc(int index) {
		return m_files.get(index);
	}
	
}
