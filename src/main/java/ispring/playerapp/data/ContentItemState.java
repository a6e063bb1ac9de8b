/*
 * Bit values for ContentItem's state column; they can be combined in one int.
 */
package ispring.playerapp.data;

public class ContentItemState
{
    public static final int DOWNLOADING_THUMBNAIL = 1;
    public static final int DOWNLOADING_FILES = 16;
}
