package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface nsIHttpChannel: only the members this project calls. */
public interface nsIHttpChannel extends nsISupports {
	String NS_IHTTPCHANNEL_IID = "{9277fe09-f0cc-4cd9-bbce-581dd94b0260}";

	nsIURI getURI();
	String getRequestMethod();
	void visitRequestHeaders(nsIHttpHeaderVisitor visitor);
	/** The callbacks of the channel: an XMLHttpRequest answers for nsIXMLHttpRequest there. */
	nsIInterfaceRequestor getNotificationCallbacks();
	/** 0 while the channel has no error; another nsresult when the request failed. */
	long getStatus();
	long getResponseStatus();
	String getResponseStatusText();
	void visitResponseHeaders(nsIHttpHeaderVisitor visitor);
}
