/*
 * Records a browser user's actions into named sequences and saves them as a serialized session.
 * The event monitor calls notifyEventStarted and then notifyEventTerminated for each action. The
 * start snapshots the form fields of the page and its frames as preconditions and adds a yellow
 * table row; the termination turns that row green and appends the event to events. addNewSequence
 * assigns every finished event not yet grouped to a sequence name and moves lastIndex past them,
 * either on demand or, in automatic mode, at each new event. startSession must run before
 * endSession, which groups the remaining events, copies all events into a UserSession_2 by
 * sequence and writes it to disk.
 */
package UserSession;

import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.MozBrowser;

import garriLor.Start;
import garriLor.recSessionGui;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMElement;
import org.mozilla.interfaces.nsIDOMHTMLInputElement;
import org.mozilla.interfaces.nsIDOMHTMLSelectElement;
import org.mozilla.interfaces.nsIDOMHTMLTextAreaElement;
import org.mozilla.interfaces.nsIDOMNSHTMLFrameElement;
import org.mozilla.interfaces.nsIDOMNode;
import org.mozilla.interfaces.nsIDOMNodeList;
import org.mozilla.interfaces.nsIDOMXPathEvaluator;
import org.mozilla.interfaces.nsIDOMXPathNSResolver;
import org.mozilla.interfaces.nsIDOMXPathResult;
import org.mozilla.interfaces.nsISupports;

public class UserSessionController implements IUserEventListener{
	private MozBrowser MozillaBrowser ;
	/**
	 * Events started since the last sequence was closed; addNewSequence and startSession reset it
	 * to 0, and it is added to lastIndex to number table rows.
	 */
	private int numEvent;
	/**
	 * Sequences closed in this session, used as the row number of each new sequence row.
	 */
	private int numSequence;
	/**
	 * Finished events in termination order; an index here is the key of sequenceMap and the
	 * argument of selectEvent.
	 */
	private List<UserEvent> events; 
	private UserSession_2 currentSession;
	/**
	 * Number of events in events already assigned to a sequence; events from this index onward are
	 * still ungrouped.
	 */
	private int lastIndex;
	/**
	 * Maps an event index to the sequence name it was closed under.
	 */
	private Map<Integer, String> sequenceMap;
	/**
	 * Counts how often each given sequence name was reused, so that duplicates get a suffix.
	 */
	private Map<String, Integer> sequenceNames; 
	private boolean autoAdd = false;
	

	/**
	 * Directory prefix for saved session files, ending in a separator.
	 */
	private String savePath; 
	
