/*
 * Holds a recorded session as a serializable object: a name, an author, the sequence names in
 * order of first use, and each sequence's events converted to UIEvent. addUserEvent builds it from
 * recorded events, while setEventList and addEvent work on the single "Sequence" list.
 * getAllEventsList joins all sequences in that order.
 */
package UserSession;

import EventMonitor.Model.Impl.UserEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSession_2 implements Serializable{

	  private String name;
	  private String author;
	  /**
	   * Sequence names in first-appearance order; getAllEventsList iterates these because the
	   * HashMap has no order.
	   */
	  private List <String> sequences;
	  private Map<String,List<UIEvent>> eventMap;
	
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setName(String name) {
		this.name = name;
	}
	public UserSession_2(String name, String author) {
		 this.name = name;
		 this.author = author; 
		 eventMap = new HashMap <String,List<UIEvent>> ();
		 sequences = new ArrayList<String>(); 
	}
	public void addUserEvent (String sequence, UserEvent event )
	{
		// On the first event of a sequence, a new list is created and the name is appended to
		// sequences, so this path adds each name only once.
		if (eventMap.get(sequence) == null)
		{ 
			// Copies the recorded event's fields and its preconditions into a UIEvent.
			UIEvent uiEvent = new UIEvent(event.getName(), event.getXpath(), event.getTag(), event.getType(), event.getAction(), event.getText());
			uiEvent.setPreconditions((List) event.getPreconditions());
			List<UIEvent> newList = new ArrayList<UIEvent> (); 
			newList.add(uiEvent);
			eventMap.put(sequence,newList);
			sequences.add(sequence); 
		}
		else{
			UIEvent uiEvent = new UIEvent(event.getName(), event.getXpath(), event.getTag(), event.getType(), event.getAction(), event.getText());
			uiEvent.setPreconditions((List) event.getPreconditions());
			eventMap.get(sequence).add(uiEvent);
		}
	}
	public String getAuthor() {
		return author;
	}
	 public String getName() {
			return name;
	 }	
	 public List<UIEvent> getEventsList(String sequence) {
			return eventMap.get(sequence);
	 }
	 // Stores all events under a single default sequence
	 public void setEventList( List<UIEvent> eventList) {
		  // Replaces any list already stored under "Sequence".
		  eventMap.put("Sequence",eventList);
		  if (!sequences.contains("Sequence"))
			  sequences.add("Sequence");
	 }
	 public void addEvent ( UIEvent event)
	 {
		 // Appends only when a "Sequence" list exists, as after setEventList; otherwise the event
		 // is dropped.
		 List<UIEvent> eventList = eventMap.get("Sequence");
		 if(eventList != null)
			 eventList.add(event);
	 }
	 public List<UIEvent> getAllEventsList() {
			List<UIEvent> outList = new ArrayList<UIEvent> ();
			for (String sequence : sequences){
				// Every name in sequences has a list in eventMap, because both are written
				// together.
				outList.addAll(eventMap.get(sequence));
			}
			return outList ;  
	 }
	 public List<String> getAllSequences() {
		return sequences;
	 }
	 /**
	  * A fixed serialVersionUID lets saved .dat files be read back after compatible class changes.
	  */
	 static final long serialVersionUID = -1780236546606175799L;
}
