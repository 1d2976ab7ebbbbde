package NetMonitor.Model;

/**
 * Told by the network monitor of each call it sees: when it starts, each time it is updated and when
 * no call is left pending.
 */
public interface INetworkMonitor {
	/**
	 * Called once per call, before any update for it.
	 */
	public void notifyCallAdded(INetworkCall call);
	public void notifyCallUpdated(INetworkCall call);
	public void notifyNoPendingRequest();
}
