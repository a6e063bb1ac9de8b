/*
 * Checks ContentItemMetaParser.parse on presentation metadata XML. A well-formed document gives a
 * meta object whose index and thumbnail ids resolve to the paths of their file elements. An
 * unknown id, a non-numeric size, an absent files element or truncated XML gives null.
 */
package ispring.playerapp.content;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentItemMetaParserTest {

    /**
     * The three files have ids f1 to f3, so an id such as f9 leaves the index or thumbnail
     * unresolvable; each test varies one of the four attributes.
     */
    private static String xml(String offline, String totalSize, String index, String thumbnail) {
        return "<?xml version='1.0' encoding='UTF-8'?><presentation guid='g-1' version='3' availableOffline='" + offline
                + "'><info><title>A &amp; B</title></info><files totalSize='" + totalSize + "' index='" + index
                + "' thumbnail='" + thumbnail + "'><file id='f1'>index.html</file><file id='f2'>res/t.png</file>"
                + "<file id='f3'>res/a.js</file></files></presentation>";
    }

    @Test
    public void parsesFilesSizeAndOfflineFlag() {
        ContentItemMeta meta = ContentItemMetaParser.parse(xml("true", "1234", "f1", "f2"));
        assertEquals("A & B", meta.getTitle());
        // The document has no description element, and the description comes back as an empty
        // string, not null.
        assertEquals("", meta.getDescription());
        assertEquals("3", meta.getVersion());
        assertEquals(1234, meta.getTotalSize());
        assertEquals("index.html", meta.getIndexSrc());
        assertEquals("res/t.png", meta.getThumbnailSrc());
        assertEquals(3, meta.getFilesCount());
        assertEquals("res/a.js", meta.getFileSrc(2));
        assertFalse(meta.isOfflineEnabled()); // only "1" makes it available offline
    }

    @Test
    public void rejectsMissingIndexOrThumbnailBadSizeAndBrokenXml() {
        // Each case breaks one thing in an otherwise valid document: the index id, the thumbnail
        // id, the size, the files element, then the closing of the XML.
        assertNull(ContentItemMetaParser.parse(xml("1", "1234", "f9", "f2")));
        assertNull(ContentItemMetaParser.parse(xml("1", "1234", "f1", "f9")));
        assertNull(ContentItemMetaParser.parse(xml("1", "12kb", "f1", "f2")));
        assertNull(ContentItemMetaParser.parse("<presentation guid='g'><info><title>t</title></info></presentation>"));
        assertNull(ContentItemMetaParser.parse("<presentation guid='g'><files"));
    }
}
