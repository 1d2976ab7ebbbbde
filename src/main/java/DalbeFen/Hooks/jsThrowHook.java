/*
 * Execution hook that records in the shared execution context the script line where it fires, then
 * lets execution continue.
 */
package DalbeFen.Hooks;

import DalbeFen.jsExecutionContext;

import org.mozilla.interfaces.jsdIExecutionHook;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

public class jsThrowHook implements jsdIExecutionHook
{
	private jsExecutionContext executionContext;
		
	public jsThrowHook(jsExecutionContext executionContext){
		this.executionContext = executionContext;		
	}
	
	public long onExecute(jsdIStackFrame frame, long type, jsdIValue[] val) {
		
		// Uses the same line mapping as jsExecutionHook, the program counter's line less 2, but
		// stores it as an error line.
		executionContext.addErrorLine(frame.getScript(), frame.getScript().pcToLine(frame.getPc(), 2) - 2);
		
		return RETURN_CONTINUE;
	}
	
	public nsISupports queryInterface(String uuid)
	{
		return Mozilla.queryInterface(this, uuid);
	}
}
