package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMHTMLSelectElement: only the members this project calls. */
public interface nsIDOMHTMLSelectElement extends nsIDOMElement {
	String NS_IDOMHTMLSELECTELEMENT_IID = "{a6cf9090-15b3-11d2-932e-00805f8add32}";

	String getValue();
}
