package NetMonitor.Model;

public interface IHTTPRequest extends IRequest {
	public String getMethod();
	/** true for a request sent by an XMLHttpRequest. */
	public boolean isXHR();
}
