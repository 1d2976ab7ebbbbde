package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMEventListener: only the members this project calls. */
public interface nsIDOMEventListener extends nsISupports {
	String NS_IDOMEVENTLISTENER_IID = "{df31c120-ded6-11d1-bd85-00805f8ae3f4}";

	void handleEvent(nsIDOMEvent event);
}
