/*
 * Target of the commands that CommandUrlHandler decodes from URLs.
 */
package ispring.playerapp.js;

import ispring.playerapp.tincan.TincanRequest;

public interface ICommandProcessor {
	public void openUrl(String url);
	public void sendTincanRequest(String commandId, TincanRequest request);
}
