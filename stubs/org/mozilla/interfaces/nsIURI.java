package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIURI: only the members this project calls. */
public interface nsIURI extends nsISupports {
	String getSpec();
}
