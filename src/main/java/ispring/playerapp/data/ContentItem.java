/*
 * Holds one content entry as a row of the "content" table through ORMLite annotations, and can be
 * passed between Android components as a Parcelable. The getters and setters change single
 * columns. The download flags are not separate columns: they are bits packed into m_state using
 * the ContentItemState values. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order, because a Parcel is read back strictly in the order it was written.
 * Equality and hashing use only the database id.
 */
package ispring.playerapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import utils.BitmaskUtils;

@DatabaseTable(tableName = "content", daoClass = ContentItemDaoImpl.class)
public class ContentItem implements Parcelable
{
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_OFFLINE = "offline";
    public static final String COLUMN_BASE_URL = "base_url";
    public static final String COLUMN_INDEX_SRC = "index_src";
    public static final String COLUMN_THUMBNAIL_SRC = "thumbnail_src";
    public static final String COLUMN_FAVORITE = "favorite";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_CREATION_DATE = "creation_date";
    public static final String COLUMN_OFFLINE_ENABLED = "offline_enabled";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_PARAMS = "params";

    /**
     * Generated by the database on insert, so it stays 0 until the item has been saved.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private int m_id;

    @DatabaseField(columnName = COLUMN_GUID, canBeNull = false)
    private String m_guid;

    @DatabaseField(columnName = COLUMN_BASE_URL, canBeNull = false, index = true)
    private String m_baseUrl;

    @DatabaseField(columnName = COLUMN_INDEX_SRC, canBeNull = false)
    private String m_indexSrc;

    @DatabaseField(columnName = COLUMN_THUMBNAIL_SRC, canBeNull = false)
    private String m_thumbnailSrc;

    @DatabaseField(columnName = COLUMN_OFFLINE, canBeNull = false)
    private boolean m_offline = false;

    @DatabaseField(columnName = COLUMN_FAVORITE, canBeNull = false)
    private boolean m_favorite = false;

    @DatabaseField(columnName = COLUMN_TITLE, canBeNull = false, index = true)
    private String m_title;

    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    private String m_description;

    @DatabaseField(columnName = COLUMN_CREATION_DATE, canBeNull = false)
    private Date m_creationDate;

    @DatabaseField(columnName = COLUMN_OFFLINE_ENABLED, canBeNull = false)
    private boolean m_offlineEnabled;

    /**
     * Bitmask of ContentItemState flags, for example 17 when both DOWNLOADING_THUMBNAIL (1) and
     * DOWNLOADING_FILES (16) are set.
     */
    @DatabaseField(columnName = COLUMN_STATE, canBeNull = false)
    private int m_state = 0;

    /**
     * Starts as an empty string rather than null because the column is declared non-null.
     */
    @DatabaseField(columnName = COLUMN_PARAMS, canBeNull = false)
    private String m_params = "";

    public ContentItem()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; moving a read without
     * moving its write shifts every later value.
     */
    private ContentItem(Parcel source)
    {
        m_id = source.readInt();
        m_guid = source.readString();
        m_baseUrl = source.readString();
        m_indexSrc = source.readString();
        m_thumbnailSrc = source.readString();
        m_title = source.readString();
        m_description = source.readString();
        // The date travels as epoch milliseconds, so a restored item holds a new Date object
        // rather than the original one.
        m_creationDate = new Date(source.readLong());

        // Booleans are stored as one byte each: 1 means true, and any other value means false.
        m_offlineEnabled = (source.readByte() == 1);
        m_offline = (source.readByte() == 1);
        m_state = source.readInt();
        m_favorite = (source.readByte() == 1);
        m_params = source.readString();
    }

    public int getId()
    {
        return m_id;
    }

    public String getGuid()
    {
        return m_guid;
    }

    public void setGuid(String guid)
    {
        m_guid = guid;
    }

    public String getBaseUrl()
    {
        return m_baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        m_baseUrl = baseUrl;
    }

    public String getIndexSrc()
    {
        return m_indexSrc;
    }

    public void setIndexSrc(String indexSrc)
    {
        m_indexSrc = indexSrc;
    }

