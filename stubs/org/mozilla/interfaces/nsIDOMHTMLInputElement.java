package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMHTMLInputElement: only the members this project calls. */
public interface nsIDOMHTMLInputElement extends nsIDOMElement {
	String NS_IDOMHTMLINPUTELEMENT_IID = "{a6cf9093-15b3-11d2-932e-00805f8add32}";

	String getValue();
	boolean getChecked();
}
