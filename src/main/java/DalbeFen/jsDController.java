/*
 * Connects the browser's script debugger to the gui. The report methods fetch the debugger's
 * enumerator, push script-file rows and a total to the gui, and set the mode: all files or
 * executed files only. changeSelectedJS then lists the function names of one file, and changeBody
 * shows the source of one of those functions. The calls must run in that order, because each step
 * reads state the step before it stored: jsEnumerator, reportAlljs and selectedScriptFile. The
 * enumerator can be saved to and loaded from a file with Java object serialization.
 */
package DalbeFen;

import MozillaBrowser.MozBrowser;

import garriLor.gui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import velleTo.jsScript;

public class jsDController {

	/**
	 * Cached enumerator, refreshed by the report and export methods and replaced on import; the
	 * selection methods read it without refreshing, so a report method must have run first.
	 */
	private JSScriptEnumerator jsEnumerator;
	private MozBrowser MozillaBrowser;
	/**
	 * Set by the last report call: true lists all script files, false only executed ones; the
	 * selection methods pick their lists by it.
	 */
	private boolean reportAlljs;
	/**
	 * Toggled by setFilter; switches both the totals and the per-file script lists to their
	 * filtered variants.
	 */
	private boolean filter = false;

	public jsDController(MozBrowser MozillaBrowser) {
		this.MozillaBrowser = MozillaBrowser;
	}

	public void reportAlljs() {
		try {
			// Fetched again on each report because importJSScriptEnumerator can replace the
			// debugger's enumerator.
			jsEnumerator = MozillaBrowser.getMozDebugger().getJsEnumerator();
			reportAlljs = true;
			// Column 0 of each row is later used as the file key in changeSelectedJS.
			for (String[] line : jsEnumerator.getAllScriptFiles())
				gui.addScriptFile(line);
			if (filter)
				gui.setTotalJs(String.valueOf(jsEnumerator
						.getTotalAllScriptsFiltered()));
			else
				gui.setTotalJs(String.valueOf(jsEnumerator
						.getTotalAllScripts()));
		}

		catch (Exception e) {
			// Any failure, including a missing enumerator, is only printed, and rows already added
			// stay in the gui.
			System.err.println(e.getMessage());
		}
	}

	public void reportExecutedjs() {
		try {
			jsEnumerator = MozillaBrowser.getMozDebugger().getJsEnumerator();
			reportAlljs = false;
			for (String[] line : jsEnumerator.getAllExecutedScriptFiles())
				gui.addScriptFile(line);
			if (filter)
				gui.setTotalJs(String.valueOf(jsEnumerator
						.getTotalExecutedScriptsFiltered()));
			else
				gui.setTotalJs(String.valueOf(jsEnumerator
						.getTotalExecutedScripts()));
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * File key chosen by changeSelectedJS; changeBody looks scripts up by it, so it must be set
	 * first.
	 */
	private String selectedScriptFile;

	/**
	 * selectionIndex must index the file list of the current mode; an out-of-range index throws,
	 * and the exception is not caught here.
	 */
	public void changeSelectedJS(int selectionIndex) {
		if (reportAlljs) {
			selectedScriptFile = jsEnumerator.getAllScriptFiles().get(
					selectionIndex)[0];
			if (filter)
				for (jsScript script : jsEnumerator
						.getAllScriptsWithFilter(selectedScriptFile))
					gui.addjsScript(script.getFunctionName());
			else
				for (jsScript script : jsEnumerator
						.getAllScripts(selectedScriptFile))
					gui.addjsScript(script.getFunctionName());
		} else {
			selectedScriptFile = jsEnumerator.getAllExecutedScriptFiles().get(
					selectionIndex)[0];
			if (filter)
				for (jsScript script : jsEnumerator
						.getAllExecutedScriptsWithFilter(selectedScriptFile))
					gui.addjsScript(script.getFunctionName());
			else
				for (jsScript script : jsEnumerator
						.getAllExecutedScripts(selectedScriptFile))
					gui.addjsScript(script.getFunctionName());
		}
	}

	/**
	 * selectionIndex indexes the function list that changeSelectedJS showed; if the filter is
	 * toggled in between, the same index can select a different script.
	 */
	public void changeBody(int selectionIndex) {
		if (reportAlljs)
			if (filter)
				gui.setBodyScript(jsEnumerator.getAllScriptsWithFilter(
						selectedScriptFile).get(selectionIndex)
						.getFunctionSource());
			else
				gui.setBodyScript(jsEnumerator
						.getAllScripts(selectedScriptFile).get(selectionIndex)
						.getFunctionSource());
		else if (filter)
			gui.setBodyScript(jsEnumerator.getAllExecutedScriptsWithFilter(
					selectedScriptFile).get(selectionIndex)
					.getFunctionSource());
		else
			gui.setBodyScript(jsEnumerator.getAllExecutedScripts(
					selectedScriptFile).get(selectionIndex).getFunctionSource());
	}

	public void onOffJSDebugger() {
		MozillaBrowser.getMozDebugger().onOffJSDebugger();
	}

	public void setJsProfiler(boolean value) {
		MozillaBrowser.getMozDebugger().setJsProfiler(value);
	}

	public void clearJSProfiler() {
		MozillaBrowser.getMozDebugger().clearJSProfiler();
	}

	public void clearJSCoverage() {
		MozillaBrowser.getMozDebugger().clearJSEnumeratorData();
	}

	/**
	 * Writes the debugger's current enumerator with Java object serialization, replacing the
	 * file's contents; any failure is only printed.
	 */
	public void exportJSScriptEnumerator(String file) {
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			jsEnumerator = MozillaBrowser.getMozDebugger().getJsEnumerator();
			objOut.writeObject(jsEnumerator);
			objOut.close();
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	public void importJSScriptEnumerator(String file) {
		try (FileInputStream in = new FileInputStream(file);
				ObjectInputStream objIn = new ObjectInputStream(in)) {
			JSScriptEnumerator objectSerialized = (JSScriptEnumerator) objIn
					.readObject();
			jsEnumerator = MozillaBrowser.getMozDebugger().getJsEnumerator();
			// The old enumerator is removed as a call listener before the loaded one is installed,
			// so it stops receiving call notifications; setJsEnumerator then registers the
			// imported one.
			MozillaBrowser.getMozDebugger().removejsObserver(jsEnumerator);
			jsEnumerator = objectSerialized;
			MozillaBrowser.getMozDebugger().setJsEnumerator(objectSerialized);
		} catch (IOException ex) {
			System.err.println(ex);
		} catch (ClassNotFoundException | ClassCastException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Affects only later report and selection calls; lists already shown keep their old contents.
	 */
	public void setFilter() {
		if (filter)
			filter = false;
		else
			filter = true;
	}
}
