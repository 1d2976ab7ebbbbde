package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMEventTarget: only the members this project calls. */
public interface nsIDOMEventTarget extends nsISupports {
	String NS_IDOMEVENTTARGET_IID = "{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}";

	void addEventListener(String type, nsIDOMEventListener listener, boolean useCapture);
	void removeEventListener(String type, nsIDOMEventListener listener, boolean useCapture);
}
