/*
 * Classifies script error reports by flag bits, prints them to standard error and, while the
 * driver runs, to its log, then stores them in the shared execution context.
 */
package DalbeFen.Hooks;

import Driver.DriverController;

import DalbeFen.jsExecutionContext;

import garriLor.gui;

import org.mozilla.interfaces.jsdIErrorHook;
import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

public class jsErrorHook implements jsdIErrorHook
{
	private jsExecutionContext executionContext;
	
	public jsErrorHook(jsExecutionContext executionContext)
	{
		this.executionContext = executionContext;
	}
	
	public boolean onError(String message, String fileName, long line, long pos, long flags, long errnum, jsdIValue exception) {		
		String type = "";
		// Later checks overwrite earlier ones, so flags 3 yields WARNING; a nonzero value with
		// none of bits 1, 2 or 4 leaves the type empty.
		if ( 0 == flags ) { type = "ERROR"; }
		if ( 0 != (flags & 2) ) { type = "EXCEPTION"; }
		if ( 0 != (flags & 4) ) { type = "STRICT"; }
		if ( 0 != (flags & 1) ) { type = "WARNING"; }
		
		if (DriverController.isRunning())
			gui.updateDriverLog(type + ": " + message);
		
		System.err.println(type + ": " + message);
		executionContext.setLastErrorMessage(message, fileName, type);
		return false;
	}

	public nsISupports queryInterface(String uuid)
	{
		return Mozilla.queryInterface(this, uuid);
	}

}
