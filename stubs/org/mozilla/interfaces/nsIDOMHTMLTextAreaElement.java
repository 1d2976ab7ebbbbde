package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMHTMLTextAreaElement: only the members this project calls. */
public interface nsIDOMHTMLTextAreaElement extends nsIDOMElement {
	String NS_IDOMHTMLTEXTAREAELEMENT_IID = "{a6cf9094-15b3-11d2-932e-00805f8add32}";

	String getValue();
}
