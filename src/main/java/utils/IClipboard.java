/*
 * Single-method abstraction over the two platform clipboard APIs, implemented by OldClipboard and
 * NewClipboard.
 */
package utils;

interface IClipboard {
    void setText(String text, String label);
}
