/*
 * Exercises NetworkMonitor by standing in for the browser engine instead of running one. setUp
 * registers a fake observer service, which records each observer the monitor adds in `registered`,
 * then adds a listener that writes every notification as a string into `told`. request and
 * response call those recorded observers directly with the request and response topics. The tests
 * then compare the full ordered `told` list, or the captured call objects, against the expected
 * states. The monitor is switched on and off by repeated startStopMonitor calls, and the first
 * call in each test turns it on.
 */
package NetMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import NetMonitor.Model.IHTTPRequest;
import NetMonitor.Model.IHTTPResponse;
import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.INetworkMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIHttpHeaderVisitor;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsIObserverService;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIXMLHttpRequest;
import org.mozilla.xpcom.Mozilla;

/** Rules of the monitor: call states, the XHR flag, what is reported while off. */
public class NetworkMonitorTest {

	/**
	 * Observers in the order the monitor added them. request uses index 0 and response uses index
	 * 1, so the tests need the request observer to be registered first; the last test expects
	 * exactly two.
	 */
	private final List<nsIObserver> registered = new ArrayList<nsIObserver>();
	private final List<String> told = new ArrayList<String>();
	private NetworkMonitor monitor;

	/** A channel as the engine hands it: XHR ones answer for nsIXMLHttpRequest in their callbacks. */
	static class Channel implements nsIHttpChannel {
		String url;
		/**
		 * Chooses both the request method (POST or GET) and whether the callbacks answer for the
		 * XHR interface.
		 */
		boolean xhr;
		/**
		 * Channel-level status set by response(); the tests pass zero for a call that got an
		 * answer and a non-zero value for one that failed.
		 */
		long status;
		long responseStatus;

		Channel(String url, boolean xhr) {
			this.url = url;
			this.xhr = xhr;
		}

		/**
		 * Returns itself for every interface id, so any interface query the monitor makes lands
		 * back on this same channel.
		 */
		public nsISupports queryInterface(String iid) {
			return this;
		}

		public nsIURI getURI() {
			return new nsIURI() {
				public nsISupports queryInterface(String iid) {
					return this;
				}

				public String getSpec() {
					return url;
				}
			};
		}

		public String getRequestMethod() {
			// Tied to the XHR flag so a test can check that a plain page request reports "GET".
			return xhr ? "POST" : "GET";
		}

		public void visitRequestHeaders(nsIHttpHeaderVisitor visitor) {
			// A single header, which the second test reads back through getHeaders().get("Host").
			visitor.visitHeader("Host", "127.0.0.1");
		}

		public nsIInterfaceRequestor getNotificationCallbacks() {
			return new nsIInterfaceRequestor() {
				public nsISupports queryInterface(String iid) {
					return this;
				}

				public nsISupports getInterface(String iid) {
					// Non-null only for an XHR channel asked for the XHR interface id; the tests
					// expect isXHR to follow this answer.
					return xhr && iid.equals(nsIXMLHttpRequest.NS_IXMLHTTPREQUEST_IID) ? this : null;
				}
			};
		}

		public long getStatus() {
			return status;
		}

		public long getResponseStatus() {
			return responseStatus;
		}

		public String getResponseStatusText() {
			return "";
		}

		public void visitResponseHeaders(nsIHttpHeaderVisitor visitor) {
			visitor.visitHeader("Content-Type", "text/html");
		}
	}

