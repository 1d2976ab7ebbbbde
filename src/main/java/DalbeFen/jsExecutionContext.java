/*
 * Tracks the calls in progress and, for each script, its executed lines and errors, which the
 * hooks fill in. It forwards call-start, return and no-pending-calls events to the registered
 * listeners. setLastErrorMessage must run before addErrorLine, because addErrorLine stamps and
 * stores the last error.
 */
package DalbeFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIStackFrame;

public class jsExecutionContext {
	/**
	 * Holds one entry per open call, so a recursive script appears several times; remove(Object)
	 * drops only the first match.
	 */
	protected ArrayList ongoingCalls = new ArrayList();
	protected Set listeners = new HashSet();
	protected boolean newCall = false;
	/**
	 * Maps each script to a Vector of the distinct line numbers it ran while it had calls open.
	 */
	private HashMap lineExecuted = new HashMap();
	private HashMap errorLines = new HashMap();
	private jsError lastErrorMessage;

	public void addListener(IjsFunctionCallListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IjsFunctionCallListener listener) {
		listeners.remove(listener);
	}

	public boolean isNewCall() {
		return newCall;
	}

	public void StartCalling() {
		newCall = true;
	}

	public void addNewCall(jsdIStackFrame frame) {
		ongoingCalls.add(frame.getScript());
		notifyNewFunctionCalled(frame);
		// Clears the flag that StartCalling set, once listeners have been told of the call.
		newCall = false;
	}

	public void returnFromCall(jsdIStackFrame frame) {
		Vector executedLines = (Vector) lineExecuted.get(frame.getScript());
		Vector errLines = (Vector) errorLines.get(frame.getScript());
		// Listeners get the gathered vectors before cleanup; a vector is null when nothing was
		// recorded for that script.
		notifyReturnFromFunction(frame, executedLines, errLines);
		ongoingCalls.remove(frame.getScript());
		// a recursive script keeps its lines until its outermost call returns
		if (!ongoingCalls.contains(frame.getScript())) {
			lineExecuted.remove(frame.getScript());
			errorLines.remove(frame.getScript());
		}
		if (ongoingCalls.isEmpty())
			notifyNoPendingFunctions();
	}

	private void notifyNewFunctionCalled(jsdIStackFrame frame) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((IjsFunctionCallListener) iterator.next())
					.notifyNewFunctionCall(frame);
		}
	}

	private void notifyReturnFromFunction(jsdIStackFrame frame,
			Vector executedLines, Vector errorLines) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((IjsFunctionCallListener) iterator.next())
					.notifyReturnFromFunction(frame, executedLines, errorLines);
		}
	}

	private void notifyNoPendingFunctions() {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((IjsFunctionCallListener) iterator.next())
					.notifyNoPendingFunctions();
		}
	}

	public void addExecutedLine(jsdIScript script, long line) {
		// Lines are stored as boxed Long and contains compares by value, so a repeated line is
		// stored once.
		if (lineExecuted.get(script) == null) {
			Vector lines = new Vector();
			lines.add(line);
			lineExecuted.put(script, lines);
		} else {
			Vector lines = (Vector) lineExecuted.get(script);
			if (!lines.contains(line))
				lines.add(line);
		}
	}

	public void addErrorLine(jsdIScript script, long line) {
		// Reuses the same jsError object until setLastErrorMessage replaces it. A second call with
		// no new message only moves that object's line; it is not added again to the same script's
		// vector.
		lastErrorMessage.setLine(line);
		if (errorLines.get(script) == null) {
			Vector errors = new Vector();
			errors.add(lastErrorMessage);
			errorLines.put(script, errors);
		} else {
			Vector errors = (Vector) errorLines.get(script);
			if (!errors.contains(lastErrorMessage))
				errors.add(lastErrorMessage);
		}
	}

	public void setLastErrorMessage(String message, String fileName, String type) {
		lastErrorMessage = new jsError(message, fileName, type);
	}
}
