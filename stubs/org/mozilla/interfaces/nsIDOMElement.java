package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMElement: only the members this project calls. */
public interface nsIDOMElement extends nsIDOMNode {
	String NS_IDOMELEMENT_IID = "{a6cf9078-15b3-11d2-932e-00805f8add32}";

	String getTagName();
	String getAttribute(String name);
}
