package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIDebuggerService: only the members this project calls. */
public interface jsdIDebuggerService extends nsISupports {
	String JSDIDEBUGGERSERVICE_CONTRACTID = "@mozilla.org/js/jsd/debugger-service;1";
	String NS_IJSDDEBUGGERSERVICE_IID = "{dc0a24db-f8ac-4889-80d0-6016545a2dda}";
	/** Flag bit of setFlags: collect profile data for every script. */
	long COLLECT_PROFILE_DATA = 8L;

	long getFlags();
	void setFlags(long flags);
	long getImplementationMajor();
	long getImplementationMinor();
	long pause();
	long unPause();
	void setScriptHook(jsdIScriptHook hook);
	void setErrorHook(jsdIErrorHook hook);
	void setThrowHook(jsdIExecutionHook hook);
	void setFunctionHook(jsdICallHook hook);
	void setInterruptHook(jsdIExecutionHook hook);
	void clearProfileData();
	void enumerateScripts(jsdIScriptEnumerator enumerator);
}