	@Before
	public void setUp() {
		// Replaces the observer service so that addObserver only records the observer;
		// removeObserver does nothing, so `registered` never shrinks.
		Mozilla.getInstance().registerService("@mozilla.org/observer-service;1", new nsIObserverService() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public void addObserver(nsIObserver observer, String topic, boolean ownsWeak) {
				registered.add(observer);
			}

			public void removeObserver(nsIObserver observer, String topic) {
			}
		});
		monitor = new NetworkMonitor();
		// This listener turns every callback into a line in `told`, so a test can assert the whole
		// sequence with one toString comparison.
		monitor.addNetObserver(new INetworkMonitor() {
			public void notifyCallAdded(INetworkCall call) {
				told.add("added " + call.getRequest().getURL() + " " + call.getState());
			}

			public void notifyCallUpdated(INetworkCall call) {
				told.add("updated " + call.getRequest().getURL() + " " + call.getState());
			}

			public void notifyNoPendingRequest() {
				told.add("none pending");
			}
		});
	}

	private void request(Channel channel) {
		// Delivers the request topic to the first observer, just as the engine would when a
		// request goes out.
		registered.get(0).observe(channel, "http-on-modify-request", null);
	}

	private void response(Channel channel, long status, long responseStatus) {
		// The status codes are set before observing so the monitor reads them while handling the
		// response.
		channel.status = status;
		channel.responseStatus = responseStatus;
		registered.get(1).observe(channel, "http-on-examine-response", null);
	}

	@Test
	public void callsArePendingThenCompletedWarnedOrFailed() {
		monitor.startStopMonitor();
		Channel page = new Channel("http://h/page", false);
		Channel missing = new Channel("http://h/missing", true);
		Channel failed = new Channel("http://h/down", true);
		request(page);
		request(missing);
		request(failed);
		// Expected mapping: channel status 0 with 200 gives COMPLETED, 0 with 404 gives WARNING,
		// and a non-zero channel status gives ERROR. "none pending" appears only once, after the
		// last of the three calls ends.
		response(page, 0, 200);
		response(missing, 0, 404);
		response(failed, 0x804B000DL, 0);
		assertEquals("[added http://h/page PENDING, added http://h/missing PENDING, added http://h/down PENDING, "
				+ "updated http://h/page COMPLETED, updated http://h/missing WARNING, updated http://h/down ERROR, none pending]",
				told.toString());
	}

	@Test
	public void xhrFlagHeadersAndFailedCallWithoutResponse() {
		final List<INetworkCall> calls = new ArrayList<INetworkCall>();
		// A second listener, added beside the first, that keeps the call objects in the order they
		// were added, so index 0, 1 and 2 match the three requests below.
		monitor.addNetObserver(new INetworkMonitor() {
			public void notifyCallAdded(INetworkCall call) {
				calls.add(call);
			}

			public void notifyCallUpdated(INetworkCall call) {
			}

			public void notifyNoPendingRequest() {
			}
		});
		monitor.startStopMonitor();
		Channel page = new Channel("http://h/page", false);
		Channel xhr = new Channel("http://h/data", true);
		Channel failed = new Channel("http://h/down", true);
		request(page);
		request(xhr);
		request(failed);
		// Before any response arrives, a pending call has no response and a total time of 0.
		assertFalse(calls.get(0).hasResponse());
		assertEquals(0, calls.get(0).getTotalTime());
		response(page, 0, 200);
		response(xhr, 0, 404);
		response(failed, 0x804B000DL, 0);

		IHTTPRequest pageRequest = (IHTTPRequest) calls.get(0).getRequest();
		assertFalse(pageRequest.isXHR());
		assertEquals("GET", pageRequest.getMethod());
		assertEquals("127.0.0.1", pageRequest.getHeaders().get("Host"));
		assertTrue(((IHTTPRequest) calls.get(1).getRequest()).isXHR());
		assertEquals("404", ((IHTTPResponse) calls.get(1).getResponse()).getStatus());
		assertEquals("text/html", ((IHTTPResponse) calls.get(1).getResponse()).getHeaders().get("Content-Type"));
		// A failed call ends without response.
		assertFalse(calls.get(2).hasResponse());
		assertNull(calls.get(2).getResponse());
	}

	@Test
	public void switchedOffReportsNoNewCallButEndsPendingOnes() {
		// Sequence traced: on, then before is requested; off, then during is requested and not
		// reported. before still ends as COMPLETED with "none pending", during's response reports
		// nothing, and once on again, again is added.
		monitor.startStopMonitor();
		Channel before = new Channel("http://h/before", false);
		request(before);
		monitor.startStopMonitor();
		Channel during = new Channel("http://h/off", false);
		request(during);
		response(before, 0, 200);
		response(during, 0, 200);
		monitor.startStopMonitor();
		request(new Channel("http://h/again", false));
		assertEquals("[added http://h/before PENDING, updated http://h/before COMPLETED, none pending, added http://h/again PENDING]",
				told.toString());
		// Registered once, for both topics.
		assertEquals(2, registered.size());
	}
}
