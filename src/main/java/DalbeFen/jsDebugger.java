/*
 * Owns the jsd debugger service and the enumerator that collects scripts. The first
 * onOffJSDebugger call creates the enumerator, registers it as a call listener, obtains the
 * service and installs five hooks, four of them sharing one jsExecutionContext; later calls toggle
 * pause and unpause. The profiler, clear and location-change methods use JSDebugger or
 * jsEnumerator without a null check, so onOffJSDebugger, or setJsEnumerator for the enumerator
 * methods, must run first.
 */
package DalbeFen;

import DalbeFen.Hooks.jsErrorHook;
import DalbeFen.Hooks.jsExecutionHook;
import DalbeFen.Hooks.jsFunctionHook;
import DalbeFen.Hooks.jsScriptHook;
import DalbeFen.Hooks.jsThrowHook;

import MozillaBrowser.ILocationChangeListener;

import org.mozilla.interfaces.jsdIDebuggerService;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.XPCOMException;

public class jsDebugger implements ILocationChangeListener {

	/**
	 * Null until the first onOffJSDebugger call and never reset here, so every later call only
	 * toggles pause.
	 */
	private jsdIDebuggerService JSDebugger = null;
	private JSScriptEnumerator jsEnumerator;
	private boolean JSDebuggerPaused = false;
	/**
	 * Shared by the error, throw, function and execution hooks; the script hook is built without
	 * it.
	 */
	protected jsExecutionContext jsExecutionContext = new jsExecutionContext();

	public void onOffJSDebugger() {
		if (JSDebugger == null) {
			jsEnumerator = new JSScriptEnumerator();
			// Registered before the service is created, so the enumerator is already a listener
			// when the hooks are installed.
			addjsObserver(jsEnumerator);
			JSDebugger = createDebuggerService();
			// The OR keeps flags already set, including any that createDebuggerService set.
			JSDebugger.setFlags(JSDebugger.getFlags() | 1);
			jsScriptHook jsScriptHook = new jsScriptHook();
			jsErrorHook jsErrorHook = new jsErrorHook(jsExecutionContext);
			jsThrowHook jsThrowHook = new jsThrowHook(jsExecutionContext);
			jsFunctionHook jsFunctionHook = new jsFunctionHook(
					jsExecutionContext);
			jsExecutionHook jsExecutionHook = new jsExecutionHook(
					jsExecutionContext);
			JSDebugger.setScriptHook(jsScriptHook);
			JSDebugger.setErrorHook(jsErrorHook);
			JSDebugger.setThrowHook(jsThrowHook);
			JSDebugger.setFunctionHook(jsFunctionHook);
			JSDebugger.setInterruptHook(jsExecutionHook);
			JSDebuggerPaused = false;
		} else
			if (JSDebuggerPaused) {
				JSDebugger.unPause();
				JSDebuggerPaused = false;
			}
			else {
				JSDebugger.pause();
				JSDebuggerPaused = true;
			}
	}

	public void setJsProfiler(boolean value) {
		// Enabling is ignored while paused, but disabling always applies: paused with true changes
		// nothing, while paused with false clears the bit.
		if ((!JSDebuggerPaused) && (value)) {
			JSDebugger.setFlags(JSDebugger.getFlags() | jsdIDebuggerService.COLLECT_PROFILE_DATA);
		} else if (!value) {
			JSDebugger.setFlags(JSDebugger.getFlags() & ~jsdIDebuggerService.COLLECT_PROFILE_DATA);
		}
	}

	public void clearJSProfiler() {
		JSDebugger.clearProfileData();
	}

	public void enableScriptEnumerator() {
		jsEnumerator.setEnabled(true);
	}

	public void disableScriptEnumerator() {
		jsEnumerator.setEnabled(false);
	}

	public void clearJSEnumeratorData() {
		jsEnumerator.clearAllScriptsData();
	}

	public JSScriptEnumerator getJsEnumerator() {
		return jsEnumerator;
	}

	/**
	 * The new enumerator is also registered as a listener; removing the previous one is left to
	 * the caller, as importJSScriptEnumerator does.
	 */
	public void setJsEnumerator(JSScriptEnumerator value) {
		jsEnumerator = value;
		addjsObserver(jsEnumerator);
	}

	private jsdIDebuggerService createDebuggerService() {
		jsdIDebuggerService debuggerService = null;
		// An XPCOMException is printed to stdout and leaves debuggerService null for the version
		// check below.
		try {
			debuggerService = (jsdIDebuggerService) Mozilla.getInstance()
					.getServiceManager()
					.getServiceByContractID(
							"@mozilla.org/js/jsd/debugger-service;1",
							"{dc0a24db-f8ac-4889-80d0-6016545a2dda}");
			String jsdObserverCID = "2fd6b7f6-eb8c-4f32-ad26-113f2c02d0fe";
			nsIObserver jsdObserver = (nsIObserver) Mozilla.getInstance()
					.getComponentManager()
					.createInstance(jsdObserverCID, null,
							"{db242e01-e4d9-11d2-9dde-000064657374}");
			jsdObserver.observe(null, "", "");
		} catch (XPCOMException xpcome) {
			System.out.println(xpcome.getMessage());
		}

		// Applies only to implementation version 1.2 or later; setFlags here replaces the flag
		// value instead of OR-ing it.
		if (this.compareVersion(debuggerService, 1, 2) >= 0)
			debuggerService.setFlags(64L);
		return debuggerService;
	}

	/**
	 * Compares the major version first and the minor only on a tie: 1.5 against (1,2) gives +1,
	 * 0.9 gives -1, and 1.2 gives 0.
	 */
	private int compareVersion(jsdIDebuggerService debuggerService, int maj,
			int min) {
		if (debuggerService.getImplementationMajor() < maj)
			return (-1);

		if (debuggerService.getImplementationMajor() > maj)
			return (+1);

		if (debuggerService.getImplementationMinor() < min)
			return (-1);

		if (debuggerService.getImplementationMinor() > min)
			return (+1);

		return (0);
	}

	@Override
	public void notifyLocationChange() {
		// Each page location change enumerates the scripts again into the current enumerator.
		JSDebugger.enumerateScripts(jsEnumerator);
	}

	public void addjsObserver(IjsFunctionCallListener listener) {
		jsExecutionContext.addListener(listener);
	}

	public void removejsObserver(IjsFunctionCallListener listener) {
		jsExecutionContext.removeListener(listener);
	}
	
}
