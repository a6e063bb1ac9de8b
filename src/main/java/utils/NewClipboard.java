/*
 * Clipboard implementation for Honeycomb and later, using the content-based clipboard manager.
 */
package utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class NewClipboard implements IClipboard {
    private final ClipboardManager m_clipboardManager;

    public NewClipboard(Context context) {
        m_clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setText(String text, String label) {
        // The label becomes the clip's user-visible description, and the text is stored as plain
        // text.
        final ClipData clip = ClipData.newPlainText(label, text);
        m_clipboardManager.setPrimaryClip(clip);
    }
}
