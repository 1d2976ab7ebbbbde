package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMXPathEvaluator: only the members this project calls. */
public interface nsIDOMXPathEvaluator extends nsISupports {
	String NS_IDOMXPATHEVALUATOR_IID = "{75506f8a-b504-11d5-a7f2-ca108ab8b6fc}";

	nsIDOMXPathNSResolver createNSResolver(nsIDOMNode nodeResolver);
	nsISupports evaluate(String expression, nsIDOMNode contextNode, nsIDOMXPathNSResolver resolver, int type, nsISupports result);
}
