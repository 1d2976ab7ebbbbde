package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM root interface nsISupports. */
public interface nsISupports {
	nsISupports queryInterface(String iid);
}
