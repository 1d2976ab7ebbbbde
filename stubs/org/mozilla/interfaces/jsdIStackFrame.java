package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIStackFrame: only the members this project calls. */
public interface jsdIStackFrame extends nsISupports {
	jsdIScript getScript();
	long getPc();
	jsdIValue getThisValue();
}
