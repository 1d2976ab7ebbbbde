package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIScriptHook: only the members this project calls. */
public interface jsdIScriptHook extends nsISupports {
	void onScriptCreated(jsdIScript script);
	void onScriptDestroyed(jsdIScript script);
}
