package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIErrorHook: only the members this project calls. */
public interface jsdIErrorHook extends nsISupports {
	boolean onError(String message, String fileName, long line, long pos, long flags, long errnum, jsdIValue exception);
}
