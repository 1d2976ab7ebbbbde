package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIEventListenerInfo: only the members this project calls. */
public interface nsIEventListenerInfo extends nsISupports {
	String getType();
	nsISupports getDebugObject();
}
