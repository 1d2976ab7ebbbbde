package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIProperty: only the members this project calls. */
public interface jsdIProperty extends nsISupports {
	jsdIValue getName();
	jsdIValue getValue();
	long getFlags();
}
