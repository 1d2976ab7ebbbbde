package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIEventListenerService: only the members this project calls. */
public interface nsIEventListenerService extends nsISupports {
	String NS_IEVENTLISTENERSERVICE_IID = "{551cac0f-31ed-45e0-8d67-bc0d6e117b31}";

	nsIEventListenerInfo[] getListenerInfoFor(nsIDOMEventTarget eventTarget, long[] count);
}
