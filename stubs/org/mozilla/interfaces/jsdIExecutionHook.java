package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIExecutionHook: only the members this project calls. */
public interface jsdIExecutionHook extends nsISupports {
	long TYPE_INTERRUPTED = 0L;
	long TYPE_THROW = 4L;
	long RETURN_HOOK_ERROR = 0L;
	long RETURN_CONTINUE = 1L;

	long onExecute(jsdIStackFrame frame, long type, jsdIValue[] val);
}
