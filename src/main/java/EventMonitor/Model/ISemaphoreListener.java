/*
 * Callback for semaphore changes, where isRED is true when busy.
 */
package EventMonitor.Model;

public interface ISemaphoreListener{
	
	public void onStateChange(boolean isRED);
}
