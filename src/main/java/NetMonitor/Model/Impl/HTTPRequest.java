package NetMonitor.Model.Impl;

import NetMonitor.Model.IHTTPRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIHttpHeaderVisitor;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIXMLHttpRequest;

/**
 * A request as its channel is about to send it: URL, method, headers, and whether an
 * XMLHttpRequest sent it (only then do the channel's callbacks answer for nsIXMLHttpRequest).
 */
public class HTTPRequest implements IHTTPRequest {

	private String url;
	private String method;
	private boolean xhr;
	/**
	 * Insertion order is kept, so headers are listed in the order the channel visits them.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public HTTPRequest(nsIHttpChannel channel) {
		// Everything is read once, here; later changes to the channel are not seen.
		url = channel.getURI().getSpec();
		method = channel.getRequestMethod();
		nsIInterfaceRequestor callbacks = channel.getNotificationCallbacks();
		// A channel without notification callbacks counts as not sent by an XMLHttpRequest.
		xhr = callbacks != null && callbacks.getInterface(nsIXMLHttpRequest.NS_IXMLHTTPREQUEST_IID) != null;
		channel.visitRequestHeaders(new nsIHttpHeaderVisitor() {
			public void visitHeader(String header, String value) {
				headers.put(header, value);
			}

			public nsISupports queryInterface(String iid) {
				// Answers every interface with itself, so the engine accepts the visitor whatever
				// it asks for.
				return this;
			}
		});
	}

	public String getURL() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public boolean isXHR() {
		return xhr;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
