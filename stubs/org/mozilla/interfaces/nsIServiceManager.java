package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIServiceManager: only the members this project calls. */
public interface nsIServiceManager extends nsISupports {
	nsISupports getServiceByContractID(String contractID, String iid);
}
