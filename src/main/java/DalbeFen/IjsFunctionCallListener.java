package DalbeFen;

import java.util.Vector;

import org.mozilla.interfaces.jsdIStackFrame;

/**
 * Receives notifications about JavaScript function calls and returns.
 */

public interface IjsFunctionCallListener {
	
	/**
	 * Semaphore treats a new call as busy and notifyNoPendingFunctions as a chance to go idle.
	 */
	public void notifyNewFunctionCall(jsdIStackFrame frame);
	public void notifyReturnFromFunction(jsdIStackFrame frame,Vector executedLines,Vector lineErrors);
	public void notifyNoPendingFunctions();
}
