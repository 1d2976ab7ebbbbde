package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMDocument: only the members this project calls. */
public interface nsIDOMDocument extends nsIDOMNode {
	String NS_IDOMDOCUMENT_IID = "{a6cf9075-15b3-11d2-932e-00805f8add32}";

	nsIDOMNodeList getElementsByTagName(String tagName);
}
