/*
 * Records the event sequences captured in a browsing session, shows them in the SWT session
 * windows, and writes reports about them. addNewVelleTo is the entry point: it gives a sequence a
 * unique name, screenshots the browser as its end image, recomputes which sequences contain which,
 * hands it to the event manager for the flow graph, and adds a coloured row to the tables. The
 * select methods fill the detail tables when the user picks a sequence, an event or a JavaScript
 * call, turning stored timestamps into offsets from sessionStartTime. Reporting first rebuilds the
 * shared callList from one sequence's events, then writes it out as XML diagrams, and the Graphviz
 * dot tool turns the graph reports into images. Every file path is sessionPath joined directly to
 * a file name, so sessionPath must end with a separator.
 */
package velleTo;

import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.UserEvent;

import DalbeFen.jsError;

import NetMonitor.Model.IHTTPRequest;
import NetMonitor.Model.IHTTPResponse;
import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.IRequest;
import NetMonitor.Model.IResponse;

import garriLor.SessionGui;
import garriLor.garriLor_2;
import garriLor.gui;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The Class velleToManager.
 */
public class velleToManager {
	
	/** The call direction. */
	public final int CALL = 0;
	
	/** The return direction. */
	public final int RETURN = 1;
	
	/** The session path. */
	private String sessionPath;
	
	/** The nomefile. */
	private static final String nomeFile = "Sequence_";
	
	/**
	 * Base name shared by the dot graph files and the JPEG images rendered from them;
	 * ReportSessionByTags adds "FSM" to it.
	 */
	private static final String nomeFileSequenceImages = "velleTo";
	
	/**
	 * Diagram messages for one sequence. createFullSequence replaces this set with a new one
	 * before it fills it, and the XML writers read it afterwards, so addObjectToSequence must not
	 * run before a createFullSequence call has created it.
	 */
	private TreeSet<sequenceItem> callList;
	/**
	 * The sequence most recently built by addNewVelleTo; selections are tracked separately in
	 * currentSequence.
	 */
	private velleTo_2 velleTo;
	
	
	/**
	 * Sequences in the order they were added. A sequence's position here is the key into colorMap,
	 * the number shown in its table row and the index in its end image name.
	 */
	private List<velleTo_2> sequenceList;
	
	/**
	 * Only sessionStartTime is read in this class; every displayed time is an offset from it, so
	 * it should be set before any select method runs.
	 */
	private long sessionStartTime, sessionEndTime;
	
	private String  sessionName;

	/**
	 * The sequence picked most recently through selectSequence. The show*SequenceImage methods do
	 * nothing while it is still null, and reportFullSequence reports it.
	 */
	private velleTo_2 currentSequence = null;
	private IEvent currentEvent = null;
		
	/**
	 * Maps a sequence index (Integer) to its random SWT Color. The map is static, so every manager
	 * instance reads and writes the same entries.
	 */
	private static HashMap colorMap = new HashMap();
	
	private jsEventManager jsEventManager;
	
	/**
	 * Counts how many times each requested sequence name has already been used; fixSequenceName
	 * reads and updates it.
	 */
	private Map<String,Integer> sequenceNames;
	
	/**
	 * Instantiates a new js sequence manager.
	 * 
	 * @param savePath
	 *            the session path
	 */
	public velleToManager(String savePath) {
		this.sequenceList = new ArrayList<velleTo_2>();
		this.sequenceNames = new HashMap<String, Integer>();
		this.jsEventManager = new jsEventManager();
		// sessionPath has to be assigned before saveToImage runs, because the screenshot path is
		// built from it. The screenshot saved as Sequence_0.jpg becomes the start image of the
		// first sequence that is added.
		this.sessionPath = savePath;
		
		
		// save initial page image
		saveToImage("0");
	}
	/**
	 * Reads a velleTo_2 back with standard Java deserialization from sessionPath plus the given
	 * name. On an I/O error or an unknown class it prints the exception and returns null, so
	 * callers must check for null.
	 */
	public velleTo_2 loadSequenceFromFile(String filename){
		try (FileInputStream inFile = new FileInputStream(sessionPath + filename);
				ObjectInputStream objIn = new ObjectInputStream(inFile)) {

			// The try-with-resources block closes both streams whether the read succeeds or
			// throws.
			return (velleTo_2) objIn.readObject();
			

		} catch (IOException ex) {
			System.err.println(ex);
		} catch (ClassNotFoundException ex) {
			System.err.println(ex);
		}
		return null;
	}
	public void setSessionName(String sessionName){
		this.sessionName = sessionName;
	}
	
	/**
	 * File exists.
	 * 
	 * @param nomefile
	 *            the nomefile
	 * @return true, if successful
	 */
	private boolean fileExists(String nomefile) {
		// Reports whether the path exists. The file is not created; any exception from the check
		// is printed and treated as "does not exist".
		File f = new File(nomefile);
		try {
			if (!f.exists())
				return false;
			else
				return true;
		} catch (Exception e) {
			System.err.println("Error creating directory " + sessionPath
					+ "- " + e);
			return false;
		}
	}
	
	public void setSessionEndTime(long sessionEndTime){
		this.sessionEndTime = sessionEndTime;
	}
	/**
	 * The value is used as the zero point when select* and addChild* compute display offsets. If
	 * it is left at 0, the tables show absolute stored times run through the formatter.
	 */
	public void setSessionStartTime(long sessionStartTime){
		this.sessionStartTime = sessionStartTime;
	}
	
	// fix nome sequenza
	// se sequenza già esiste aggiunge numero di ripetizione
	private String fixSequenceName(String seqName){
		String outName = "";
		// The first use of a name keeps it unchanged and stores a count of 0. Each later use adds
		// one to the count and appends it: "login", then "login_1", then "login_2". A name that
		// already ends in "_1" is tracked as a separate key.
		if(sequenceNames.containsKey(seqName)){
			Integer current = sequenceNames.get(seqName);
			sequenceNames.remove(seqName);
			current++;
			sequenceNames.put(seqName, current);
			outName = seqName + "_" + current;
		}
		else{
			outName = seqName;
			sequenceNames.put(seqName, 0);
		}
		return outName;
	}
	
