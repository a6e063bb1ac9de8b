/*
 * Builds a ContentItemMeta from a metainfo XML string: the guid, version and availableOffline
 * attributes of the root, the info title and description, and the files list. Any exception during
 * parsing makes parse return null, including malformed XML, a missing files node, a non-numeric
 * totalSize, or a missing index or thumbnail file.
 */
package ispring.playerapp.content;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.SimpleXmlParser;

public class ContentItemMetaParser {
	
	public static ContentItemMeta parse(String xml) {
		ContentItemMeta meta;
		try {
			SimpleXmlParser parser = SimpleXmlParser.create(xml);
			
			Element rootElement = parser.getRootElement();
			String id = rootElement.getAttribute("guid");
			String version = rootElement.getAttribute("version");
			String title = parser.xpathGetString("/presentation/info/title/text()");
			meta = new ContentItemMeta(id, version, title);
			
			String desc = parser.xpathGetString("/presentation/info/description/text()");
			meta.setDescription(desc);
			
			// Only the exact value "1" enables offline use; any other value, or a missing
			// attribute, leaves it off.
			boolean offlineEnabled = "1".equals(rootElement.getAttribute("availableOffline"));
			meta.setOfflineEnabled(offlineEnabled);
			
			initContentMetaFiles(meta, parser);
		} catch (Exception e) {
			meta = null;
		}
		
		return meta;
	}
	
	private static void initContentMetaFiles(ContentItemMeta meta, SimpleXmlParser parser) throws XPathExpressionException {
		Element filesNode = (Element) parser.xpathGetNode("/presentation/files");
		
		// A missing or non-numeric totalSize throws NumberFormatException, which parse turns into
		// null.
		long filesSize = Long.parseLong(filesNode.getAttribute("totalSize"));
		meta.setTotalSize(filesSize);
		
		String indexSrcId = filesNode.getAttribute("index");
		boolean findIndexSrc = false;
		
		String thumbSrcId = filesNode.getAttribute("thumbnail");
		boolean findThumbSrc = false;
		
		NodeList fileNodes = parser.xpathGetNodes("/presentation/files/file");
		for(int i = 0; i < fileNodes.getLength(); i++) {
			Element fileNode = (Element) fileNodes.item(i);
			
			String id = fileNode.getAttribute("id");
			String src = fileNode.getTextContent();
			boolean isIndexFile = id.equals(indexSrcId);
			boolean isThumbFile = id.equals(thumbSrcId);
	
			meta.addFile(src, isIndexFile, isThumbFile);
			
			findIndexSrc = findIndexSrc || isIndexFile;
			findThumbSrc = findThumbSrc || isThumbFile;
		}
		
		// Checked only after every file has been added; either exception makes parse return null.
		if(!findIndexSrc) {
			throw new IllegalArgumentException("can't find index file src");
		}
		
		if(!findThumbSrc) {
			throw new IllegalArgumentException("can't find thumbnail src");
		}
	}

}
