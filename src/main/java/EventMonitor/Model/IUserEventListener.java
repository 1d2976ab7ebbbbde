/*
 * Callback pair marking the start and the end of a user event.
 */
package EventMonitor.Model;

import EventMonitor.Model.Impl.UserEvent;

public interface IUserEventListener{
	
	public void notifyEventStarted(UserEvent evt);
    public void notifyEventTerminated(UserEvent evt);
}
