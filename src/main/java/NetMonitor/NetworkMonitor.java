package NetMonitor;

import NetMonitor.Model.INetworkMonitor;

/**
 * Watches the engine's HTTP traffic while it is switched on and tells every INetworkMonitor.
 * (To be written.)
 */
public class NetworkMonitor {

	public void addNetObserver(INetworkMonitor observer) {
	}

	public void startStopMonitor() {
	}
}