	/**
	 * Adds the new js sequence.
	 * 
	 * @param name
	 *            the name
	 * @param events
	 *            the events
	 * @param functionalities
	 *            the functionalities
	 */
	public void addNewVelleTo(String name, List<IEvent> events,
			List<String> functionalities) {

		// The unique name also becomes part of the report file names in ReportSequence, so two
		// report files never get the same name from a repeated sequence name.
		String fixedName = fixSequenceName(name);
		velleTo = new velleTo_2(fixedName, events);
		// The start image index is the list size before the add. With two sequences already stored
		// it is Sequence_2.jpg, which is the end image that the previous addition saved. The
		// constructor saves Sequence_0.jpg, so the first sequence starts from it.
		velleTo.setStartImage(nomeFile + sequenceList.size() + ".jpg");
		sequenceList.add(velleTo);

		// save end sequence image
		int numSeq = sequenceList.size();
		// After the add the size is one larger, so the current browser view is saved as
		// Sequence_<size>.jpg. In the example above this is Sequence_3.jpg, and it also becomes
		// the next sequence's start image.
		saveToImage(String.valueOf(numSeq));
		velleTo.setEndImage(nomeFile + numSeq + ".jpg");

		// add functionalities to sequence
		velleTo.setTags(functionalities);
		// children and similar tags of every sequence, shown by the Session Monitor
		IntersectList(sequenceList);
		

		// The steps run in a fixed order. The event manager gets the sequence before
		// createEventFlowGraph writes the flow graph, and insertSequenceInTable runs after the
		// list add because it keys the colour by size-1.
		jsEventManager.addjsEvent(velleTo);
		createEventFlowGraph();
		insertSequenceInTable(velleTo);
		
		// The sequences image shown in the session window is the JPEG whose base name the event
		// manager reports, located under sessionPath.
		SessionGui.setSequencesImage(sessionPath
				+ jsEventManager.getNomefile() + ".jpg");

		
	} 
	
	/**
	 * Select sequence.
	 * 
	 * @param data
	 *            the data
	 */
	public void selectSequence(Object data) {
		// The argument must be a velleTo_2, normally the data stored with a sequence row; any
		// other type throws ClassCastException here.
		currentSequence = (velleTo_2) data;
		// The pattern shows minutes, seconds and milliseconds, so offsets of an hour or more show
		// only their minute part.
		String format = "mm:ss:SSS";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// insert events into table
		for (int i = 0; i < currentSequence.getAllEvents().size(); i++) {
			insertEventInTable(i, currentSequence.getAllEvents()
					.get(i));
		}

		// The loop adds one top-level row per recorded JavaScript call, with that call's direct
		// callees beneath it.
		for (int i = 0; i < currentSequence.getNumjsCalls(); i++) {
			jsFunctionContext jsCall = currentSequence
					.getJsCalls().get(i);
			// The offset is divided by 1,000,000 and passed as a long, which SimpleDateFormat
			// treats as milliseconds, so the stored times are nanoseconds. For example,
			// 83,456,000,000 ns after the start becomes 83,456 ms, shown as "01:23:456" in a
			// whole-hour time zone.
			String startTime = formatter.format(((jsCall.getStartTime() - sessionStartTime) / 1000000));
			String endTime = formatter.format(((jsCall.getEndTime() - sessionStartTime) / 1000000));
			String execTime = String.valueOf(jsCall.getExecTime());
			String[] line = new String[] { jsCall.getFunctionName(), startTime,
					endTime, execTime };
			TreeItem item = null;
			// Errors take priority over warnings: red for errors, then yellow for warnings, and
			// white otherwise.
			if (jsCall.hasErrors())
				item = SessionGui.addSequenceJsCallItem(
						SessionGui.COLOR_RED, line, jsCall, null);
			else if (jsCall.hasWarnings())
				item = SessionGui.addSequenceJsCallItem(
						SessionGui.COLOR_YELLOW, line, jsCall, null);
			else
				item = SessionGui.addSequenceJsCallItem(
						SessionGui.COLOR_WHITE, line, jsCall, null);

			// A depth of 1 adds only the direct callees; deeper calls are not expanded in this
			// table.
			addChildSequence(item, 1);

		}

		// adding functionalities
		for (String tag : currentSequence.getTags())
			SessionGui.addTagItem(tag);

		
		
		// add user events
		
		for (int i = 0; i < currentSequence.getUserEvents().size(); i++) {
			// User events are numbered from 1 in this table, while insertEventInTable numbers all
			// events from 0.
			UserEvent tmpEvt = currentSequence.getUserEvents().get(i);
			String[] line = new String[] {String.valueOf(i+1),tmpEvt.getActor(),tmpEvt.getName(), tmpEvt.getTag(),tmpEvt.getXpath(),tmpEvt.getText(),tmpEvt.getAction()};
			SessionGui.addUserEventItem(SessionGui.COLOR_GREEN, line);
		}

		// add children sequences
		for (String path : currentSequence.getChildrenPaths()) {
			// Each child path comes from IntersectList and names a place where the child sequence
			// was found inside this one.
			velleTo_2 child = currentSequence.getChild(path);
			String[] line = new String[] {path,child.getName(),child.getAllTags()};
			// The colour is looked up by the child's index in sequenceList, which is the same key
			// insertSequenceInTable used, so the child's row and the matching call rows share the
			// child's colour.
			Color color = (Color) colorMap.get(sequenceList.indexOf(child));

			SessionGui.addChildrenItem(color, line);
			
			SessionGui.ChangeColorSequenceJsCallItem(color, path);

		}

		// add similar tags
		for (String tag : currentSequence.getSimilarTags())
			SessionGui.addSimilarTagItem(tag);

		// show start and end images

		SessionGui.setStartSequenceImage(sessionPath
				+ currentSequence.getStartImage());
		// Both image paths are stored relative to sessionPath, so the session folder is added in
		// front of them here.
		SessionGui.setEndSequenceImage(sessionPath
				+ currentSequence.getEndImage());

	}
	
	/**
	 * Insert event in table.
	 * 
	 * @param numEvent
	 *            the num event
	 * @param event
	 *            the event
	 */
	@SuppressWarnings({ "null", "unused" })
	private void insertEventInTable(int numEvent, IEvent event) {
		// User events get their actor, name, tag and XPath in the row. Any other event is shown as
		// coming from "AE" with empty detail columns. The row colour is red for errors, then
		// yellow for warnings; a plain row is green for user events and light green for the
		// others.
		if (event instanceof UserEvent){
			// insert userEvent in table
			UserEvent tmpEvt = (UserEvent) event;
			// numEvent is the index of the event in getAllEvents, so rows start at 0.
			String[] line = new String[] { String.valueOf(numEvent),tmpEvt.getActor(),tmpEvt.getName(),tmpEvt.getTag(),tmpEvt.getXpath()};

			if (event.hasErrors())
				SessionGui.addEventItem(SessionGui.COLOR_RED, line,event);
			else if (event.hasWarnings())
				SessionGui.addEventItem(SessionGui.COLOR_YELLOW, line, event);
			else
				SessionGui.addEventItem(SessionGui.COLOR_GREEN, line, event);
		}
		else {
			// insert AE-initiated event in table
			String[] line = new String[] {String.valueOf(numEvent), "AE","","",""};
			// The same error and warning checks apply here, and only the colour of a plain row
			// differs from the user-event case.
			if (event.hasErrors())
				SessionGui.addEventItem(SessionGui.COLOR_RED, line,event);
			else if (event.hasWarnings())
				SessionGui.addEventItem(SessionGui.COLOR_YELLOW, line, event);
			else
				SessionGui.addEventItem(SessionGui.COLOR_LIGHTGREEN, line, event);
		}
	}

