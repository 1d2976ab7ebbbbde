package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIWebBrowser: only the members this project calls. */
public interface nsIWebBrowser extends nsISupports {
	nsIDOMWindow getContentDOMWindow();
}
