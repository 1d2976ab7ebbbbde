/*
 * Records user and Ajax events reported by an embedded browser, groups them into named sequences
 * within a session, and samples JavaScript script coverage each time a user event starts. The
 * constructor subscribes this controller and a new ExecutionContext to the browser, and every
 * event start or end moves currentEvent and the context's parent together. Events collect in a
 * buffer until addNewSequence hands a copy to the velleToManager and passes the user events to the
 * SessionManager. startSession must run before endSession, because it creates the velleToManager
 * that endSession uses. Coverage points build up across the session and are written out as text
 * and XML reports when it ends.
 */
package EventMonitor;

import EventMonitor.Model.IAjaxEventListener;
import EventMonitor.Model.IEvent;
import EventMonitor.Model.ISemaphoreListener;
import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.AjaxEngineEvent;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.MozBrowser;

import UserSession.SessionManager;

import garriLor.Start;
import garriLor.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velleTo.jsScript;
import velleTo.velleToManager;

/**
 * User event management
 * 
 */
public class EventController implements IUserEventListener, IAjaxEventListener, ISemaphoreListener {

	private MozBrowser MozillaBrowser;
	/**
	 * Last busy state shown in the GUI; setSemaphore compares against it, so the GUI is only told
	 * about changes.
	 */
	private boolean semaphoreBusy = false;
	/**
	 * Session folder built from the GUI's save directory text, joined with backslashes and ending
	 * in one.
	 */
	private String sessionPath;

	/**
	 * Events finished since the last sequence was cut; only filled while inSession, and emptied by
	 * addNewSequence and startSession.
	 */
	private List<IEvent> Events = null;

	/**
	 * Sizes of jsCoverage recorded by each reportCoverageWithDelta call; the report writers print
	 * a blank line after every row whose 1-based number is listed, e.g. a value of 3 splits the
	 * rows after the third point.
	 */
	private List<Integer> traceCount;

	/**
	 * One {found, executed} pair of script counts per coverage point; jsCoverageFiltered holds the
	 * filtered counterpart.
	 */
	private List<Integer[]> jsCoverage;
	/**
	 * Per module (first column of getAllScriptFiles), {found, executed} pairs that share indexes
	 * with jsCoverage; a module first seen late is padded with {0, 0} pairs.
	 */
	private Map<String, List<Integer[]>> jsModuleCoverage;
	private List<Integer[]> jsCoverageFiltered;
	/**
	 * Filtered per-module pairs, grown and padded the same way against jsCoverageFiltered.
	 */
	private Map<String, List<Integer[]>> jsModuleCoverageFiltered;

	/**
	 * Gets the browser's network and JavaScript notifications; its parent is set to whatever event
	 * is open, or null between events.
	 */
	private ExecutionContext executionContext;

	/**
	 * Created by startSession for each session; null until the first session starts.
	 */
	private velleToManager sequenceManager;
	private SessionManager sessionManager;

	/**
	 * The user or Ajax event open right now, or null; an open one is closed by the next
	 * notifyEventStarted.
	 */
	private IEvent currentEvent = null;
	private int numEvent = 0;

	/**
	 * Events are stored and counted only while this is true; coverage points are taken regardless.
	 */
	private boolean inSession;
	/**
	 * When true, each user event start cuts the pending events into a sequence and names the next
	 * one after the event.
	 */
	private boolean automaticAdd = false;
	private int numSession;
	private String nameSession;

	private int numSequence;

	/**
	 * tags holds every distinct tag, and its GUI index is its position here; currentTags is the
	 * selection attached to the next sequence and then cleared.
	 */
	private List<String> tags;
	private List<String> currentTags;

	/**
	 * Script lists as they stood at the last reportCoverageWithDelta call, used to find scripts
	 * added since then; clearJSCoverage leaves them as they are.
	 */
	private List<jsScript> previousScriptList;
	private List<jsScript> previousExecutedScriptList;
	private List<jsScript> previousScriptListFiltered;
	private List<jsScript> previousExecutedScriptListFiltered;

