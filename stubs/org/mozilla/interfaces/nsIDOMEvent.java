package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMEvent: only the members this project calls. */
public interface nsIDOMEvent extends nsISupports {
	String getType();
	nsIDOMEventTarget getTarget();
}
