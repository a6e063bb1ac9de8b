/*
 * Copies text to the system clipboard through one lazily created IClipboard, picking the API by
 * platform version.
 */
package utils;

import android.content.Context;
import android.os.Build;

public class ClipboardUtils {
    private static IClipboard m_clipboard;

    private static IClipboard getClipboard(Context context) {
        // The instance is built once with the first caller's context and reused for all later
        // calls.
        if (m_clipboard == null) {
            m_clipboard = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                new OldClipboard(context) : new NewClipboard(context);
        }
        return m_clipboard;
    }

    public static void setClipboardText(Context context, String text, String label) {
        final IClipboard clipboard = getClipboard(context);
        // The label is used only where the platform clipboard supports one.
        clipboard.setText(text, label);
    }
}