	/**
	 * Constructor
	 * 
	 * @param mb
	 */
	public EventController(MozBrowser mb, SessionManager sessionMan) {
		this.Events = new ArrayList<IEvent>();
		tags = new ArrayList<String>();
		currentTags = new ArrayList<String>();
		MozillaBrowser = mb;

		// The ExecutionContext holds a reference to this controller and is registered as network
		// and debugger observer, so both follow the same browser activity.
		MozillaBrowser.addEventListener(this);
		executionContext = new ExecutionContext(this);
		MozillaBrowser.addNetObserver(executionContext);
		MozillaBrowser.getMozDebugger().addjsObserver(executionContext);
		// The SessionManager receives the same busy/idle changes as this controller.
		MozillaBrowser.addSemaphoreListener(this);
		MozillaBrowser.addSemaphoreListener(sessionMan);
		sessionManager = sessionMan;

		tags = new ArrayList<String>();
		currentTags = new ArrayList<String>();

		jsCoverage = new ArrayList<Integer[]>();
		jsCoverageFiltered = new ArrayList<Integer[]>();
		traceCount = new ArrayList<Integer>();
		jsModuleCoverage = new HashMap<String, List<Integer[]>>();
		jsModuleCoverageFiltered = new HashMap<String, List<Integer[]>>();

		previousScriptList = new ArrayList<jsScript>();
		previousExecutedScriptList = new ArrayList<jsScript>();
		previousScriptListFiltered = new ArrayList<jsScript>();
		previousExecutedScriptListFiltered = new ArrayList<jsScript>();
		numSession = 0;
	}

	/**
	 * @return the SequenceManager
	 */
	public velleToManager getSequenceManager() {
		return sequenceManager;
	}

	/**
	 * Only the user-event subscription is dropped; the other registrations made in the constructor
	 * stay in place.
	 */
	public void removeEventMonitor() {
		MozillaBrowser.removeEventListener(this);
	}

	public void startSession(String nameSession) {
		this.nameSession = nameSession;
		inSession = true;
		sessionPath = Start.saveDirectoryPathText.getText() + "\\" + this.nameSession + "\\";

		// File.mkdir creates only the last folder, so the save directory must already exist; a
		// failed mkdir returns false without an exception and the session still starts.
		File f = new File(sessionPath);
		try {
			if (!f.exists()) {
				f.mkdir();
			}
		} catch (Exception e) {
			System.err.println("Error creating directory " + sessionPath + " - " + e);
		}

		// The manager is created even if the folder could not be made.
		sequenceManager = new velleToManager(sessionPath);
		sequenceManager.setSessionStartTime(System.nanoTime());

		// numSession is not reset here; it keeps counting across sessions.
		numSequence = 0;
		numEvent = 0;
		// An event left open from before the session is not part of it.
		currentEvent = null;
		executionContext.setParent(null);
		Events.clear();
		gui.setnumEvents("Calls: 0");
		gui.setSequenceName("Sequence_" + numSequence);

	}

	public void endSession() {
		// Pending events become the last sequence, under the name currently in the GUI; with no
		// pending events nothing is added.
		addNewSequence(gui.getSequenceName());
		sequenceManager.setSessionEndTime(System.nanoTime());
		sequenceManager.setSessionName(nameSession);
		this.saveSession();

		// The paths are rebuilt from the save directory field, so they point at the session folder
		// only if that field is unchanged since startSession.
		reportCoverage(Start.saveDirectoryPathText.getText() + "\\" + this.nameSession + "\\" + "jsCoverage.txt");
		reportAllModuleCoverage(Start.saveDirectoryPathText.getText() + "\\" + this.nameSession + "\\");
		// Coverage is written before it is cleared, so the next session starts from an empty graph
		// with no row boundaries.
		clearJSCoverage();
		inSession = false;

		// Suggests the next session name, e.g. "login" becomes "login_1" after the first session.
		numSession++;
		gui.setSessionName(nameSession + "_" + numSession);
	}

	public void clearJSCoverage() {
		jsCoverage.clear();
		jsModuleCoverage.clear();
		jsCoverageFiltered.clear();
		jsModuleCoverageFiltered.clear();
		// The delta reports' row boundaries index the points just cleared.
		traceCount.clear();
	}

	/**
	 * Salva i dati della sessione
	 */
	private void saveSession() {
		sequenceManager.reportSessionSummary();
	}

