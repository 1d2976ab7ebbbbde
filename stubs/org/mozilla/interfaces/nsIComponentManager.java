package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIComponentManager: only the members this project calls. */
public interface nsIComponentManager extends nsISupports {
	nsISupports createInstance(String cid, nsISupports outer, String iid);
}
