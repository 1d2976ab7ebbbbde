package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMNamedNodeMap: only the members this project calls. */
public interface nsIDOMNamedNodeMap extends nsISupports {
	nsIDOMNode getNamedItem(String name);
}