	@Override
	public void notifyEventStarted(UserEvent e) {
		// An event still open, user or Ajax, is ended through ajaxEventTerminated, which stamps
		// its end time and stores it when in session.
		if (currentEvent != null) {
			this.ajaxEventTerminated(currentEvent);
		}

		if (inSession) {
			// The sequence being cut keeps the name shown in the GUI; the new name, e.g.
			// "click-Save", applies to the sequence this event opens, and the text becomes a known
			// tag without being selected.
			if (automaticAdd) {
				addNewSequence(gui.getSequenceName());
				gui.setSequenceName(e.getName() + '-' + e.getText());
				this.addTag(e.getText());
			}

			numEvent++;
			gui.setnumEvents("Calls: " + String.valueOf(numEvent));
		}
		// Every user event start adds one point, inside or outside a session, so coverage rows
		// follow user events.
		addCoveragePoint();
		currentEvent = e;
		executionContext.setParent(e);
	}

	@Override
	public void notifyEventTerminated(UserEvent e) {
		// Outside a session the event stays current and is closed by the next start without being
		// stored.
		if (inSession) {
			Events.add(e);
			executionContext.setParent(null);
			currentEvent = null;
		}
	}

	@Override
	public void ajaxEventStarted() {
		// The Ajax event is made current even outside a session; only the counter depends on
		// inSession.
		currentEvent = new AjaxEngineEvent(System.currentTimeMillis());
		executionContext.setParent(currentEvent);
		if (inSession) {
			numEvent++;
			gui.setnumEvents("Calls: " + String.valueOf(numEvent));
		}
	}

	@Override
	public void ajaxEventTerminated(IEvent event) {
		if (inSession) {
			// The event that ends is stamped and stored, whichever event is current now.
			event.setEndTime(System.currentTimeMillis());
			Events.add(event);
		}
		// Cleared whichever event was passed, so after this no event is current.
		currentEvent = null;
		executionContext.setParent(null);
	}

	/**
	 * Aggiunge un nuovo tag per indicizzare un insieme di sequenze di chiamate
	 * 
	 * @param tag
	 */
	public void addTag(String tag) {
		// Duplicates are ignored, so a tag keeps the index it got first, e.g. the third distinct
		// tag is listed as "2".
		if (!tags.contains(tag)) {
			tags.add(tag);
			String[] line = { String.valueOf(tags.size() - 1), tag };
			gui.addTagItem(line);
		}
	}

	/**
	 * Seleziona il tag attivo
	 * 
	 * @param i
	 */
	public void addCurrentTag(int i) {
		// i indexes tags as listed by addTag; an index outside tags throws
		// IndexOutOfBoundsException.
		if (!currentTags.contains(tags.get(i))) {
			currentTags.add(tags.get(i));
		}
	}

	/**
	 * Deseleziona il tag attivo
	 * 
	 * @param i
	 */
	public void removeCurrentTag(int i) {
		// currentTags holds no duplicates because addCurrentTag checks first, so one removal
		// clears the selection.
		if (currentTags.contains(tags.get(i))) {
			currentTags.remove(tags.get(i));
		}
	}

	/**
	 * Cambia lo stato del semaforo
	 * 
	 * @param newstate
	 */
	private void setSemaphore(boolean newstate) {
		// Parsed as (!semaphoreBusy) == newstate, which is true exactly when newstate differs from
		// the stored state, so repeated calls with the same state do nothing.
		if (!semaphoreBusy == newstate) {
			semaphoreBusy = newstate;
			gui.setSemaphore(newstate);
		}
	}

	public void setAutomaticAdd(boolean value) {
		automaticAdd = value;
	}

	/**
	 * Aggiunge una nuova sequenza di chiamate
	 * 
	 * @param sequenceName
	 */
	public void addNewSequence(String sequenceName) {
		// With no pending events the name, tags and counters stay as they are.
		if (Events.size() > 0) {
			// Copies are passed so that clearing Events and currentTags below leaves the manager's
			// sequence intact.
			sequenceManager.addNewVelleTo(sequenceName, new ArrayList(Events), new ArrayList(currentTags));
			// The user events are also recorded for replay, under the same sequence name.
			for (IEvent event : Events) {
				if (event instanceof UserEvent)
					sessionManager.addEventTojsSession(sequenceName, (UserEvent) event);
			}
			Events.clear();
			numEvent = 0;
			currentTags.clear();
			numSequence++;
			gui.setSequenceName("Sequence_" + numSequence);
			gui.setnumEvents("Calls: 0");
		}
	}

