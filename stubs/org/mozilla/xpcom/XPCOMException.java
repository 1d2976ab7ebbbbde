package org.mozilla.xpcom;

/** Stand-in for XULRunner's JavaXPCOM XPCOMException: the error an XPCOM call throws. */
public class XPCOMException extends RuntimeException {

	public XPCOMException(String message) {
		super(message);
	}
}
