/*
 * Groups a named list of monitor events into a sequence that can be compared with other sequences
 * and searched for them by the script calls they contain. getJsCalls flattens the events into one
 * list of function contexts, and getNumjsCalls and contains are built on it. Child sequences are
 * stored by path, and each added child's tags are merged into similarTags without duplicates. Tags
 * start as null, so setTags must come before getNumTags, getAllTags, toXMLString, or adding this
 * sequence as a child of another.
 */
package velleTo;

import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.UserEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class velleTo_2 {
	private String name;
	private List<IEvent> events;
	private HashMap children;
	private String startImage;
	private String endImage;
	private List<String> tags;
	private List<String> similarTags;
	
	public velleTo_2(String name, List<IEvent> events) {
		this.name = name;
		this.events = events;
		this.children = new HashMap();
		this.similarTags = new ArrayList<String>();
	}
	
	public List<UserEvent> getUserEvents() {
		List<UserEvent> userEvents = new ArrayList<UserEvent>();
		for (IEvent event : events) {
			if (event instanceof UserEvent) {
				userEvents.add((UserEvent)event);
			}
		}
		return userEvents;
	}
	
	public String getName() {
		return name;
	}
	
	public List<IEvent> getAllEvents() {
		return events;
	}
	
	/**
	 * Uses only the first entry of each event's call array: a UserEvent adds that entry's nested
	 * function calls, and any other event adds the entry itself. An event with an empty array adds
	 * nothing, and the list is rebuilt on every call.
	 */
	public List<jsFunctionContext> getJsCalls() {
		List<jsFunctionContext> jsCalls = new ArrayList<jsFunctionContext>();
		for (IEvent event : events) {
			if (event instanceof UserEvent) {
				if (event.getJsCalls().length > 0) {
					for (jsFunctionContext fcall : event.getJsCalls()[0].getFunctionCalls()) {
						jsCalls.add(fcall);
					}
				}
			} else {
				if (event.getJsCalls().length > 0) {
					jsFunctionContext fcall = event.getJsCalls()[0];
					jsCalls.add(fcall);
				}
			}			
		}
		
		return jsCalls;
	}
	
	public Integer getNumjsCalls() {
		return getJsCalls().size();
	}
	
	/**
	 * The order follows HashMap iteration, not the order in which children were added.
	 */
	public List<velleTo_2> getChildren() {
		List<velleTo_2> outList = new ArrayList<velleTo_2>();
		Iterator it = children.values().iterator();
		while(it.hasNext())
			outList.add((velleTo_2)it.next());
		return outList;
	}
	
	public velleTo_2 getChild(String path) {
		return (velleTo_2)children.get(path);
	}
	
	public List<String> getChildrenPaths() {
		List<String> outList = new ArrayList<String>();
		outList.addAll(children.keySet());
		
		return outList;
	}
	
	public List<String> getTags() {
		return tags;
	}
	
	
	public Integer getNumTags() {
		return tags.size();
	}
	
	public String getAllTags() {
		String outTags = "";
		for (String tag : tags) {
			if (outTags.equals("")) {
				outTags = tag;
			} else {
				outTags = outTags + ", " + tag;
			}
		}		
		return outTags;
	}
	
	public List<String> getSimilarTags() {
		return similarTags;
	}
	
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	public String getStartImage() {
		return startImage;
	}
	
	public void setStartImage(String startImage) {
		this.startImage = startImage;
	}
	
	public String getEndImage() {
		return endImage;
	}
	
	public void setEndImage(String endImage) {
		this.endImage = endImage;
	}
	
	/**
	 * Adding under a path that already exists replaces that child, but tags merged from the
	 * replaced child stay in similarTags until clearAll.
	 */
	public void addChildren(String path, velleTo_2 child) {
		children.put(path, child);
		addSimilarTagsWithoutDuplicate(child.tags);
	}
	
	private void addSimilarTagsWithoutDuplicate(List<String> tags) {
		for (String tag : tags) {
			if (!similarTags.contains(tag))
				similarTags.add(tag);
		}
	}
	
	public void clearAll() {
		children.clear();
		similarTags.clear();
	}	
	
	public boolean equals(Object obj) {
		   if (!(obj instanceof velleTo_2))
				return false;
		  
			velleTo_2 tmpSequence = (velleTo_2)obj;
			// Uses List.equals, so two sequences are equal only when their events match pairwise
			// in the same order; name, tags and children are ignored.
			if(events.equals(tmpSequence.events) )
				return true;
			else
				return false;		
	}
	
	/**
	 * Built from each event's class and calls, which are what the events' equals compares, so
	 * equal sequences give equal codes.
	 */
	public int hashCode() {
		int hash = 0;
		for (IEvent event : events)
			hash = 31 * hash + event.getClass().hashCode() + Arrays.hashCode(event.getJsCalls());
		return hash;
	}
	
	/**
	 * Returns the start offsets, as strings, where the other sequence's call list appears, and
	 * throws ClassCastException for any argument that is not a velleTo_2.
	 */
	public List<String> contains(Object obj) {
		if (!(obj instanceof velleTo_2))
			throw new ClassCastException();
		int len1;
		int len2;
		velleTo_2 tmpSequence = (velleTo_2)obj;
		List<String> founds = new ArrayList<String>();
		
		// The sliding comparison runs only when the other call list is no longer than this one.
		// With 5 calls here and 2 there, len1 is 4 and len2 is 1, so windows subList(i, i + 2) for
		// i from 0 to 3 are compared, and each matching start is recorded.
		if(getJsCalls().size() >= tmpSequence.getJsCalls().size()) {
			len1 = getJsCalls().size() - 1;
			len2 = tmpSequence.getJsCalls().size() - 1;
			// Equal lengths leave only one possible alignment, offset 0.
			if( len1 == len2 ) {
				if(getJsCalls().equals(tmpSequence.getJsCalls())) 
					founds.add(String.valueOf(0));
			} else { 
				for(int i = 0; i <= (len1 - len2); i++) {
					if(getJsCalls().subList(i, (i + len2 + 1)).equals(tmpSequence.getJsCalls())) {
						founds.add(String.valueOf(i));
					}
				}
			}
		}
		// Check in every jsFunctionContext
		for(int i = 0; i < getJsCalls().size(); i++) {			
			// Each context's own contains result for the other call list, given that context's
			// index as a string, is appended after the offsets found above.
			founds.addAll(getJsCalls().get(i).contains(tmpSequence.getJsCalls(), String.valueOf(i)));			
		}		
		
		return founds;		
	}
	
	public String toXMLString() {
		StringBuffer outString = new StringBuffer();
		outString.append("<Sequence>\n");
		outString.append("<Name>" + name + "</Name>" + "\n");
		outString.append("<StartImage>" + getStartImage() + "</StartImage>" + "\n");
		outString.append("<EndImage>" + getEndImage() + "</EndImage>" + "\n");
		// The Tags element is written only when there is at least one tag, while name and images
		// are always written, as "null" when unset.
		if(getTags().size() > 0) {
			outString.append("<Tags>\n");
			for(String tag : getTags()) {
				outString.append("<string>" + tag + "</string>" + "\n");
			}
			outString.append("</Tags>\n");
		}	
		outString.append("</Sequence>\n");
		return outString.toString();
	}
}
