package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMNodeList: only the members this project calls. */
public interface nsIDOMNodeList extends nsISupports {
	long getLength();
	nsIDOMNode item(long index);
}
