/*
 * Keeps the in-memory list of recorded and loaded sessions, fills the main gui's session, sequence
 * and event tables through static gui calls, and builds three run selections that startDriver
 * hands to DriverController. Callers must call selectSession before selectSequence or the sequence
 * run methods, and selectSequence before the single-event run methods, because those look up data
 * through the stored indices. Every change to a run selection refreshes the three event counters
 * shown in the gui. Sessions go to and from ".dat" files by Java serialization.
 */
package UserSession;

import Driver.DriverController;

import EventMonitor.Model.ISemaphoreListener;
import EventMonitor.Model.Impl.UserEvent;

import garriLor.Start;
import garriLor.gui;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SessionManager implements ISemaphoreListener{
	
	//*********************************Variáveis************************************
	private List<UserSession_2> sessions = new ArrayList<UserSession_2>();
	/**
	 * Whole sessions chosen for run mode 0; selectedSessionEvents holds their events and is used
	 * only for counts and the progress bar size.
	 */
	private List<UserSession_2> selectedSessionToRun;
	private UserSession_2 currentSession;
	/**
	 * Indices into sessions and into the selected session's sequence list; both stay 0 until
	 * selectSession or selectSequence sets them.
	 */
	private int selectedSession;
	private int selectedSequence;
	private List<UIEvent> selectedSessionEvents;
	private List<UIEvent> selectedSquenceEvents;
	private List<UIEvent> selectedEvents = new ArrayList<UIEvent>();
	
	//********************************Construtor************************************
	public SessionManager(){
		selectedSessionToRun = new ArrayList<UserSession_2>();
		selectedSessionEvents = new ArrayList<UIEvent>();
		selectedSquenceEvents = new ArrayList<UIEvent>();
	}
	
	
	//*********************************Comandos*************************************
	public void startNewSession(String name, String author) {
		// Replaces currentSession; the previous one is kept only if endSession already added it to
		// sessions.
		currentSession = new UserSession_2(name,author);
	}
	
	public void endSession(){
		// The index later passed to selectSession and the run methods refers to this list's order.
		this.sessions.add(currentSession);
		insertSessionInTable(currentSession);
	}
	
	public void addEventTojsSession(String sequence, UserEvent evt){
		currentSession.addUserEvent(sequence, evt);
	}
	
	public void saveToFile(String path){
		// The path is joined to the file name with no separator, so "C:\rec\" gives
		// "C:\rec\UserSession.dat" and the caller must end it with one.
		try (FileOutputStream outFile = new FileOutputStream(path+"UserSession.dat");
				ObjectOutputStream objOut = new ObjectOutputStream(outFile)) {
			objOut.writeObject(currentSession);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
	
	public void loadSessionFromFile(String filename) {
		try (FileInputStream inFile = new FileInputStream(filename);
				ObjectInputStream objIn = new ObjectInputStream(inFile)) {
			// A loaded session is appended after existing ones and shown; on any read error
			// nothing is added.
			UserSession_2 objectSerialized = (UserSession_2) objIn.readObject();
			sessions.add(objectSerialized);
			insertSessionInTable(objectSerialized);
		} catch (IOException ex) {
			System.err.println(ex);
		} catch (ClassNotFoundException ex) {
			System.err.println(ex);
		}
	}
	
	private void insertSessionInTable(UserSession_2 session){
		String[] line = new String[3];
		line[0] = session.getName();
		line[1] = session.getAuthor();
		line[2] = String.valueOf(session.getAllEventsList().size());
		gui.addSessionItem(gui.COLOR_WHITE, line);		
	}
	
	public void selectSession(int index){
		selectedSession = index;
		int numSeq = 1;
		// Lists each sequence name of the chosen session, numbered from 1.
		for(String seqName : sessions.get(index).getAllSequences() ){
			insertSequenceInTable(numSeq, seqName);
			numSeq++;
		}
	}
	
	private void insertSequenceInTable(int numSeq,String sequence){		
		String[] line = new String[3];
		line[0] = String.valueOf(numSeq);
		line[1] = sequence;	
		// The third column is the number of events in that sequence of the selected session.
		line[2] = String.valueOf(sessions.get(selectedSession).getEventsList(sequence).size());	
		gui.addSessionSequenceItem(gui.COLOR_WHITE, line);
	}
	
	public void selectSequence(int index){
		selectedSequence = index;
		// Resolves the sequence name by position within the session chosen by the last
		// selectSession call.
		String sequence = sessions.get(selectedSession).getAllSequences().get(selectedSequence);
		int numEvt = 1;
		for(UIEvent event : sessions.get(selectedSession).getEventsList(sequence) ){
			insertEventInTable(numEvt, event);
			numEvt++;
		}
	}
	
	private void insertEventInTable(int numEvt, UIEvent event){
		// Six columns: number, name, tag, type, xpath and text; the event's action is not shown.
		String[] line = new String[6];
		line[0] = String.valueOf(numEvt);
		line[1] = event.getName();	
		line[2] = event.getTag();
		line[3] = event.getType();
		line[4] = event.getXpath();
		line[5] = event.getText();
		gui.addSessionEventItem(gui.COLOR_GREEN, line);
	}
	
	public void addSessionToRun(int index){
		// The session is listed once only. Its events are added as a whole list unless every one
		// of them is already present.
		if(!selectedSessionToRun.contains(sessions.get(index)))
			selectedSessionToRun.add(sessions.get(index));
		List<UIEvent> newList = sessions.get(index).getAllEventsList();
		if(!selectedSessionEvents.containsAll(newList))
			selectedSessionEvents.addAll(newList);
		updateSelectedEvents();
	}
	
	public void removeSessionToRun(int index){
		selectedSessionToRun.remove(sessions.get(index));
		// removeAll drops every occurrence of the session's events from the list.
		selectedSessionEvents.removeAll(sessions.get(index).getAllEventsList());
		updateSelectedEvents();
	}
	
	public void addSequenceToRun(int index){
		String sequence = sessions.get(selectedSession).getAllSequences().get(index);
		List<UIEvent> newList = sessions.get(selectedSession).getEventsList(sequence);
		// Adds the sequence's whole event list unless every event is already in the selection.
		if(!selectedSquenceEvents.containsAll(newList))
			selectedSquenceEvents.addAll(newList);
		updateSelectedEvents();
	}
	
	public void removeSequenceToRun(int index){
		String sequence = sessions.get(selectedSession).getAllSequences().get(index);
		selectedSquenceEvents.removeAll(sessions.get(selectedSession).getEventsList(sequence));
		updateSelectedEvents();
	}
	
	public void addEventToRun(int index){
		String sequence = sessions.get(selectedSession).getAllSequences().get(selectedSequence);
		// Resolves the event through the sequence last chosen by selectSequence.
		UIEvent event = sessions.get(selectedSession).getEventsList(sequence).get(index);
		if(!selectedEvents.contains(event))
			selectedEvents.add(event);
		updateSelectedEvents();
	}
	
	public void removeEventToRun(int index){
		String sequence = sessions.get(selectedSession).getAllSequences().get(selectedSequence);
		selectedEvents.remove(sessions.get(selectedSession).getEventsList(sequence).get(index));
		updateSelectedEvents();
	}
	
	public void clearSelectedEvents(){
		selectedEvents.clear();
		updateSelectedEvents();
	}
	
	public void clearSelectedSequence(){
		selectedSquenceEvents.clear();		
		updateSelectedEvents();
	}
	
	/**
	 * runList 0 runs the whole selected sessions, 1 the events of the chosen sequences, and 2 the
	 * single chosen events. The progress bar's maximum is the size of that list, and any other
	 * value does nothing.
	 */
	public void startDriver(int runList){
		switch(runList){
		case 0:
			DriverController.setSessionsToRun(selectedSessionToRun);
			gui.setProgressBarParams(0,selectedSessionEvents.size());
			DriverController.StartSessions();
			break;
		case 1:
			DriverController.setEventsToRun(selectedSquenceEvents);		
			gui.setProgressBarParams(0,selectedSquenceEvents.size());
			DriverController.StartEvents();
			break;
		case 2:
			DriverController.setEventsToRun(selectedEvents);
			gui.setProgressBarParams(0,selectedEvents.size());
			DriverController.StartEvents();
			break;
		}		
	}
	
	/**
	 * Pushes the three selection sizes to the gui as strings.
	 */
	private void updateSelectedEvents(){
		gui.setNumSelEvents(String.valueOf(selectedEvents.size()));
		gui.setNumSelSquencesEvents(String.valueOf(selectedSquenceEvents.size()));
		gui.setNumSelSessionsEvents(String.valueOf(selectedSessionEvents.size()));
	}
	
	public void StopDriver(){
		Start.StopEvents();
	}

	@Override
	public void onStateChange(boolean busy) {
	}
	
	public void loadSessionListFromFile(String file){
		try {
			// The directory is everything before the last backslash. Each line of the list file
			// names a session without its extension, so for "C:\runs\list.txt" a line "login"
			// loads "C:\runs\login.dat". A new DataInputStream wraps the same file stream for each
			// line, and the loop ends when readLine returns null at end of file.
			String path = file.substring(0, file.lastIndexOf("\\"));
			FileInputStream inFile = new FileInputStream(file);
			String line = new DataInputStream(inFile).readLine();
			String fileName = null;
			while(line != null){
				fileName = path+"\\"+line+".dat";
				loadSessionFromFile(fileName);
				line = new DataInputStream(inFile).readLine();
			}	
			inFile.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

}
