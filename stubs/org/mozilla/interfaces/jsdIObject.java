package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIObject: only the members this project calls. */
public interface jsdIObject extends nsISupports {
	jsdIValue getValue();
}
