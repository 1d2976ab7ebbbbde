package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIScriptEnumerator: only the members this project calls. */
public interface jsdIScriptEnumerator extends nsISupports {
	void enumerateScript(jsdIScript script);
}
