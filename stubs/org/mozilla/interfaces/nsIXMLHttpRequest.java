package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIXMLHttpRequest: only the members this project calls. */
public interface nsIXMLHttpRequest extends nsISupports {
	String NS_IXMLHTTPREQUEST_IID = "{7b3b3c62-9d53-4abc-bc89-c33ce78f6550}";
}
