package ispring.playerapp.js;

import android.util.Base64;

import ispring.playerapp.tincan.TincanRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandUrlHandler {

	public static final String URL_PREFIX = "bsgmobile://";	
	
	public static final String COMMAND_TINCAN_REQUEST = "tincanRequest";
	public static final String COMMAND_OPEN_URL = "openWindow";
	public static final String COMMAND_ADD_RESIZE_LISTENERS = "addResizeListeners";
	
	private final ICommandProcessor m_processor;
	
	public CommandUrlHandler(ICommandProcessor processor) {
		m_processor = processor;
	}
	
	/**
	 * Only the prefix is checked; handleCommandUrl checks the rest of the format.
	 */
	public boolean isCommandUrl(String url) {
		return url.startsWith(URL_PREFIX);
	}
	 
	public void handleCommandUrl(String url) {
		if(!isCommandUrl(url)) {
			throw new IllegalArgumentException("illegal command url format");
		}
		
		url = url.substring(URL_PREFIX.length());
		int start = 0;
		int pos = url.indexOf("/");
		if(pos == -1) {
			throw new IllegalArgumentException("illegal command url format");
		}
		String commandName = url.substring(start, pos);
		
		start = pos + 1;
		pos = url.indexOf("/", start);
		if(pos == -1) {
			throw new IllegalArgumentException("illegal command url format");
		}
		String commandId = url.substring(start, pos);
		
		start = pos + 1;
		String data = url.substring(start);		
		// The decoded bytes become a String in the platform default charset.
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		data = new String(bytes);
		
		// addResizeListeners and any unknown name are decoded, then ignored without an exception.
		switch(commandName) {
		case COMMAND_OPEN_URL:
			handleOpenUrlCommand(data);
			break;
			
		case COMMAND_TINCAN_REQUEST:
			handleTincanRequestCommand(commandId, data);
			break;
			
		case COMMAND_ADD_RESIZE_LISTENERS:
			break;
		}
	}
	
	private void handleOpenUrlCommand(String data) {
		String url = getStringFromJsonArray(data);
		m_processor.openUrl(url);
	}

	/**
	 * The command id is passed along with the request; no other command uses it.
	 */
	private void handleTincanRequestCommand(String commandId, String data) {
		data = getStringFromJsonArray(data);
		TincanRequest request = getTincanRequestFromJson(data);
		m_processor.sendTincanRequest(commandId, request);
	}

	/**
	 * Only element 0 is read and any extra elements are ignored; a missing first element raises
	 * through the JSONException path.
	 */
	private String getStringFromJsonArray(String json) {
		try {
			JSONArray args = new JSONArray(json);
			return args.getString(0);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private TincanRequest getTincanRequestFromJson(String json) {
		try {
			JSONObject jsonRequest = new JSONObject(json);
			String url = jsonRequest.getString("url");
			String method = jsonRequest.getString("method");
			// postData may be absent or JSON null and then becomes null; url, method and headers
			// are required, and every header value is read as a string.
			String postData = jsonRequest.isNull("postData") ? null : jsonRequest.getString("postData");
			Map<String, String> headers = new HashMap<String, String>();
			JSONObject jsonHeaders = jsonRequest.getJSONObject("headers");
			Iterator<String> iter = jsonHeaders.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				headers.put(key, jsonHeaders.getString(key));
			}			
			
			return new TincanRequest(url, method, headers, postData);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
