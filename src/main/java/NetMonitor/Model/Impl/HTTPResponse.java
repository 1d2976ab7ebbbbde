/*
 * Snapshots the response of a channel that NetworkMonitor saw succeed: the status code as a
 * decimal string and the headers in the order the channel visits them. NetworkCall.end parses that
 * status to choose WARNING or COMPLETED.
 */
package NetMonitor.Model.Impl;

import NetMonitor.Model.IHTTPResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIHttpHeaderVisitor;
import org.mozilla.interfaces.nsISupports;

/**
 * The response a channel received: status code and headers.
 */
public class HTTPResponse implements IHTTPResponse {

	private String status;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public HTTPResponse(nsIHttpChannel channel) {
		// Kept as text and parsed back by NetworkCall.end, e.g. 404 gives "404" and WARNING.
		status = String.valueOf(channel.getResponseStatus());
		channel.visitResponseHeaders(new nsIHttpHeaderVisitor() {
			public void visitHeader(String header, String value) {
				headers.put(header, value);
			}

			public nsISupports queryInterface(String iid) {
				return this;
			}
		});
	}

	public String getStatus() {
		return status;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