	/**
	 * Select event.
	 * 
	 * @param data
	 *            the data
	 */
	public void selectEvent(Object data) {
		// The argument must be an IEvent, normally the data stored with an event row.
		currentEvent = (IEvent) data;
		String format = "mm:ss:SSS";
		SimpleDateFormat formatter = new SimpleDateFormat(format);

			try {
				// Only the first JavaScript call of the event is listed, with its direct callees.
				// An event with no calls throws an index exception, which the catch prints.
				jsFunctionContext jsCall = currentEvent.getJsCalls()[0];
				String startTime = formatter.format((jsCall.getStartTime() - sessionStartTime)/1000000);
				String endTime = formatter.format((jsCall.getEndTime() - sessionStartTime) / 1000000);
				String execTime = String.valueOf(jsCall.getExecTime());
				String[] line = new String[] { jsCall.getFunctionName(),
						startTime, endTime, execTime };
				TreeItem item = SessionGui.addEventJsCallItem(
						SessionGui.COLOR_WHITE, line, jsCall, null);

				// called function calls
				addChildCall(item, 1);
			} catch (Exception e) {
				System.err.println("Error extracting event calls - "
						+ e.getMessage());
			}
			// The network calls are read in their own try block, so a failure in the JavaScript
			// part above does not stop this list from being filled.
			try {
				String status = null;
				String method = null;
				String elapsed = null;
				boolean isXHR = false;
				String conn = "HTTP";
				long start = 0;
				long end = 0;
				// The network columns switch to a seconds,milliseconds pattern.
				format = "ss,SSS";
				
				formatter = new SimpleDateFormat(format);
				for (INetworkCall netCall : currentEvent.getNetCalls()) {

					// The start time becomes a millisecond offset from the session start, as in
					// selectSequence.
					start = (netCall.getStartTime() - sessionStartTime) / 1000000;
					// getTotalTime is formatted as if it were milliseconds, so a total of 2,345 is
					// shown as "+02,345 ms".
					elapsed = "+" + formatter.format(netCall.getTotalTime())
							+ " ms";
					end = netCall.getEndTime();
					IRequest req = netCall.getRequest();
					IResponse res = netCall.getResponse();
					// Only HTTP requests have a method and an XHR flag. For other request types
					// the method column shows "***", and conn and isXHR keep the values from the
					// previous loop pass.
					if (req instanceof IHTTPRequest) {
						method = ((IHTTPRequest) req).getMethod();
						isXHR = ((IHTTPRequest) req).isXHR();
						if (isXHR)
							conn = "XHR";
						else
							conn = "HTTP";
					} else {
						method = "***";
					}

					if (res instanceof IHTTPResponse) {
						status = ((IHTTPResponse) res).getStatus();
					} else {
						status = "***";
					}

					String[] line = new String[] {
							netCall.getRequest().getURL(),
							conn,
							method,
							formatter.format(start) + " ms",
							status, elapsed };
					// XHR rows are shown in cyan and plain HTTP rows in white.
					if (isXHR) {
						SessionGui.addEventNetCallItem(gui.CYAN,line);
					} else
						SessionGui.addEventNetCallItem(gui.COLOR_WHITE, line);
				}

			} catch (Exception e) {
				System.err.println("Error extracting event calls - "
						+ e.getMessage());
			}
		

	}

	/**
	 * Adds the child call.
	 * 
	 * @param parent
	 *            the parent
	 * @param depth
	 *            the depth
	 */
	public void addChildCall(TreeItem parent, int depth) {
		// Adds the callees of the call stored in parent as child rows, descending depth levels. A
		// depth of 0 or less adds nothing, which ends the recursion.
		if (depth > 0) {
			String format = "mm:ss:SSS";
			SimpleDateFormat formatter = new SimpleDateFormat(format);

			// The tree item's data must be a jsFunctionContext; here it is the call passed in when
			// the item was created.
			jsFunctionContext jsCall = (jsFunctionContext) parent.getData();
			for (jsFunctionContext jsChildCall : jsCall.getFunctionCalls()) {
				String startTime = formatter.format(((jsChildCall.getStartTime() - sessionStartTime) / 1000000));
				String endTime = formatter.format(((jsChildCall.getEndTime() - sessionStartTime) / 1000000));
				String execTime = String.valueOf(jsChildCall.getExecTime());
				String[] line = new String[] { jsChildCall.getFunctionName(),
						startTime, endTime, execTime };
				TreeItem item = SessionGui.addEventJsCallItem(SessionGui.COLOR_WHITE, line, jsChildCall, parent);
				// Each child gets one level less, so the depth of 1 used by selectEvent stops
				// after the direct callees.
				addChildCall(item, depth - 1);
			}
		}
	}
	
