package EventMonitor.Model.Impl;

import EventMonitor.Model.IEvent;

/**
 *
 * An AjaxEngine Event is a wrapper of a xmlhttprequest function sequence
 * (don't take in mind the onreadystatechange event)
 */
public class AjaxEngineEvent extends IEvent {
	
	/**
	 * Adds no state; only its runtime class tells it apart, which equals relies on.
	 */
	public AjaxEngineEvent(long startTime) {
		super(startTime);
	}
	
	
}
