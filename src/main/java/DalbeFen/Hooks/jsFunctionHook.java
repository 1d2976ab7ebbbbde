/*
 * Forwards function entry and exit notifications to the shared execution context.
 */
package DalbeFen.Hooks;

import DalbeFen.jsExecutionContext;

import org.mozilla.interfaces.jsdICallHook;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

public class jsFunctionHook implements jsdICallHook
{
	private jsExecutionContext executionContext;
	
	public jsFunctionHook(jsExecutionContext executionContext){
		this.executionContext = executionContext;
	}
	
	public nsISupports queryInterface(String id) {
		return Mozilla.queryInterface(this, id);
	}

	/**
	 * Only call and return types act: entry just signals the context, while return hands over the
	 * exiting frame; other type values are ignored.
	 */
	public void onCall(jsdIStackFrame frame, long type) {
		if (type == TYPE_FUNCTION_CALL) executionContext.StartCalling();
		if (type == TYPE_FUNCTION_RETURN) executionContext.returnFromCall(frame);
	}

}