    public String getThumbnailSrc()
    {
        return m_thumbnailSrc;
    }

    /**
     * Joins the two strings with no separator, so m_baseUrl must end with a slash or
     * m_thumbnailSrc must start with one. A null part shows up as the text "null" in the result.
     */
    public String getAbsoluteThumbnailUrl()
    {
        return m_baseUrl + m_thumbnailSrc;
    }

    public void setThumbnailSrc(String thumbnailSrc)
    {
        m_thumbnailSrc = thumbnailSrc;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public Date getCreationDate()
    {
        return m_creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        m_creationDate = creationDate;
    }

    public boolean isOfflineEnabled()
    {
        return m_offlineEnabled;
    }

    public void setOfflineEnabled(boolean offlineEnabled)
    {
        m_offlineEnabled = offlineEnabled;
    }

    public boolean isOffline()
    {
        return m_offline;
    }

    public void setOffline(boolean offline)
    {
        m_offline = offline;
    }

    public int getState()
    {
        return m_state;
    }

    public void setState(int state)
    {
        m_state = state;
    }

    public boolean isFavorite()
    {
        return m_favorite;
    }

    public void setFavorite(boolean favorite)
    {
        m_favorite = favorite;
    }

    public String getParams()
    {
        return m_params;
    }

    public void setParams(String params)
    {
        m_params = params;
    }

    public boolean isDownloadingThumbnail()
    {
        // Tests only bit value 1 of m_state, whatever other bits are set.
        return BitmaskUtils.isFlagSelected(m_state, ContentItemState.DOWNLOADING_THUMBNAIL);
    }

    public void setDownloadingThumbnail(boolean downloadingThumbnail)
    {
        // Changes the DOWNLOADING_THUMBNAIL bit through BitmaskUtils; the result is written back
        // into m_state, so it is saved with the next update.
        m_state = BitmaskUtils.toggleFlag(m_state, ContentItemState.DOWNLOADING_THUMBNAIL, downloadingThumbnail);
    }

    public boolean isDownloadingFiles()
    {
        return BitmaskUtils.isFlagSelected(m_state, ContentItemState.DOWNLOADING_FILES);
    }

    public void setDownloadingFiles(boolean downloadingFiles)
    {
        // Works on bit value 16. getDownloadingContentItem in the DAO looks for a state equal to
        // 16, so an item that also has the thumbnail bit set, giving state 17, is not matched
        // there.
        m_state = BitmaskUtils.toggleFlag(m_state, ContentItemState.DOWNLOADING_FILES, downloadingFiles);
    }

    @Override
    public int hashCode()
    {
        // Uses the id, which agrees with equals; unsaved items all hash to 0.
        return getId();
    }

    @Override
    public boolean equals(Object object)
    {
        // Requires exactly the same class and the same id, so two unsaved items (both id 0)
        // compare equal however different their other fields are.
        return (object != null) && (object.getClass() == getClass()) && (getId() == ((ContentItem) object).getId());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(m_id);
        dest.writeString(m_guid);
        dest.writeString(m_baseUrl);
        dest.writeString(m_indexSrc);
        dest.writeString(m_thumbnailSrc);
        dest.writeString(m_title);
        dest.writeString(m_description);
        // m_creationDate must be set before parceling, because getTime() is called on it directly.
        dest.writeLong(m_creationDate.getTime());
        dest.writeByte((byte) (m_offlineEnabled ? 1 : 0));
        dest.writeByte((byte) (m_offline ? 1 : 0));
        dest.writeInt(m_state);
        dest.writeByte((byte) (m_favorite ? 1 : 0));
        dest.writeString(m_params);
    }

    /**
     * Android uses this static field to create ContentItem objects from a Parcel; it hands off to
     * the private constructor.
     */
    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>()
    {
        @Override
        public ContentItem createFromParcel(Parcel source)
        {
            return new ContentItem(source);
        }

        @Override
        public ContentItem[] newArray(int size)
        {
            return new ContentItem[size];
        }
    };
}
