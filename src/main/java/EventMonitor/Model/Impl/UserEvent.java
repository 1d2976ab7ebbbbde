/*
 * Describes one user action as an event. Name, tag, type, action, text and XPath are set once in
 * the constructor and only have getters. The preconditions object stays null until
 * setPreconditions is called.
 */
package EventMonitor.Model.Impl;

import EventMonitor.Model.IEvent;

import garriLor.Start;

/**
 *
 * UserEvent are geberated when a user (or the js driver) raises an user event (like a mouseclick, keypress and so on)
 */
public class UserEvent extends IEvent{

	private String name;
	private String actor;
	private String tag;
	private String type;
	private String action;
	private String text;
	private String xpath;
	private Object preconditions;
	

	public UserEvent(long startTime,String name,String tag,String type,String action,String text,String xpath){
			super(startTime);
			this.name=name;
			// The actor is copied from the shared author text field when the event is made. Later
			// edits to that field leave existing events unchanged.
			this.actor=Start.authorText.getText();
			this.xpath =xpath;
			this.tag=tag;
			this.type=type;
			this.action=action;
			this.text=text;
	}

        public Object getPreconditions (){
            return preconditions;
        }

        public void setPreconditions (Object preconditions){
            this.preconditions = preconditions;
        }
        
	public String getName() {
		return name;
	}

	public String getActor() {
		return actor;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	public String getText() {
		return text;
	}

	public String getXpath() {
		return xpath;
	}

	
}
