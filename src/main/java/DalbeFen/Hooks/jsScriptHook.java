/*
 * Script-lifecycle hook whose creation and destruction callbacks do nothing; it only answers
 * interface queries.
 */
package DalbeFen.Hooks;

import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIScriptHook;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

public class jsScriptHook implements jsdIScriptHook
{

	public nsISupports queryInterface(String id) {
		return Mozilla.queryInterface(this, id);
	}

	/**
	 * Both callbacks ignore the script they receive.
	 */
	public void onScriptCreated(jsdIScript script) {
						
	}

	public void onScriptDestroyed(jsdIScript script) {
	}

}
