/*
 * Clipboard implementation for platforms before Honeycomb, using the older text-only clipboard
 * manager.
 */
package utils;

import android.content.Context;
import android.text.ClipboardManager;

class OldClipboard implements IClipboard {
    private final ClipboardManager m_clipboardManager;

    public OldClipboard(Context context) {
        m_clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setText(String text, String label) {
        // The label is dropped because this clipboard API stores only text.
        m_clipboardManager.setText(text);
    }
}
