package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIInterfaceRequestor: only the members this project calls. */
public interface nsIInterfaceRequestor extends nsISupports {
	/** The interface, or null when the object has none of that id. */
	nsISupports getInterface(String iid);
}
