package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIDOMXPathNSResolver: only the members this project calls. */
public interface nsIDOMXPathNSResolver extends nsISupports {
}
