package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMNode: only the members this project calls. */
public interface nsIDOMNode extends nsISupports {
	String NS_IDOMNODE_IID = "{a6cf907c-15b3-11d2-932e-00805f8add32}";

	String getNodeName();
	String getNodeValue();
	nsIDOMNode getParentNode();
	nsIDOMNodeList getChildNodes();
	nsIDOMNode getPreviousSibling();
	nsIDOMNamedNodeMap getAttributes();
}
