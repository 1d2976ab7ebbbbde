package geckostub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.WebConnectionWrapper;
import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIHttpHeaderVisitor;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsIObserverService;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIXMLHttpRequest;

/**
 * Stand-in for XULRunner's observer service (JavaXPCOM nsIObserverService) and its HTTP channels
 * (nsIHttpChannel): every HTTP request of an engine page is told to the observers of
 * "http-on-modify-request" before it is sent and of "http-on-examine-response" when it is answered
 * or has failed, on the UI thread, with one channel object for both.
 */
class HttpObservers implements nsIObserverService {

	static final HttpObservers service = new HttpObservers();
	/** NS_ERROR_CONNECTION_REFUSED: the status of a request that got no response. */
	private static final long FAILED = 0x804B000DL;

	private final List<Object[]> observers = new ArrayList<Object[]>();

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public synchronized void addObserver(nsIObserver observer, String topic, boolean ownsWeak) {
		observers.add(new Object[] { observer, topic });
	}

	public synchronized void removeObserver(nsIObserver observer, String topic) {
		for (Object[] entry : new ArrayList<Object[]>(observers))
			if (entry[0] == observer && entry[1].equals(topic))
				observers.remove(entry);
	}

	private void notify(final Channel channel, final String topic) {
		final List<nsIObserver> told = new ArrayList<nsIObserver>();
		synchronized (this) {
			for (Object[] entry : observers)
				if (entry[1].equals(topic))
					told.add((nsIObserver) entry[0]);
		}
		GeckoEngine.ui(() -> {
			for (nsIObserver observer : told)
				observer.observe(channel, topic, null);
		});
	}

	/** The engine's HTTP connection: tells the observers of each request and response. */
	static class Connection extends WebConnectionWrapper {
		Connection(WebClient webClient) {
			super(webClient);
		}

		public WebResponse getResponse(WebRequest request) throws IOException {
			Channel channel = new Channel(request, StackWalker.getInstance().walk(frames -> frames
					.anyMatch(frame -> frame.getClassName().equals("org.htmlunit.javascript.host.xml.XMLHttpRequest"))));
			service.notify(channel, "http-on-modify-request");
			try {
				channel.response = super.getResponse(request);
			} catch (IOException e) {
				channel.status = FAILED;
				service.notify(channel, "http-on-examine-response");
				throw e;
			}
			service.notify(channel, "http-on-examine-response");
			return channel.response;
		}
	}

	private static class Channel implements nsIHttpChannel {
		private final WebRequest request;
		private final boolean xhr;
		WebResponse response;
		long status;

		Channel(WebRequest request, boolean xhr) {
			this.request = request;
			this.xhr = xhr;
		}

		public nsISupports queryInterface(String iid) {
			return this;
		}

		public nsIURI getURI() {
			return new nsIURI() {
				public nsISupports queryInterface(String iid) {
					return this;
				}

				public String getSpec() {
					return request.getUrl().toExternalForm();
				}
			};
		}

		public String getRequestMethod() {
			return request.getHttpMethod().name();
		}

		public void visitRequestHeaders(nsIHttpHeaderVisitor visitor) {
			visitor.visitHeader("Host", request.getUrl().getAuthority());
			for (Map.Entry<String, String> header : request.getAdditionalHeaders().entrySet())
				visitor.visitHeader(header.getKey(), header.getValue());
		}

		public nsIInterfaceRequestor getNotificationCallbacks() {
			return new nsIInterfaceRequestor() {
				public nsISupports queryInterface(String iid) {
					return this;
				}

				public nsISupports getInterface(String iid) {
					if (xhr && iid.equals(nsIXMLHttpRequest.NS_IXMLHTTPREQUEST_IID))
						return new nsIXMLHttpRequest() {
							public nsISupports queryInterface(String iid) {
								return this;
							}
						};
					return null;
				}
			};
		}

		public long getStatus() {
			return status;
		}

		public long getResponseStatus() {
			return response == null ? 0 : response.getStatusCode();
		}

		public String getResponseStatusText() {
			return response == null ? "" : response.getStatusMessage();
		}

		public void visitResponseHeaders(nsIHttpHeaderVisitor visitor) {
			if (response != null)
				for (NameValuePair header : response.getResponseHeaders())
					visitor.visitHeader(header.getName(), header.getValue());
		}
	}
}
