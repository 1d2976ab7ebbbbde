package EventMonitor.Model;

/**
 *
 * AjaxEventListener has to implement a notifier mechanism to notify its listeners each time a new Ajax Event occures
 */
public interface IAjaxEventListener {
	
	/**
	 * Start carries no event; only termination passes the finished event.
	 */
	public void ajaxEventStarted();
	public void ajaxEventTerminated(IEvent event);
	
	
}
