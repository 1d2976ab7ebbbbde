package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMXPathResult: only the members this project calls. */
public interface nsIDOMXPathResult extends nsISupports {
	String NS_IDOMXPATHRESULT_IID = "{75506f84-b504-11d5-a7f2-ca108ab8b6fc}";
	int ORDERED_NODE_ITERATOR_TYPE = 5;

	nsIDOMNode iterateNext();
}
