package geckostub;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.RhinoException;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.debug.DebugFrame;
import org.htmlunit.corejs.javascript.debug.DebuggableScript;
import org.htmlunit.corejs.javascript.debug.Debugger;
import org.mozilla.interfaces.jsdICallHook;
import org.mozilla.interfaces.jsdIDebuggerService;
import org.mozilla.interfaces.jsdIErrorHook;
import org.mozilla.interfaces.jsdIExecutionHook;
import org.mozilla.interfaces.jsdIScriptEnumerator;
import org.mozilla.interfaces.jsdIScriptHook;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's JavaScript debugger service (jsd, JavaXPCOM jsdIDebuggerService) on
 * HtmlUnit's Rhino debugger: calls, returns, executed lines and exceptions of the page's scripts go
 * to the hooks while the debugger is on and not paused; with COLLECT_PROFILE_DATA each script keeps
 * its call count and times.
 */
class Jsd implements jsdIDebuggerService, Debugger {

	private long flags;
	private int pauseDepth;
	private boolean on;
	private jsdIScriptHook scriptHook;
	private jsdIErrorHook errorHook;
	private jsdIExecutionHook throwHook;
	private jsdICallHook functionHook;
	private jsdIExecutionHook interruptHook;
	/** One script per compiled function or script, and those of the current page. */
	private final Map<DebuggableScript, JsdScript> scripts = new IdentityHashMap<DebuggableScript, JsdScript>();
	private final List<JsdScript> pageScripts = new ArrayList<JsdScript>();
	/** First line of the script being compiled by the engine, or -1. */
	int startLine = -1;
	private final List<Frame> stack = new ArrayList<Frame>();
	private Throwable lastThrown;

	public nsISupports queryInterface(String iid) {
		return this;
	}

	/** The jsd component whose observe switches the debugger on. */
	nsIObserver observer() {
		return new nsIObserver() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public void observe(nsISupports subject, String topic, String data) {
				on = true;
			}
		};
	}

	void newPage() {
		pageScripts.clear();
	}

	JsdScript script(DebuggableScript view) {
		JsdScript script = scripts.get(view);
		if (script == null) {
			JsdScript parent = view.getParent() == null ? null : script(view.getParent());
			script = new JsdScript(view, parent, startLine);
			scripts.put(view, script);
		}
		return script;
	}

	public void handleCompilationDone(Context cx, DebuggableScript view, String source) {
		JsdScript script = script(view);
		if (view.isTopLevel())
			startLine = -1;
		pageScripts.add(script);
		if (hooked() && scriptHook != null)
			scriptHook.onScriptCreated(script);
	}

	public DebugFrame getFrame(Context cx, DebuggableScript view) {
		return new Frame(script(view));
	}

	private boolean hooked() {
		return on && pauseDepth == 0;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public long getImplementationMajor() {
		return 1;
	}

	public long getImplementationMinor() {
		return 2;
	}

	public long pause() {
		return ++pauseDepth;
	}

	public long unPause() {
		if (pauseDepth > 0)
			pauseDepth--;
		return pauseDepth;
	}

	public void setScriptHook(jsdIScriptHook hook) {
		scriptHook = hook;
	}

	public void setErrorHook(jsdIErrorHook hook) {
		errorHook = hook;
	}

	public void setThrowHook(jsdIExecutionHook hook) {
		throwHook = hook;
	}

	public void setFunctionHook(jsdICallHook hook) {
		functionHook = hook;
	}

	public void setInterruptHook(jsdIExecutionHook hook) {
		interruptHook = hook;
	}

	public void clearProfileData() {
		for (JsdScript script : scripts.values())
			script.clearProfile();
	}

	public void enumerateScripts(jsdIScriptEnumerator enumerator) {
		for (JsdScript script : new ArrayList<JsdScript>(pageScripts))
			enumerator.enumerateScript(script);
	}

	/** One call of a script: reports to the hooks and, when asked, times the call. */
	private class Frame implements DebugFrame, jsdIStackFrame {
		private final JsdScript script;
		private long line;
		private boolean executed;
		private Scriptable thisObj;
		private long start;
		private long nested;

		Frame(JsdScript script) {
			this.script = script;
			line = script.getBaseLineNumber();
		}

		public nsISupports queryInterface(String iid) {
			return this;
		}

		public org.mozilla.interfaces.jsdIScript getScript() {
			return script;
		}

		public long getPc() {
			return line;
		}

		public jsdIValue getThisValue() {
			return new JsdValue(thisObj);
		}

		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			this.thisObj = thisObj;
			int depth = 1;
			for (Frame frame : stack)
				if (frame.script == script)
					depth++;
			stack.add(this);
			start = System.nanoTime();
			if ((flags & COLLECT_PROFILE_DATA) != 0)
				script.called(depth);
			if (hooked() && functionHook != null && script.isFunction())
				functionHook.onCall(this, jsdICallHook.TYPE_FUNCTION_CALL);
		}

		public void onLineChange(Context cx, int lineNumber) {
			line = lineNumber;
			executed = true;
			if (hooked() && interruptHook != null)
				interruptHook.onExecute(this, jsdIExecutionHook.TYPE_INTERRUPTED, null);
		}

		public void onExceptionThrown(Context cx, Throwable ex) {
			// Reported once, where it is thrown, not again in each frame it passes.
			if (ex == lastThrown || !hooked())
				return;
			lastThrown = ex;
			String message = ex instanceof RhinoException ? ((RhinoException) ex).details() : String.valueOf(ex.getMessage());
			if (errorHook != null)
				errorHook.onError(message, script.getFileName(), line, 0, 2, 0, null);
			if (throwHook != null)
				throwHook.onExecute(this, jsdIExecutionHook.TYPE_THROW, null);
		}

		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			stack.remove(this);
			long time = System.nanoTime() - start;
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).nested += time;
			if ((flags & COLLECT_PROFILE_DATA) != 0)
				script.returned(time / 1e6, (time - nested) / 1e6);
			if (hooked() && script.isFunction()) {
				// A call runs at least one instruction before it returns.
				if (!executed && interruptHook != null)
					interruptHook.onExecute(this, jsdIExecutionHook.TYPE_INTERRUPTED, null);
				if (functionHook != null)
					functionHook.onCall(this, jsdICallHook.TYPE_FUNCTION_RETURN);
			}
		}
	}
}
