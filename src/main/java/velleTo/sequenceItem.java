/*
 * Records one timed interaction in a sequence: when it happened, the object it belongs to, and its
 * source and target endpoints. The constructor sorts the endpoint pair into one of the nine type
 * constants, and because the endpoints have no setters, that type never changes. Text and
 * execution time are set afterwards. Items compare by timestamp alone, so sorting a list of them
 * puts it in time order.
 */
package velleTo;

import java.text.DecimalFormat;

public class sequenceItem  implements Comparable{
	
	public static final int USER_WINDOW = 0;
	public static final int WINDOW_USER = 1;
	public static final int WINDOW_AE = 2;
	public static final int AE_WINDOW = 3;
	public static final int WINDOW_SERVER = 4;
	public static final int SERVER_WINDOW = 5;
	public static final int AE_SERVER = 6;
	public static final int SERVER_AE = 7;
	public static final int AE_AE = 8;
	private int type;
	private boolean async = false;
	private Object fromObject;
	private Object toObject;
	private Object thisObject;
	private String text;
	private long timestamp;
	/**
	 * -1 marks an unset time, and getText checks for exactly this value, so any other number,
	 * including 0, is appended to the text.
	 */
	private double execTime = -1;	
	
	
	public sequenceItem(long timestamp, Object thisObject, Object fromObject, Object toObject) {
		this.timestamp = timestamp;
		this.thisObject = thisObject;
		this.fromObject = fromObject;
		this.toObject = toObject;
		verifyType();
	}
	
	public boolean isAsync() {
		return async;
	}
	
	public void setAsync(boolean async) {
		this.async = async;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public Object getThisObject() {
		return thisObject;
	}
	
	public Object getFromObject() {
		return fromObject;
	}
	
	public Object getToObject() {
		return toObject;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Formats to at most three decimals, turns a locale comma separator into a dot so Double can
	 * parse it, then prints the Double. For example, 12.34567 becomes "12.346" and shows as "text
	 * 12.346 ms", while 5 becomes "5" and shows as "text 5.0 ms".
	 */
	public String getText() {
		if(execTime != -1) {
			
			  DecimalFormat df = new DecimalFormat("0.###");
			  String d = df.format(execTime);
			  d = d.replaceAll(",", ".");
			  
			  Double dbl = new Double(d);			 
			  return text + " " + dbl +  " ms";			
		}
		return text;
	}
	
	public int getType() {
		return type;
	}
	
	public double getExecTime() {
		return execTime;
	}
	
	public void setExecTime(double execTime) {
		this.execTime = execTime;
	}
	
	
	/**
	 * An endpoint that is not a String counts as "AE", and names match case-insensitively. Any
	 * pair not listed here falls back to AE_AE; for example, "user" to a non-String object reads
	 * as USER to AE and lands there.
	 */
	private void verifyType() {
		String from = null;
		String to = null;		
		if(fromObject instanceof String)
			from = (String)fromObject;
		else 
			from = "AE";
		if(toObject instanceof String)
			to = (String)toObject;
		else 
			to = "AE";
		if(from.toUpperCase().equals("USER") && to.toUpperCase().equals("WINDOW"))
			type = USER_WINDOW;
		else if (from.toUpperCase().equals("WINDOW") && to.toUpperCase().equals("USER"))
			type = WINDOW_USER;
		else if(from.toUpperCase().equals("WINDOW") && to.toUpperCase().equals("AE"))
			type = WINDOW_AE;
		else if(from.toUpperCase().equals("AE") && to.toUpperCase().equals("WINDOW"))
			type = AE_WINDOW;
		else if(from.toUpperCase().equals("WINDOW") && to.toUpperCase().equals("SERVER"))
			type = WINDOW_SERVER;
		else if(from.toUpperCase().equals("SERVER") && to.toUpperCase().equals("WINDOW"))
			type = SERVER_WINDOW;
		else if(from.toUpperCase().equals("AE") && to.toUpperCase().equals("SERVER"))
			type = AE_SERVER;
		else if(from.toUpperCase().equals("SERVER") && to.toUpperCase().equals("AE"))
			type = SERVER_AE;	
		else if(from.toUpperCase().equals("AE") && to.toUpperCase().equals("AE"))
			type = AE_AE;
		else 
			type = AE_AE;
				
	}
	

	
	public String toString() {
		return timestamp + " " + type + " " + thisObject.toString() + " " + execTime;
	}
	
	/**
	 * Orders by timestamp only, so two items with equal timestamps compare as 0 whatever their
	 * other fields hold.
	 */
	public int compareTo (Object arg0) {		
		if (!(arg0 instanceof sequenceItem))
			throw new ClassCastException();
		
			sequenceItem tmpcallItem = (sequenceItem)arg0;
			
			if (this.timestamp < tmpcallItem.timestamp) return -1;
			else if(this.timestamp > tmpcallItem.timestamp) return 1;
			else return 0;
 
	}
}