	public void reportCoverageWithDelta(String path) {
		// Marks where this report section ends in the coverage rows.
		traceCount.add(jsCoverage.size());
		// Each list is fetched twice: one becomes the new snapshot, the other has the previous
		// snapshot's scripts removed, leaving what appeared since the last call (all scripts on
		// the first call).
		List<jsScript> currentScriptList = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalAllScriptsList();
		List<jsScript> lastAddesScriptList = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalAllScriptsList();
		lastAddesScriptList.removeAll(previousScriptList);
		previousScriptList.clear();
		previousScriptList.addAll(currentScriptList);

		List<jsScript> currentExecutedScriptList = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalExecutedScriptsList();
		List<jsScript> lastAddesExecudedScriptList = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalExecutedScriptsList();
		lastAddesExecudedScriptList.removeAll(previousExecutedScriptList);
		previousExecutedScriptList.clear();
		previousExecutedScriptList.addAll(currentExecutedScriptList);

		List<jsScript> currentScriptListFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalAllScriptsListFiltered();
		List<jsScript> lastAddesScriptListFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalAllScriptsListFiltered();
		lastAddesScriptListFiltered.removeAll(previousScriptListFiltered);
		previousScriptListFiltered.clear();
		previousScriptListFiltered.addAll(currentScriptListFiltered);

		List<jsScript> currentExecutedScriptListFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalExecutedScriptsListFiltered();
		List<jsScript> lastAddesExecudedScriptListFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator()
				.getTotalExecutedScriptsListFiltered();
		lastAddesExecudedScriptListFiltered.removeAll(previousExecutedScriptListFiltered);
		previousExecutedScriptListFiltered.clear();
		previousExecutedScriptListFiltered.addAll(currentExecutedScriptListFiltered);

		// Besides path, five companion files are written; for "run.txt" they are run_Filtered.txt,
		// run_AddedList.txt, run_Executed_AddedList.txt, run_AddedList_Filtered.txt and
		// run_Executed_AddedList_Filtered.txt.
		reportCoverage(path);
		
		reportCoverageFiltered(companionPath(path, "_Filtered"));
		reportAllAddedScripts(lastAddesScriptList, companionPath(path, "_AddedList"));
		reportAllAddedScripts(lastAddesExecudedScriptList, companionPath(path, "_Executed_AddedList"));
		reportAllAddedScripts(lastAddesScriptListFiltered, companionPath(path, "_AddedList_Filtered"));
		reportAllAddedScripts(lastAddesExecudedScriptListFiltered, companionPath(path, "_Executed_AddedList_Filtered"));
	}

	/**
	 * The suffix goes before the last '.', so "run.txt" becomes "run_Filtered.txt" and a dot in a
	 * folder name stays.
	 */
	private static String companionPath(String path, String suffix) {
		// The regex matches a '.' with no further '.' after it; if the path holds no '.' at all
		// nothing matches and the path comes back unchanged, so each companion writes to path
		// itself.
		return path.replaceFirst("\\.(?=[^.]*$)", suffix + ".");
	}

