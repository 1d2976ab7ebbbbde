package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdICallHook: only the members this project calls. */
public interface jsdICallHook extends nsISupports {
	long TYPE_TOPLEVEL_START = 0L;
	long TYPE_TOPLEVEL_END = 1L;
	long TYPE_FUNCTION_CALL = 2L;
	long TYPE_FUNCTION_RETURN = 3L;

	void onCall(jsdIStackFrame frame, long type);
}