	/**
	 * Select js call.
	 * 
	 * @param data
	 *            the data
	 */
	public void selectJsCall(Object data) {
		// The argument must be a jsFunctionContext. The method fills the source view, the error
		// list, a key/value detail table and the network call list for that call.
		jsFunctionContext fcall = (jsFunctionContext) data;
				
		// All the detail rows are in one try block, so an exception stops the remaining rows. The
		// network list below is outside this block and is still filled.
		try {
			SessionGui.setjsFunctionBody(fcall.getFunctionBody(), fcall.getExecutedLines(), fcall.getErrorLines());
			SessionGui.setExecutedPerc(fcall.getPercExecuted());

			// add errors
			if (fcall.hasErrors()) {
				for (jsError err : fcall.getErrors()) {
					String[] errorLine = new String[] {
							String.valueOf(err.getLine()), err.getType(),
							err.getMessage() };
					SessionGui.addErrorItem(errorLine);
				}
			}

			// These counters come from the call's script object, while the last two rows count
			// this call's own callees and requests.
			String[] detail = new String[] { "File name",
					String.valueOf(fcall.getScript().getFileName()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] { "Num. calls",
					String.valueOf(fcall.getScript().getCallCount()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] {
					"Max recurse depth",
					String.valueOf(fcall.getScript().getMaxRecurseDepth()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] {
					"Max execution time",
					String.valueOf(fcall.getScript().getMaxExecutionTime()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] {
					"Min execution time",
					String.valueOf(fcall.getScript().getMinExecutionTime()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] {
					"Total execution time",
					String.valueOf(fcall.getScript().getTotalExecutionTime()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] {
					"Total own execution time",
					String.valueOf(fcall.getScript()
							.getTotalOwnExecutionTime()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] { "Function calls",
					String.valueOf(fcall.getFunctionCalls().size()) };
			SessionGui.addEventJsCallDetailItem(detail);
			detail = new String[] { "Net calls",
					String.valueOf(fcall.getNetCalls().size()) };
			SessionGui.addEventJsCallDetailItem(detail);

		} catch (Exception e) {
			System.err.println("Error extracting jsFunction details - "
					+ e.getMessage());
		}

		// This mm:ss:SSS formatter is replaced before use; the network rows use ss,SSS like
		// selectEvent.
		String format = "mm:ss:SSS";
		SimpleDateFormat formatter = new SimpleDateFormat(format);

		// add net calls
		String status = null;
		String method = null;
		String elapsed = null;
		boolean isXHR = false;
		String conn = "HTTP";
		long start = 0;
		long end = 0;

		format = "ss,SSS";
		formatter = new SimpleDateFormat(format);
		// Builds each network row the same way selectEvent does, including the "***" placeholders
		// for requests or responses that are not HTTP.
		for (INetworkCall netCall : fcall.getNetCalls()) {

			start = (netCall.getStartTime() - sessionStartTime) / 1000000;
			elapsed = "+" + formatter.format(netCall.getTotalTime())
					+ " ms";
			end = netCall.getEndTime();
			IRequest req = netCall.getRequest();
			IResponse res = netCall.getResponse();
			if (req instanceof IHTTPRequest) {
				method = ((IHTTPRequest) req).getMethod();
				isXHR = ((IHTTPRequest) req).isXHR();
				if (isXHR)
					conn = "XHR";
				else
					conn = "HTTP";
			} else {
				method = "***";
			}

			if (res instanceof IHTTPResponse) {
				status = ((IHTTPResponse) res).getStatus();
			} else {
				status = "***";
			}

			String[] line = new String[] {
					netCall.getRequest().getURL(),
					conn,
					method,
					formatter.format(start) + " ms",
					status, elapsed };
			if (isXHR) {
				SessionGui.addEventNetCallItem(gui.CYAN, line);
			} else
				SessionGui.addEventNetCallItem(gui.COLOR_WHITE, line);
		}
	}
	
	
	private void insertSequenceInTable(velleTo_2  sequence){
		// Gives each new sequence a random RGB colour, each channel from 0 to 255, created on the
		// session shell's display. Two sequences can get the same colour by chance.
		Random numGen = new Random();
		Color color = new Color(SessionGui.shell.getDisplay(),
				numGen.nextInt(256), numGen.nextInt(256),numGen.nextInt(256));
		// The key is the index of the sequence just added, so this must run after
		// sequenceList.add. Otherwise the colour would be stored under the previous sequence's
		// index.
		colorMap.put(sequenceList.size()-1, color);
		
		String[] line = new String[] {
				String.valueOf(sequenceList.size() - 1),
				sequence.getName(),
				String.valueOf(sequence.getNumjsCalls()),
				String.valueOf(sequence.getNumTags()),
				sequence.getAllTags() };

		// The same colour and row are added both to the session window and to the main window's
		// sequence list.
		SessionGui.addSequenceItem(color,line,sequence);
		
		gui.addSequenceItem(color, line);
		
	}
	// return sequene color of sequenceID
	public Color getSequenceColor(int index){
		// Returns null for an index that has no colour yet.
		return (Color)colorMap.get(index);
	}

	// reporting singola sequenza
	private void ReportSequence(velleTo_2 sequence){		
		// Writes the XML diagrams for one sequence from the callList that createFullSequence has
		// just built. Each file is written only if it does not exist yet, so an existing report is
		// kept and repeated report requests do not rewrite it.
		String filename = "";
		
		// report diagram3Level
		filename = sessionPath  + sequence.getName() + "(3Level).xml";
		// Each file name is built from the sequence's unique name and a suffix for the diagram
		// kind.
		if(!fileExists(filename))
			ReportSequenceToXML3Level(sequence,filename);		
		
		// report diagramModule
		filename = sessionPath  + sequence.getName() + "(Module).xml";
		if(!fileExists(filename))
			ReportSequenceToXMLModule(sequence,filename);

		filename = sessionPath  + sequence.getName() + "(Full).xml";
		if(!fileExists(filename)) {
		}
		
	}
	private void IntersectList(List<velleTo_2> sequences){
		// Recomputes the containment relations of every sequence against every other one, so a
		// sequence added later can become a child of earlier ones. This costs n² contains calls
		// per added sequence.
		if(sequences.size()>0){
			
			for(int i = 0; i < sequences.size();i++){
				// Clearing first removes relations recorded on earlier passes before they are
				// rebuilt.
				sequences.get(i).clearAll();
				for(int j = 0; j < sequences.size();j++){
					// a sequence without calls would be found at every position of any other
					if(i != j && sequences.get(j).getNumjsCalls() > 0)	{
						 // Each entry returned by contains becomes a child path key under which
						 // sequence j is stored as a child of sequence i; one child can appear
						 // under several paths.
						 List<String> seqInc = sequences.get(i).contains(sequences.get(j));
						 for(int k = 0;k<seqInc.size();k++)
							 sequences.get(i).addChildren(String.valueOf(seqInc.get(k)), sequences.get(j));
					}
				}						
			}
		}
		
	}	
	// add jsCall to callList for reporting diagram purpos
	public void addObjectToSequence(Object thisObject, Object fromObject,Object toObject, int direction){
		// Turns one call, network request or user event into a diagram message and adds it to
		// callList. CALL messages use the start time and RETURN messages use the end time plus the
		// elapsed time. Any direction other than CALL is treated as a return, and objects of other
		// types are ignored.
		sequenceItem call = null;
		if(thisObject instanceof jsFunctionContext){
			jsFunctionContext fCall = (jsFunctionContext) thisObject;
			// The message text names the caller only when the caller is itself a JavaScript call;
			// for string end points such as "WINDOW" it is just "call <name>".
			if(direction == CALL){
				call = new sequenceItem(fCall.getStartTime(), thisObject, fromObject, toObject);
				if(fromObject instanceof jsFunctionContext){
					jsFunctionContext fromCall = (jsFunctionContext) fromObject;
					call.setText(fromCall.getFunctionName()+ " call " + fCall.getFunctionName());
				}
				else
					call.setText("call " + fCall.getFunctionName());

			}
			else {
				// A return uses the end time, so in a set ordered by time it follows the call's
				// nested messages.
				call = new sequenceItem(fCall.getEndTime(), thisObject, fromObject, toObject);
				call.setExecTime(fCall.getExecTime());
				call.setText("return from " + fCall.getFunctionName());

			}
			
			// callList is a TreeSet, so a message that compares equal to one already stored is not
			// added again.
			callList.add(call);
		}
		else if (thisObject instanceof INetworkCall) {
			INetworkCall netCall = (INetworkCall) thisObject;
			// The request is cast to IHTTPRequest without a check, so any other request type
			// throws ClassCastException here.
			boolean isXHR = ((IHTTPRequest) netCall.getRequest()).isXHR();
			String method = ((IHTTPRequest) netCall.getRequest()).getMethod();
			if(direction == CALL){
				call = new sequenceItem(netCall.getStartTimeLong(), thisObject, fromObject, toObject);
				String type;
				if(isXHR)
					type = "XHR";
				else type = "HTTP";
				call.setAsync(isXHR);
				if(fromObject instanceof jsFunctionContext){
					jsFunctionContext fromCall = (jsFunctionContext) fromObject;
					call.setText(fromCall.getFunctionName()+ " request " + "(" + type + " - " + method + ")");
				}
				else
					call.setText("request " + "(" + type + " - " + method + ")");
				
				// A request that never got a response is marked in its text, and on the return
				// pass no response message is added for it.
				if(!netCall.hasResponse())
					call.setText(call.getText() + " NO RESPONSE");
				callList.add(call);
			}
			else {
				// The response text carries the HTTP status, and its elapsed time is the whole
				// request's total time.
				if(netCall.hasResponse()){
					String status = ((IHTTPResponse) netCall.getResponse()).getStatus();
					call = new sequenceItem(netCall.getEndTimeLong(), thisObject, fromObject, toObject);
					call.setExecTime(netCall.getTotalTime());
					call.setText("response " + "(" + status + ")");
					call.setAsync(isXHR);
					callList.add(call);
				}
			}
			
		}
		else if (thisObject instanceof UserEvent) {
			UserEvent event = (UserEvent) thisObject;
			// For user events the message text is the event's tag rather than a function name.
			if(direction==CALL){
				call = new sequenceItem(event.getStartTime(), thisObject, fromObject, toObject);
				call.setText(event.getTag());
			}
			else {
				call = new sequenceItem(event.getEndTime(), thisObject, fromObject, toObject);
				call.setExecTime(event.getExecTime());
				call.setText("return from " + event.getTag());
			}
			callList.add(call);
		}
		
	}
	
	/**
	 * Writes a dot graph with an edge labelled "equal" between every pair of sequences whose
	 * equals returns true, then renders it to a JPEG with dot.
	 */
	private void ReportIntersectSequences(String dir){
		try {
			FileOutputStream file = new FileOutputStream(dir
					+ nomeFileSequenceImages + ".dot");

			PrintStream Output = new PrintStream(file);

			Output.println("digraph State_diagram_sessione {");

			Output.println("rankdir=UD;");

			Output.println("node [shape = circle];");

			String outString = "";
			for(int i = 0; i< sequenceList.size();i++){
				// Because j starts at i, each sequence is also compared with itself, and each
				// unordered pair is checked only once.
				for(int j = i; j < sequenceList.size();j++){
					if(sequenceList.get(i).equals(sequenceList.get(j))){
						String strToadd = "\""
							+ sequenceList.get(i).getName() + "\"" 
							+ "->"
							+ "\""
							+ sequenceList.get(j).getName() + "\"" + "[label=\"" + "equal"
							+ "\"]; \n";
						outString+=strToadd;
					}
				}
			}
			
			Output.println(outString);

			Output.println("}");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.err
					.println("Warning -- FileSystem Error Creating DOT File Stopped "
							+ e + " \n");

			// If the dot file cannot be written, the whole program exits with status 1.
			System.exit(1);
		}
		Runtime load = Runtime.getRuntime();

		try {
			// dot.exe is run from the directory held in garriLor_2.dotText, with a Windows path
			// separator, reading <dir>velleTo.dot and writing <dir>velleTo.jpg.
			Process p = load.exec(garriLor_2.dotText + "\\dot.exe -Tjpg " + dir
					+ nomeFileSequenceImages + ".dot -o " + dir
					+ nomeFileSequenceImages + ".jpg -Kdot");

			// waitFor blocks until dot finishes, so the image exists when the method returns
			// unless dot failed.
			p.waitFor();
		} catch (Exception e) {
			System.err.println("Error creating image from dot file");
		}
		
	}

	private void ReportSession(String dir){
		
		try {
			// Writes Summary.txt with the session name and, for each sequence, its index, name,
			// images and user events. It overwrites any earlier summary.
			FileOutputStream file = new FileOutputStream(dir + "Summary" + ".txt");
			PrintStream Output = new PrintStream(file);
			Output.println("SESSION " + sessionName);

			for(int i = 0; i < sequenceList.size(); i++){
				velleTo_2 sequence = sequenceList.get(i);
				Output.println("SEQUENCE " + i);
				Output.println("Name: " + sequence.getName());
				Output.println("Start image: " + sequence.getStartImage());
				Output.println("End image: " + sequence.getEndImage());
				Output.println("User events: " + sequence.getUserEvents().size());
				// Each user event gets one indented line with name, tag, type and XPath separated
				// by spaces.
				for(UserEvent event : sequence.getUserEvents()){
					Output.println(" " + event.getName() + " "
							+ event.getTag() + " " + event.getType() + " " + event.getXpath());
				}
				Output.println();
			}
			Output.close();
			file.close();
		} catch (IOException e) {
			System.err
			.println("Warning -- FileSystem Error Summary File Stopped "
					+ e + " \n");
		}
		
	}
	/**
	 * Writes a state graph in which each sequence is an edge from its first tag to its second tag,
	 * labelled with the sequence name, and renders it with dot. Every sequence needs at least one
	 * tag: an empty tag list throws an index exception, which the IOException handler does not
	 * catch.
	 */
	public void ReportSessionByTags(String dir){
		try {
						
			FileOutputStream file = new FileOutputStream(dir + nomeFileSequenceImages + "FSM" + ".dot");

			PrintStream Output = new PrintStream(file);

			Output.println("digraph State_diagram_sessione {");

			Output.println("rankdir=UD;");

			Output.println("node [shape = circle];");

			
			

			String outString = "";
			for(velleTo_2 sequence : sequenceList){
				String fromTag, toTag;
				// A sequence with one tag becomes a self-loop. With two or more tags only the
				// first two are used: tags [login, search] on sequence "s" give
				// "login"->"search"[label="s"];.
				if(sequence.getTags().size()==1){
					fromTag = sequence.getTags().get(0);
					toTag = sequence.getTags().get(0);
				}
				else{
					fromTag = sequence.getTags().get(0);
					toTag = sequence.getTags().get(1);
				}
				String out = "\""
					+ fromTag + "\"" 
					+ "->"
					+ "\""
					+ toTag + "\""
					+ "[label=\"" 
					+ sequence.getName()
					+ "\"];";
				// An edge line already present in the text is not written again. The check is a
				// substring test on the text built so far.
				if(!outString.contains(out))
					outString += out + "\n";
			}
			
			Output.println(outString);

			Output.println("}");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.err
					.println("Warning -- FileSystem Error Creating DOT File Stopped "
							+ e + " \n");
		}
		Runtime load = Runtime.getRuntime();

		try {
			// The same dot invocation as ReportIntersectSequences, with "FSM" added to the file
			// names.
			Process p = load.exec(garriLor_2.dotText + "\\dot.exe -Tjpg " + dir
					+ nomeFileSequenceImages + "FSM" + ".dot -o " + dir
					+ nomeFileSequenceImages + "FSM" + ".jpg -Kdot");

			p.waitFor();
		} catch (Exception e) {
			System.err.println("Error creating image from dot file");
		}
	}
	
	public void reportFullSequence(){
		// Reports only the sequence picked with selectSequence.
		createFullSequence(currentSequence);
	}
	public void reportSessionSummary(){
		// The summary is written first, then the diagrams of every sequence one by one.
		ReportSession(sessionPath);
		reportAllSequences();
	}
	private void reportAllSequences(){
		for(velleTo_2 sequence : sequenceList){
				createFullSequence(sequence);
		}
	}
	private void createFullSequence(velleTo_2 sequence){		
		// Each call starts with an empty message set, so messages from a previously reported
		// sequence do not mix into this one.
		callList = new TreeSet<sequenceItem>(); 
		for(IEvent event : sequence.getAllEvents()){
			if(event instanceof UserEvent){
				// For a user event with JavaScript calls, the first call is the user-to-window
				// exchange. Its direct callees become window-to-function exchanges, and everything
				// below them is added through createAESequence.
				if(event.getJsCalls().length > 0){
					jsFunctionContext userCall = event.getJsCalls()[0];
					addObjectToSequence(userCall, 
							"USER", 
							"WINDOW",
							CALL);
					addObjectToSequence(userCall, 
							"WINDOW", 
							"USER",
							RETURN);

					// Each direct callee gets a call message from "WINDOW" and a return message
					// back to it before its own subtree is added.
					for(jsFunctionContext fcall : event.getJsCalls()[0].getFunctionCalls()){
						addObjectToSequence(fcall, 
											"WINDOW", 
											fcall,
											CALL);						
						addObjectToSequence(fcall, 										
										    fcall, 
										    "WINDOW",
										    RETURN);
						createAESequence(fcall);
					}
				}
				else {
					// A user event with no JavaScript calls is added as a message in its own
					// right, with its tag as the text.
					addObjectToSequence(event, 
							"USER", 
							"WINDOW",
							CALL);
					addObjectToSequence(event, 
									"WINDOW", 
									"USER",
									RETURN);
				}
				// The event's own network requests are attributed to the window, not to any
				// function.
				for(INetworkCall netCall : event.getNetCalls()){
					addObjectToSequence(netCall, 
							"WINDOW", 
							"SERVER",
							CALL);
					addObjectToSequence(netCall, 
							"SERVER", 
							"WINDOW",
							RETURN);
				}
			}
			
			else {
				// For events that are not user events, the first call's recorded parent stands in
				// as the caller, and the rest of the tree is walked from there.
				if(event.getJsCalls().length > 0){
					jsFunctionContext fcall = event.getJsCalls()[0];
					addObjectToSequence(fcall, 
							fcall.getParent(), 
							fcall,
							CALL);
					addObjectToSequence(fcall, 
							fcall, 
							fcall.getParent(),
							RETURN);					
					createAESequence(fcall);
				}
				for(INetworkCall netCall : event.getNetCalls()){
					addObjectToSequence(netCall, 
										"WINDOW", 
										"SERVER",
										CALL);
					addObjectToSequence(netCall, 
										"SERVER", 
										"WINDOW",
										RETURN);
				}
			}
		
		}
		// The reports are written only after every event has been added, because the writers
		// iterate the whole callList.
		ReportSequence(sequence);
	}
	private void createAESequence(jsFunctionContext call){		
		// Walks a call tree depth first with no depth limit. It adds the call's own network
		// requests first, then each callee's call and return messages, then descends into that
		// callee.
		for(INetworkCall netCall : call.getNetCalls()){
			addObjectToSequence(netCall, 
								call, 
								"SERVER",
								CALL);
			addObjectToSequence(netCall, 
								"SERVER", 
								call,
								RETURN);
		}
		for(jsFunctionContext fcall : call.getFunctionCalls()){
			addObjectToSequence(fcall, 
								call, 
								fcall,
								CALL);
			addObjectToSequence(fcall, 
								fcall, 
								call,
								RETURN);
			createAESequence(fcall);
		}
	}
	
	
	
	
	/**
	 * Writes the coarse diagram, which has four fixed lifelines: user, window, Ajax engine and
	 * server, with containers 1 to 4. Every JavaScript call is drawn on the single AE lifeline.
	 */
	@SuppressWarnings("unused")
	private void ReportSequenceToXML3Level(velleTo_2 sequence, String filename){
		try {
			// Each actor block is the XML content placed inside fromObject or toObject; the
			// Container numbers order the lifelines.
			String user = "<nome>USER</nome>\n" +
							"<testo>User</testo>\n" +
							"<isActor>true</isActor>\n" +
							"<Container>1</Container>\n";
			String window = "<nome>WINDOW</nome>\n" +
			"<testo>Window</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>2</Container>\n";
			String ae = "<nome>AE</nome>\n" +
			"<testo>Ajax Engine</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>3</Container>\n";
			String server= "<nome>SERVER</nome>\n" +
			"<testo>SERVER</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>4</Container>\n";
			
			FileOutputStream file = new FileOutputStream(filename);
			PrintStream Output = new PrintStream(file);
			
			Output.print("<?xml version=\"1.0\"?>\n");
			Output.print("<Diagram xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

			Output.print(sequence.toXMLString());
			
			
			Output.print("<MessageList>\n");
			// Messages are written in the iteration order of the TreeSet, that is, the order
			// defined by sequenceItem's comparison.
			Iterator it = callList.iterator();
			while(it.hasNext()){
				// Each message has its own try block, so a bad item prints "ERROR" and the rest of
				// the list is still written.
				try{
					sequenceItem item = (sequenceItem)it.next();

					switch (item.getType()) {
					// call USER -> WINDOW
					case sequenceItem.USER_WINDOW:						
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(user);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return WINDOW -> USER
					case sequenceItem.WINDOW_USER:	
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(user);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> AE
					case sequenceItem.WINDOW_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(ae);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return AE -> WINDOW
					case sequenceItem.AE_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(ae);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> SERVER
					case sequenceItem.WINDOW_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> WINDOW	
					case sequenceItem.SERVER_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call AE -> SERVER
					case sequenceItem.AE_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(ae);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> AE
					case sequenceItem.SERVER_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(ae);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;						
					// Other types, including calls between two functions, are left out of this
					// diagram.
					default:					
						break;
					}
				}catch (Exception e) {
					System.out.println("ERROR");
				}
			}

			Output.print("</MessageList>\n");
			Output.print("</Diagram>");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.out
					.println("Warning -- FileSystem Error Creating Sequence File "
							+ e + " \n");
		}
	}
	
	/**
	 * Variant in which every JavaScript function gets its own lifeline named after the function.
	 * All of them are placed in the Ajax engine container, and the Async element is not written.
	 */
	private void ReportSequenceToXMLFull(velleTo_2 sequence, String filename){
		try {
			String user = "<nome>USER</nome>\n" +
							"<testo>User</testo>\n" +
							"<isActor>true</isActor>\n" +
							"<Container>1</Container>\n";
			String window = "<nome>WINDOW</nome>\n" +
			"<testo>Window</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>2</Container>\n";
			String ae = "<nome>AE</nome>\n" +
			"<testo>Ajax Engine</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>3</Container>\n";
			String server= "<nome>SERVER</nome>\n" +
			"<testo>SERVER</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>4</Container>\n";
			// The container line reused when a function takes the place of the fixed AE block.
			String aeContainer = "<Container>3</Container>\n";
			
			FileOutputStream file = new FileOutputStream(filename);
			PrintStream Output = new PrintStream(file);
			
			Output.print("<?xml version=\"1.0\"?>\n");
			Output.print("<Diagram xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

			Output.print(sequence.toXMLString());
			
			
			Output.print("<MessageList>\n");
			Iterator it = callList.iterator();
			while(it.hasNext()){
				try{
					sequenceItem item = (sequenceItem)it.next();

					switch (item.getType()) {
					// call USER -> WINDOW
					case sequenceItem.USER_WINDOW:						
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(user);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return WINDOW -> USER
					case sequenceItem.WINDOW_USER:	
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(user);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> AE
					case sequenceItem.WINDOW_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						// This cast needs the toObject to be a jsFunctionContext; otherwise the
						// per-item catch skips the message.
						jsFunctionContext toFunction = (jsFunctionContext) item.getToObject();
						jsFunctionContext thisFunction = (jsFunctionContext) item.getThisObject();
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print("<nome>"+ toFunction.getFunctionName()+"</nome>"+ "\n");
						Output.print("<testo>"+ toFunction.getFunctionName()+"</testo>"+ "\n");
						Output.print("<isActor>false</isActor>\n");
						Output.print(aeContainer);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return AE -> WINDOW
					case sequenceItem.AE_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						jsFunctionContext fromFunction = (jsFunctionContext) item.getFromObject();
						thisFunction = (jsFunctionContext) item.getThisObject();
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print("<nome>"+ fromFunction.getFunctionName()+"</nome>"+ "\n");
						Output.print("<testo>"+ fromFunction.getFunctionName()+"</testo>"+ "\n");
						Output.print("<isActor>false</isActor>\n");
						Output.print(aeContainer);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> SERVER
					case sequenceItem.WINDOW_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> WINDOW	
					case sequenceItem.SERVER_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call AE -> SERVER
					case sequenceItem.AE_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						// A request made from a function is drawn from that function's lifeline,
						// and requests from other sources are drawn from the generic AE block.
						if(item.getFromObject() instanceof jsFunctionContext){
							fromFunction = (jsFunctionContext) item.getFromObject();
							Output.print("<nome>"+ fromFunction.getFunctionName()+"</nome>"+ "\n");
							Output.print("<testo>"+ fromFunction.getFunctionName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);
						}
						else
							Output.print(ae);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> AE
					case sequenceItem.SERVER_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						if(item.getToObject() instanceof jsFunctionContext){
							toFunction = (jsFunctionContext) item.getToObject();
							Output.print("<nome>"+ toFunction.getFunctionName()+"</nome>"+ "\n");
							Output.print("<testo>"+ toFunction.getFunctionName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);
						}
						else Output.print(ae);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call AE -> AE
					case sequenceItem.AE_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						thisFunction = (jsFunctionContext) item.getThisObject();
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<fromObject>\n");
						// Between functions, a side that is not a jsFunctionContext is named by
						// the string form of the called function's parent.
						if(item.getFromObject() instanceof jsFunctionContext){
							fromFunction = (jsFunctionContext) item.getFromObject();
							Output.print("<nome>"+ fromFunction.getFunctionName()+"</nome>"+ "\n");
							Output.print("<testo>"+ fromFunction.getFunctionName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);
						}
						else {
							Output.print("<nome>"+ thisFunction.getParent()+"</nome>"+ "\n");
							Output.print("<testo>"+ thisFunction.getParent()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);	
						}
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						if(item.getToObject() instanceof jsFunctionContext){
							toFunction = (jsFunctionContext) item.getToObject();
							Output.print("<nome>"+ toFunction.getFunctionName()+"</nome>"+ "\n");
							Output.print("<testo>"+ toFunction.getFunctionName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);
						}
						else {
							Output.print("<nome>"+ thisFunction.getParent()+"</nome>"+ "\n");
							Output.print("<testo>"+ thisFunction.getParent()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);	
						}
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;		
					default:					
						break;
					}
				}catch (Exception e) {
					System.out.println("ERROR");
				}
			}
			Output.print("</MessageList>\n");
			Output.print("</Diagram>");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.out
					.println("Warning -- FileSystem Error Creating Sequence File "
							+ e + " \n");
		}
	}
	/**
	 * Variant that groups functions by module name, so each module is one lifeline in the Ajax
	 * engine container. The actor blocks here end with an extra blank line.
	 */
	private void ReportSequenceToXMLModule(velleTo_2 sequence, String filename){
		try {
			String user = "<nome>USER</nome>\n" +
							"<testo>User</testo>\n" +
							"<isActor>true</isActor>\n" +
							"<Container>1</Container>\n\n";
			String window = "<nome>WINDOW</nome>\n" +
			"<testo>Window</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>2</Container>\n\n";
			String ae = "<nome>AE</nome>\n" +
			"<testo>Ajax Engine</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>3</Container>\n\n";
			String server= "<nome>SERVER</nome>\n" +
			"<testo>SERVER</testo>\n" +
			"<isActor>false</isActor>\n" +
			"<Container>4</Container>\n\n";
			String aeContainer = "<Container>3</Container>\n";
			
			FileOutputStream file = new FileOutputStream(filename);
			PrintStream Output = new PrintStream(file);
			
			Output.print("<?xml version=\"1.0\"?>\n");
			Output.print("<Diagram xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

			Output.print(sequence.toXMLString());
			
			
			Output.print("<MessageList>\n");
			Iterator it = callList.iterator();
			while(it.hasNext()){
				try{
					sequenceItem item = (sequenceItem)it.next();

					switch (item.getType()) {
					// call USER -> WINDOW
					case sequenceItem.USER_WINDOW:						
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(user);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return WINDOW -> USER
					case sequenceItem.WINDOW_USER:	
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(user);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> AE
					case sequenceItem.WINDOW_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						jsFunctionContext toFunction = (jsFunctionContext) item.getToObject();
						jsFunctionContext thisFunction = (jsFunctionContext) item.getThisObject();
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print("<nome>"+ toFunction.getModuleName()+"</nome>"+ "\n");
						Output.print("<testo>"+ toFunction.getModuleName()+"</testo>"+ "\n");
						Output.print("<isActor>false</isActor>\n");
						Output.print(aeContainer);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return AE -> WINDOW
					case sequenceItem.AE_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						jsFunctionContext fromFunction = (jsFunctionContext) item.getFromObject();
						thisFunction = (jsFunctionContext) item.getThisObject();
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print("<nome>"+ fromFunction.getModuleName()+"</nome>"+ "\n");
						Output.print("<testo>"+ fromFunction.getModuleName()+"</testo>"+ "\n");
						Output.print("<isActor>false</isActor>\n");
						Output.print(aeContainer);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call WINDOW -> SERVER
					case sequenceItem.WINDOW_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(window);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> WINDOW	
					case sequenceItem.SERVER_WINDOW:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(window);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call AE -> SERVER
					case sequenceItem.AE_SERVER:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						if(item.getFromObject() instanceof jsFunctionContext){
							fromFunction = (jsFunctionContext) item.getFromObject();
							Output.print("<nome>"+ fromFunction.getModuleName()+"</nome>"+ "\n");
							Output.print("<testo>"+ fromFunction.getModuleName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");							
							Output.print(aeContainer);
						}
						else
							Output.print(ae);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						Output.print(server);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// return SERVER -> AE
					case sequenceItem.SERVER_AE:
						Output.print("<Message>\n");
						Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
						Output.print("<testo>"+item.getText()+"</testo>" + "\n");
						Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
						Output.print("<fromObject>\n");
						Output.print(server);
						Output.print("</fromObject>\n");
						
						Output.print("<toObject>\n");
						if(item.getToObject() instanceof jsFunctionContext){
							toFunction = (jsFunctionContext) item.getToObject();
							Output.print("<nome>"+ toFunction.getModuleName()+"</nome>"+ "\n");
							Output.print("<testo>"+ toFunction.getModuleName()+"</testo>"+ "\n");
							Output.print("<isActor>false</isActor>\n");						
							Output.print(aeContainer);
						}
						else Output.print(ae);
						Output.print("</toObject>\n");
						Output.print("</Message>\n");
						break;
					// call AE -> AE
					case sequenceItem.AE_AE:
						// A function-to-function call is written only when both ends are
						// jsFunctionContext objects.
						if(item.getFromObject() instanceof jsFunctionContext && item.getToObject() instanceof jsFunctionContext){
							fromFunction = (jsFunctionContext) item.getFromObject();
							toFunction = (jsFunctionContext)item.getToObject();
							// Calls between functions of the same file are dropped, so only calls
							// that cross files appear between module lifelines.
							if(!fromFunction.getFileName().equals(toFunction.getFileName())){
								Output.print("<Message>\n");
								Output.print("<StartTime>"+item.getTimestamp()+"</StartTime>" + "\n");
								Output.print("<testo>"+item.getText()+"</testo>" + "\n");
								Output.print("<Async>"+item.isAsync()+"</Async>" + "\n");
								Output.print("<fromObject>\n");
								Output.print("<nome>"+ fromFunction.getModuleName()+"</nome>"+ "\n");
								Output.print("<testo>"+ fromFunction.getModuleName()+"</testo>"+ "\n");
								Output.print("<isActor>false</isActor>\n");							
								Output.print(aeContainer);
								Output.print("</fromObject>\n");
								
								Output.print("<toObject>\n");										
								Output.print("<nome>"+ toFunction.getModuleName()+"</nome>"+ "\n");
								Output.print("<testo>"+ toFunction.getModuleName()+"</testo>"+ "\n");
								Output.print("<isActor>false</isActor>\n");							
								Output.print(aeContainer);									
								Output.print("</toObject>\n");
								Output.print("</Message>\n");
							}
						}
						break;		
					default:					
						break;
					}
				}catch (Exception e) {
					System.out.println("ERROR");
				}
			}
			Output.print("</MessageList>\n");
			Output.print("</Diagram>");
			Output.close();
			file.close();
		} catch (IOException e) {
			System.out
					.println("Warning -- FileSystem Error Creating Sequence File "
							+ e + " \n");
		}
	}

	
	/**
	 * Captures the screen area covered by the browser widget with an AWT Robot and saves it as
	 * Sequence_<part>.jpg in the session folder. Any failure is printed and no image is written.
	 */
	public void saveToImage(String fileNamePart) {
		   try {
		    Robot robot = new Robot();
		    // toDisplay(0, 0) turns the widget's own origin into screen coordinates, and the
		    // widget's size gives the width and height. Whatever is drawn on top of the browser at
		    // that moment is captured too.
		    Rectangle captureSize = new Rectangle(gui.browser.toDisplay(0, 0).x,gui.browser.toDisplay(0, 0).y,gui.browser.getSize().x,gui.browser.getSize().y);
		    
		    BufferedImage bufferedImage = robot.createScreenCapture(captureSize);

		    // Save as JPEG
		    FileOutputStream fos = new FileOutputStream(sessionPath + nomeFile + fileNamePart+ ".jpg");
		    // The image is written as JPEG through ImageIO, which picks the writer by format name.
		    ImageIO.write(bufferedImage, "JPEG", fos);
		    fos.close();
		   } 
		   catch (FileNotFoundException e) {
			   System.err.println(e.getMessage());
		   } 
		   catch (IOException e) {
			   System.err.println(e.getMessage());
		   } 
		   catch (AWTException e) {
			   System.err.println(e.getMessage());
		   } 
		 
		}

	
	/**
	 * Opens the selected sequence's start image with explorer.exe, so it only works on Windows. It
	 * does nothing when no sequence has been selected.
	 */
	public void showStartSequenceImage() {
		if (currentSequence != null) {
			Runtime run = Runtime.getRuntime();
			try {
				run.exec("explorer.exe " + sessionPath
						+ currentSequence.getStartImage());
			} catch (IOException ex) {
				System.err.println("Error opening start sequence image");
			}
		}
	}
	public void showEndSequenceImage() {
		if (currentSequence != null) {
			Runtime run = Runtime.getRuntime();
			try {
				run.exec("explorer.exe " + sessionPath
						+ currentSequence.getEndImage());
			} catch (IOException ex) {
				System.err.println("Error opening end sequence image");
			}
		}
	}
	
	/**
	 * The sequences image opens only after at least one sequence has been added.
	 */
	public void showSequencesImage(){
		if(sequenceList.size()>0){
			Runtime run = Runtime.getRuntime();
			try {
				run.exec("explorer.exe " + sessionPath
						+ jsEventManager.getNomefile() + ".jpg");
			}
			catch (IOException ex) {
				System.err.println("Error opening start sequence image");
			}
		}
	}
	/**
	 * Same recursion as addChildCall, but for the sequence call tree. Rows are coloured by errors
	 * and warnings, and each child level gets one less depth.
	 */
	public void addChildSequence(TreeItem parent, int depth) {
		if (depth > 0) {
			String format = "mm:ss:SSS";
			SimpleDateFormat formatter = new SimpleDateFormat(format);

			jsFunctionContext jsCall = (jsFunctionContext) parent.getData();
			for (jsFunctionContext jsChildCall : jsCall.getFunctionCalls()) {
				String startTime = formatter.format(((jsChildCall.getStartTime() - sessionStartTime) / 1000000));
				String endTime = formatter.format(((jsChildCall.getEndTime() - sessionStartTime) / 1000000));
				String execTime = String.valueOf(jsChildCall.getExecTime());
				String[] line = new String[] { jsChildCall.getFunctionName(),
						startTime, endTime, execTime };
				TreeItem item = null;
				if (jsChildCall.hasErrors())
					item = SessionGui.addSequenceJsCallItem(
							SessionGui.COLOR_RED, line, jsChildCall, parent);
				else if (jsChildCall.hasWarnings())
					item = SessionGui.addSequenceJsCallItem(
							SessionGui.COLOR_YELLOW, line, jsChildCall, parent);
				else
					item = SessionGui.addSequenceJsCallItem(
							SessionGui.COLOR_WHITE, line, jsChildCall, parent);

				addChildSequence(item, depth - 1);

			}
		}
	}
	
	/**
	 * Asks the event manager to write the event flow graph and then its node list under
	 * sessionPath. addNewVelleTo calls this after every new sequence.
	 */
	public void createEventFlowGraph(){
		jsEventManager.reportEFG(sessionPath);
		jsEventManager.reportEFGNodes(sessionPath);
	}
	
	
}