	/**
	 * Aggiunge un punto al grafico che rappresenta la copertura del codice
	 */
	private void addCoveragePoint() {
		// The global totals for all and filtered scripts are appended together here and cleared
		// together in clearJSCoverage, so jsCoverage and jsCoverageFiltered keep the same length.
		int jsFounds = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalAllScripts();
		int jsExecuted = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalExecutedScripts();
		Integer[] coverage = { jsFounds, jsExecuted };
		jsCoverage.add(coverage);
		
		int jsFoundsFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalAllScriptsFiltered();
		int jsExecutedFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator().getTotalExecutedScriptsFiltered();
		Integer[] coverageFiltered = { jsFoundsFiltered, jsExecutedFiltered };
		jsCoverageFiltered.add(coverageFiltered);

		for (String[] line : MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScriptFiles()) {
			String module = line[0];
			int jsModuleFounds = 0;
			int jsModuleFoundsFiltered = 0;
			// Counts stay 0 when the enumerator has no list for the module; the filtered counts
			// come back as plain numbers and are read only under the same check.
			if (MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScripts(module) != null) {
				jsModuleFounds = MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScripts(module).size();
				jsModuleFoundsFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScriptsFiltered(module);
			}
			int jsModuleExecuted = 0;
			int jsModuleExecutedFiltered = 0;
			if (MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScripts(module) != null) {
				jsModuleExecuted = MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScripts(module)
						.size();
				jsModuleExecutedFiltered = MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScriptsFiltered(module);
			}
			List<Integer[]> points;
			if (jsModuleCoverage.get(module) != null) {
				points = jsModuleCoverage.get(module);
				points.add(new Integer[] { jsModuleFounds, jsModuleExecuted });
			} else {
				points = new ArrayList<Integer[]>();
				// jsCoverage already holds the new point, so size()-1 zero pairs go first; e.g. a
				// module first seen at the third point gets two {0, 0} pairs and then its own, at
				// index 2 like the global point.
				for (int i = 0; i < jsCoverage.size() - 1; i++) {
					points.add(new Integer[] { 0, 0 });
				}
				points.add(new Integer[] { jsModuleFounds, jsModuleExecuted });
				jsModuleCoverage.put(module, points);
			}
			
			if (jsModuleCoverageFiltered.get(module) != null) {
				points = jsModuleCoverageFiltered.get(module);
				points.add(new Integer[] { jsModuleFoundsFiltered, jsModuleExecutedFiltered });
			} else {
				points = new ArrayList<Integer[]>();
				for (int i = 0; i < jsCoverageFiltered.size() - 1; i++) {
					points.add(new Integer[] { 0, 0 });
				}
				points.add(new Integer[] { jsModuleFoundsFiltered, jsModuleExecutedFiltered });
				jsModuleCoverageFiltered.put(module, points);
			}
		}
	}

