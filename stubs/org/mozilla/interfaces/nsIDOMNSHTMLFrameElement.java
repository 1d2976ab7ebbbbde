package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMNSHTMLFrameElement: only the members this project calls. */
public interface nsIDOMNSHTMLFrameElement extends nsISupports {
	String NS_IDOMNSHTMLFRAMEELEMENT_IID = "{d67bd267-f984-4993-b378-95851b71f0a3}";

	nsIDOMWindow getContentWindow();
}
