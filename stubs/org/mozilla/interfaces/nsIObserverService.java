package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIObserverService: only the members this project calls. */
public interface nsIObserverService extends nsISupports {
	String NS_IOBSERVERSERVICE_IID = "{d07f5192-e3d1-11d2-8acd-00105a1b8860}";

	void addObserver(nsIObserver observer, String topic, boolean ownsWeak);
	void removeObserver(nsIObserver observer, String topic);
}