	/**
	 * Salva i punti del grafico che misura al copertura del codice
	 * @param path
	 */
	private void reportCoverage(String path) {
		try {
			// Only opening or closing the file can throw here; PrintStream does not throw
			// IOException on writes but sets an error flag.
			FileOutputStream file = new FileOutputStream(path);
			PrintStream Output = new PrintStream(file);
			// Rows are counted from 1 within each section, so traceCount splits module sections at
			// the same points as the global one.
			int pointer = 0;
			Output.println("Global coverage;");
			Output.println("jsFound;jsExecuted");
			for (Integer[] coverage : jsCoverage) {
				Output.println(coverage[0] + ";" + coverage[1]);
				pointer++;
				if (traceCount.contains(pointer)) {
					Output.println();
				}
			}
			for (String key : jsModuleCoverage.keySet()) {
				List<Integer[]> values = jsModuleCoverage.get(key);
				Output.println();
				pointer = 0;
				Output.println("Module " + key + ";");
				Output.println("jsFound;jsExecuted");
				for (Integer[] val : values) {
					Output.println(val[0] + ";" + val[1]);
					pointer++;
					if (traceCount.contains(pointer)) {
						Output.println();
					}
				}
			}
			
			Output.println();
			Output.println("Summary;");
			// The summary covers only files with executed scripts, giving found and executed
			// script counts and line totals.
			for (String[] key : MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScriptFiles()) {
				Output.println(key[0] + ";Found:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScripts(key[0]).size() + ";Executed:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScripts(key[0]).size()
						+ ";Total Lines:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllLinesOfFile(key[0])
						+ ";Executed Lines:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedLinesOfFile(key[0]));
			}

			Output.close();
			file.close();
		} catch (IOException e) {
			System.err.println("Warning -- FileSystem Error Creating Coverage File " + e + " \n");
		}
	}
	
	/**
	 * Salva i punti del grafico che misura al copertura del codice
	 * @param path
	 */
	private void reportCoverageFiltered(String path) {
		try {
			// Same layout as reportCoverage over the filtered data; the same traceCount boundaries
			// fit because both coverage lists grow and are cleared together.
			FileOutputStream file = new FileOutputStream(path);
			PrintStream Output = new PrintStream(file);
			int pointer = 0;
			Output.println("Global coverage;");
			Output.println("jsFound;jsExecuted");
			for (Integer[] coverage : jsCoverageFiltered) {
				Output.println(coverage[0] + ";" + coverage[1]);
				pointer++;
				if (traceCount.contains(pointer)) {
					Output.println();
				}
			}
			for (String key : jsModuleCoverageFiltered.keySet()) {
				List<Integer[]> values = jsModuleCoverageFiltered.get(key);
				Output.println();
				pointer = 0;
				Output.println("Module " + key + ";");
				Output.println("jsFound;jsExecuted");
				for (Integer[] val : values) {
					Output.println(val[0] + ";" + val[1]);
					pointer++;
					if (traceCount.contains(pointer)) {
						Output.println();
					}
				}
			}
			
			Output.println();
			Output.println("Summary;");
			// The filtered getters already return counts, so no size() is taken.
			for (String[] key : MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScriptFiles()) {
				Output.println(key[0] + ";Found:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllScriptsFiltered(key[0]) + ";Executed:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedScriptsFiltered(key[0])
						+ ";Total Lines:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllLinesOfFileFiltered(key[0])
						+ ";Executed Lines:"
						+ MozillaBrowser.getMozDebugger().getJsEnumerator().getAllExecutedLinesOfFileFiltered(key[0]));
			}

			Output.close();
			file.close();
		} catch (IOException e) {
			System.err.println("Warning -- FileSystem Error Creating Coverage File " + e + " \n");
		}
	}

	/**
	 * Salvataggio grafico di copertura del codice
	 * @param dir
	 */
	private void reportAllModuleCoverage(String dir) {
		try {
			// Writes one Graph per module with a found and an executed series; each value's
			// NumEvent is its position, the coverage point counted from 0.
			FileOutputStream file = new FileOutputStream(dir + "jsCoverage.xml");
			PrintStream Output = new PrintStream(file);
			Output.print("<?xml version=\"1.0\"?>\n");
            Output.print("<GraphList xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
            Output.print("<Graphs>\n");
			for (String key : jsModuleCoverage.keySet()) {
				Output.print("<Graph>\n");
				// A module's URL may hold '&', '<' or '>', as in a query string: escaped for XML.
				Output.print("<Name>" + key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Name>" + "\n");
				List<Integer[]> values = jsModuleCoverage.get(key);
				Output.print("<founds>\n");
				for (int i = 0; i < values.size(); i++) {
					Integer[] points = values.get(i);
					Output.print("<Value>\n");
					Output.print("<NumEvent>" + i + "</NumEvent>" + "\n");
					Output.print("<NumFunctions>" + points[0] + "</NumFunctions>" + "\n");
					Output.print("</Value>\n");
				}
				Output.print("</founds>\n");
				Output.print("<executed>\n");
				for (int i = 0; i < values.size(); i++) {
					Integer[] points = values.get(i);
					Output.print("<Value>\n");
					Output.print("<NumEvent>" + i + "</NumEvent>" + "\n");
					Output.print("<NumFunctions>" + points[1] + "</NumFunctions>" + "\n");
					Output.print("</Value>\n");
				}
				Output.print("</executed>\n");
				Output.print("</Graph>\n");
			}
			
			Output.print("</Graphs>\n");
			Output.print("</GraphList>\n");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.err.println("Warning -- FileSystem Error Creating Coverage File " + e + " \n");
		}
	}
	
	/**
	 * Salvataggio delle ultime funzioni caricate
	 * @param path
	 */
	private void reportAllAddedScripts(List<jsScript> list, String path) {
		try {
			FileOutputStream file = new FileOutputStream(path);
			PrintStream Output = new PrintStream(file);
			Output.println("LAST ADDED SCRIPT LIST:");
			Output.println();
			int num = 0;
			
			for (jsScript script : list) {
				num ++;
				Output.println();
				// Entries are numbered from 1, each a header with function name and file followed
				// by the function's source.
				Output.println(num+" "+script.getFunctionName()+"("+script.getFilename()+")");
				Output.println(script.getFunctionSource());
			}

			Output.close();
			file.close();
		} catch (IOException e) {
			System.err.println("Warning -- FileSystem Error Creating All Script File " + e + " \n");
		}
	}

	/**
	 * Semaphore listener interface
	 */
	public void onStateChange(boolean busy) {
		// Called by the browser on busy/idle changes.
		setSemaphore(busy);
	}
}
