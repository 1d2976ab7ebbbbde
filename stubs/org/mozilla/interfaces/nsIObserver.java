package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIObserver: only the members this project calls. */
public interface nsIObserver extends nsISupports {
	String NS_IOBSERVER_IID = "{db242e01-e4d9-11d2-9dde-000064657374}";

	void observe(nsISupports subject, String topic, String data);
}
