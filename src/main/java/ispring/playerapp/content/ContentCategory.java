/*
 * Converts categories to and from their declaration positions; fromInt throws for positions
 * outside the three values.
 */
package ispring.playerapp.content;

import org.apache.commons.lang3.ArrayUtils;

public enum ContentCategory {
	
	ALL,
	OFFLINE,
	FAVORITES;
	
	public static ContentCategory fromInt(int position) {
		return ContentCategory.values()[position];
	}
	
	public static int toInt(ContentCategory category) {
		// ArrayUtils.indexOf returns -1 for a value not in the array, such as null.
		return ArrayUtils.indexOf(ContentCategory.values(), category);
	}
	
}