	public UserSessionController (MozBrowser browser){
		numEvent=0;
		numSequence = 0;
		lastIndex = 0;
		events = new ArrayList<UserEvent>();
		sequenceMap = new HashMap<Integer, String>(); 
		sequenceNames = new HashMap<String, Integer>(); 
		MozillaBrowser = browser; 
		MozillaBrowser.getMozDebugger().onOffJSDebugger();
		// The directory is read from the start window once; setSavePath can replace it later. A
		// backslash is appended so that the file name built in saveToFile lands inside that
		// directory.
		this.savePath = Start.saveDirectoryPathText.getText() + "\\"; 
	}
	@Override
	public void notifyEventStarted(UserEvent event) 
	{
		// In auto mode, each new event first closes the pending events under the name now shown,
		// then suggests a name for the next sequence built from this event. This event is not in
		// events until it terminates, so it is not part of the sequence being closed; closing
		// comes before it is counted, so its row number and the row it updates on termination
		// follow the new sequence.
		if (autoAdd){
			addNewSequence(recSessionGui.getSequenceName());
			recSessionGui.setSequenceName(event.getName() +"-"+ event.getText());
		}
		// Incremented before the row is added. With lastIndex 3, the first new event gets label 4
		// and sits at zero-based table row 3, the same row that updateEventInTable recolors.
		numEvent++;
		// The snapshot is taken when the event starts, not when it ends.
		event.setPreconditions(getUIPreconditionsByTags());
		recSessionGui.setnumEvents(String.valueOf(numEvent));
		insertEventInTable(event);
	}
	@Override
	public void notifyEventTerminated(UserEvent event) {
		// Uses the same lastIndex+numEvent formula as insertEventInTable, minus one for the
		// table's zero-based row index.
		updateEventInTable(event);
		// Only terminated events enter events, so only they can be grouped into sequences and
		// saved.
		events.add(event);
	}
	public void setSavePath (String savePath){
		this.savePath = savePath;
	} 
	/**
	 * Collects field state from the top document and from each iframe and frame one level down.
	 * The order is the top document's INPUT, SELECT and TEXTAREA matches, then each iframe, then
	 * each frame. Frames nested inside those frame documents are not searched.
	 */
	private List<UIPrecondition> getUIPreconditionsByTags (){
		String objTags[] = {"INPUT","SELECT","TEXTAREA"}; 
		nsIDOMDocument document = MozillaBrowser.getDocument();
		List<UIPrecondition> preconditions = new ArrayList<UIPrecondition>(); 

		for (int i =0;i<objTags.length;i++)
			preconditions.addAll(queryUIPreconditions("//"+objTags[i], document));
		
		nsIDOMNodeList iframe = document.getElementsByTagName("iframe");
		for (int j = 0; j < iframe.getLength(); j++)
		{
			// The frame interface gives the content window, whose document is queried with the
			// same tags.
			nsIDOMNSHTMLFrameElement dfe = (nsIDOMNSHTMLFrameElement) iframe.item(j).queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");
			nsIDOMDocument idocument = dfe.getContentWindow().getDocument();
			for (int z =0;z<objTags.length;z++)
				preconditions.addAll(queryUIPreconditions("//"+objTags[z], idocument));
		}
		nsIDOMNodeList frame = document.getElementsByTagName("frame");
		
		for (int j = 0; j < frame.getLength(); j++)
		{
			nsIDOMNSHTMLFrameElement ffe = (nsIDOMNSHTMLFrameElement) frame.item(j).queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");
			nsIDOMDocument fdocument = ffe.getContentWindow().getDocument();
			for (int z =0;z<objTags.length;z++)
				preconditions.addAll(queryUIPreconditions("//"+objTags[z], fdocument));
		}
		return preconditions; 
	}
	/**
	 * Builds an absolute, lower-cased path from node up to the document node, with a 1-based
	 * position among same-named siblings at each level. For example, the third DIV under BODY
	 * under HTML gives "/html[1]/body[1]/div[3]".
	 */
	private String xpath(nsIDOMNode node) {
      
        String AbsPath = "";
        int index;
        
        while (node.getNodeName().equals("#document") != true) {
              index = 1; // Start index count with 1
              String nodename = node.getNodeName();
              // Walking back through previous siblings leaves node on the first child, which has
              // the same parent, so climbing from there stays correct. Only equal names are
              // counted, so text nodes between elements do not shift the index.
              while (node.getPreviousSibling() != null) {
                    if (node.getPreviousSibling().getNodeName().equals(nodename))
                          index++;
                    node = node.getPreviousSibling();
              }
              
              AbsPath = "/" + nodename + '[' + index + ']' + AbsPath;
              node = node.getParentNode();
        }
        
        return ( AbsPath.toLowerCase() );
  }
	/**
	 * Returns one precondition per matched element of a handled kind, in document order.
	 */
	private List<UIPrecondition> queryUIPreconditions(String query, nsIDOMDocument document) {
		List<UIPrecondition> preconditions = new ArrayList<UIPrecondition>();   
		   
		nsIDOMXPathEvaluator  xEval = (nsIDOMXPathEvaluator )document.queryInterface("{75506f8a-b504-11d5-a7f2-ca108ab8b6fc}") ;
	   	nsIDOMXPathNSResolver resolver = xEval .createNSResolver(document);

		       
		    	// The query is evaluated twice into two iterators that are stepped in lockstep:
		    	// xResult only drives the loop, and nodeResult supplies the node that is read.
		    	nsISupports sResult = xEval .evaluate(query, document, resolver, nsIDOMXPathResult.ORDERED_NODE_ITERATOR_TYPE , null);
		    	nsISupports nResult = xEval .evaluate(query, document, resolver, nsIDOMXPathResult.ORDERED_NODE_ITERATOR_TYPE , null);
		    	
		        nsIDOMXPathResult xResult = (nsIDOMXPathResult) sResult.queryInterface("{75506f84-b504-11d5-a7f2-ca108ab8b6fc}");
		        nsIDOMXPathResult nodeResult = (nsIDOMXPathResult) nResult.queryInterface("{75506f84-b504-11d5-a7f2-ca108ab8b6fc}");
		         
		        nsIDOMNode x = xResult.iterateNext();
		        while (x != null)
		            {
		        		nsIDOMNode node = nodeResult.iterateNext();

		        		nsIDOMElement element = (nsIDOMElement) node.queryInterface("{a6cf9078-15b3-11d2-932e-00805f8add32}"); 
		        		String value = null;
		        		try{  
		        			if(element.getTagName().equals("INPUT")){
		        				// Checkboxes and radios record their checked state as "true" or
		        				// "false" instead of a typed value.
		        				if(element.getAttribute("type").contentEquals("radio") || element.getAttribute("type").contentEquals("checkbox")){
		        					nsIDOMHTMLInputElement input = (nsIDOMHTMLInputElement) element.queryInterface("{a6cf9093-15b3-11d2-932e-00805f8add32}");
		        					value = String.valueOf(input.getChecked());
		        					UIPrecondition precondition = new UIPrecondition(xpath(node), element.getTagName(), element.getAttribute("type"), value); 
		        					preconditions.add(precondition);
		        				}
		        				else if(element.getAttribute("type").equals("text") || element.getAttribute("type").contentEquals("password") || element.getAttribute("type").contentEquals("file") || element.getAttribute("type").contentEquals("hidden")){
		        					nsIDOMHTMLInputElement input = (nsIDOMHTMLInputElement) element.queryInterface("{a6cf9093-15b3-11d2-932e-00805f8add32}");
		        					value=input.getValue();
		                            UIPrecondition precondition = new UIPrecondition(xpath(node), element.getTagName(), element.getAttribute("type"), value); 
		                            preconditions.add(precondition);
		        				}
		        			}
		        			else if(element.getTagName().equals("SELECT"))
		        			{
		        				nsIDOMHTMLSelectElement select = (nsIDOMHTMLSelectElement) element.queryInterface("{a6cf9090-15b3-11d2-932e-00805f8add32}");
		        				value=select.getValue();
		        				// The type attribute is recorded as read from the element, even
		        				// for SELECT.
		        				UIPrecondition precondition = new UIPrecondition(xpath(node), element.getTagName(), element.getAttribute("type"), value); 
	        					preconditions.add(precondition);
		        			}
		        			else if(element.getTagName().equals("TEXTAREA"))
		        			{
		        				nsIDOMHTMLTextAreaElement textArea = (nsIDOMHTMLTextAreaElement) element.queryInterface("{a6cf9094-15b3-11d2-932e-00805f8add32}");
			        			value=textArea.getValue();
			        			UIPrecondition precondition = new UIPrecondition(xpath(node), element.getTagName(), element.getAttribute("type"), value); 
		        				preconditions.add(precondition);
		        			}
						}catch(Exception e){
							System.err.println("Error extracting precontitions");
						}
		                    x = xResult.iterateNext();
		            }

		        return preconditions;
	}
	private void insertEventInTable(UserEvent event){
        
        // The label lastIndex+numEvent counts all events started in the session, because closing a
        // sequence moves their count into lastIndex.
        String[] line = { String.valueOf(lastIndex+numEvent), event.getName(), event.getTag(), event.getXpath() };
		recSessionGui.addEventItem(recSessionGui.COLOR_YELLOW,line);
	}
	private void updateEventInTable(UserEvent event){
		String[] line = { String.valueOf(lastIndex+numEvent), event.getName(), event.getTag(), event.getXpath() };
		recSessionGui.UpdateEventItem(lastIndex+numEvent-1,recSessionGui.COLOR_GREEN, line);
	}
	private void insertSequenceInTable(int num, String name, int numEvents){
		String[] line = { String.valueOf(num), name, String.valueOf(numEvents) };
		recSessionGui.addSequenceItem(recSessionGui.COLOR_WHITE,line);
	} 
	public void startSession(String name){
		  numEvent=0;
		  numSequence = 0;
		  lastIndex = 0;
		  events.clear(); 
		  sequenceMap.clear();
		  // The author is taken from the recording window when the session starts.
		  currentSession = new UserSession_2(name, recSessionGui.getAuthorName()); 
	}
	public  void endSession(){
		  //save current sequence (under the field's default name when the field is empty, so no
		  //finished event is left without a sequence)... 
		  addNewSequence(recSessionGui.getSequenceName().length() > 0 ? recSessionGui.getSequenceName() : "Sequence");
		  // Every index was mapped by addNewSequence, so events are added in finish order under
		  // their sequence names.
		  for (int i =0;i<events.size();i++){
			  currentSession.addUserEvent(sequenceMap.get(i), events.get(i));
		  }

		  saveToFile(savePath);
	}
	private void saveToFile(String path){
		// The file is savePath plus the session name plus ".dat"; for example, savePath "C:\rec\"
		// and name "login" give "C:\rec\login.dat". Both streams are closed, and any failure is
		// printed rather than thrown, so endSession still returns normally.
		try (FileOutputStream out = new FileOutputStream(path+ currentSession.getName() + ".dat");
				ObjectOutputStream objOut = new ObjectOutputStream(out)) {
			objOut.writeObject(currentSession);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
	public void setAutomaticAdd(boolean value){
		this.autoAdd = value;
	}
	/**
	 * Returns the name unchanged on first use and with a growing suffix afterwards: "Login" given
	 * three times yields "Login", "Login_1", "Login_2". The counter is kept per given name.
	 */
	private String fixSequenceName (String seqName){
		String outName = ""; 
		if (sequenceNames.containsKey(seqName)){
			Integer current = sequenceNames.get(seqName);
			sequenceNames.remove(seqName);
			current++; 
			sequenceNames.put(seqName, current);
			outName = seqName + "_" + current; 
		}else{
			outName = seqName; 
			sequenceNames.put(seqName, 0); 
		}
		return outName; 
	}
	public void addNewSequence (String text){
		// Does nothing for an empty name or when every finished event is already grouped, so no
		// empty sequence is created and no suffix is used up.
		if (text.length() > 0 && lastIndex != events.size()){
			String name = fixSequenceName (text);
			for (int i =lastIndex; i<events.size();i++)
				sequenceMap.put(i, name);//events-> sequence 
			numSequence++;
			// The event count is the ungrouped span; with lastIndex 2 and five finished events,
			// the sequence holds 3.
			insertSequenceInTable(numSequence,name,events.size()-lastIndex);
			lastIndex = events.size();
			// After the reset, row labels continue: with lastIndex 5 and numEvent 0, the next
			// event is labelled 6.
			numEvent=0;
			recSessionGui.setnumEvents(String.valueOf(numEvent));
		}
	}
	/**
	 * Adds one row per precondition of the finished event at that index in events, numbered from 1
	 * in collection order.
	 */
	public void selectEvent(int selectionIndex) {
		List<UIPrecondition> preconditions = (List) events.get(selectionIndex).getPreconditions();
		int num=0;
		for(UIPrecondition precondition: preconditions){
			num++;
	        String[] line = { String.valueOf(num), precondition.getTag(), precondition.getType(), precondition.getValue(), precondition.getXpath() };
	        recSessionGui.addPreconditionItem(recSessionGui.COLOR_WHITE,line);
		}
	}
}
