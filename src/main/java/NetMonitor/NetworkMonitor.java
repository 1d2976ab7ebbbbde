package NetMonitor;

import NetMonitor.Model.INetworkMonitor;
import NetMonitor.Model.Impl.HTTPRequest;
import NetMonitor.Model.Impl.HTTPResponse;
import NetMonitor.Model.Impl.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsIObserverService;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

/**
 * Watches the engine's HTTP traffic while it is switched on and tells every INetworkMonitor.
 * Gecko notifies "http-on-modify-request" before a channel sends its request and
 * "http-on-examine-response" when its response arrives (or it failed), with the same channel.
 */
public class NetworkMonitor implements nsIObserver {

	private static final String MODIFY_REQUEST = "http-on-modify-request";
	private static final String EXAMINE_RESPONSE = "http-on-examine-response";

	private List<INetworkMonitor> observers = new ArrayList<INetworkMonitor>();
	/**
	 * Calls still waiting for their response, by channel.
	 */
	private Map<nsIHttpChannel, NetworkCall> pendingCalls = new HashMap<nsIHttpChannel, NetworkCall>();
	private boolean monitoring = false;
	private boolean registered = false;

	public void addNetObserver(INetworkMonitor observer) {
		observers.add(observer);
	}

	/**
	 * The first switch on registers with the observer service. While off no new call is reported;
	 * calls already reported still end when their response arrives.
	 */
	public void startStopMonitor() {
		// Registered once and never removed; switching off only stops new calls from being
		// recorded.
		if (!registered) {
			nsIObserverService observerService = (nsIObserverService) Mozilla.getInstance().getServiceManager()
					.getServiceByContractID("@mozilla.org/observer-service;1", nsIObserverService.NS_IOBSERVERSERVICE_IID);
			observerService.addObserver(this, MODIFY_REQUEST, false);
			observerService.addObserver(this, EXAMINE_RESPONSE, false);
			registered = true;
		}
		// The monitor starts off, so the first call switches it on.
		monitoring = !monitoring;
	}

	public void observe(nsISupports subject, String topic, String data) {
		// Both topics only ever carry HTTP channels.
		nsIHttpChannel channel = (nsIHttpChannel) subject.queryInterface(nsIHttpChannel.NS_IHTTPCHANNEL_IID);
		if (topic.equals(MODIFY_REQUEST)) {
			// Only new calls are filtered out while off.
			if (!monitoring)
				return;
			NetworkCall call = new NetworkCall(new HTTPRequest(channel));
			pendingCalls.put(channel, call);
			// The observers are notified from a copy, so an observer may add observers while being
			// told.
			for (INetworkMonitor observer : new ArrayList<INetworkMonitor>(observers))
				observer.notifyCallAdded(call);
		} else if (topic.equals(EXAMINE_RESPONSE)) {
			// null for a channel whose request was not recorded, for example one sent while off.
			NetworkCall call = pendingCalls.remove(channel);
			if (call == null)
				return;
			// A channel that failed has no response to read.
			if (channel.getStatus() == 0)
				call.end(new HTTPResponse(channel));
			else
				call.end(null);
			for (INetworkMonitor observer : new ArrayList<INetworkMonitor>(observers))
				observer.notifyCallUpdated(call);
			// Sent after each response that leaves no call waiting.
			if (pendingCalls.isEmpty()) {
				for (INetworkMonitor observer : new ArrayList<INetworkMonitor>(observers))
					observer.notifyNoPendingRequest();
			}
		}
	}

	public nsISupports queryInterface(String iid) {
		return Mozilla.queryInterface(this, iid);
	}
}
