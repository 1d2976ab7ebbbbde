/*
 * Base view of a monitored request: only the URL it went to.
 */
package NetMonitor.Model;

public interface IRequest {
	public String getURL();
}
