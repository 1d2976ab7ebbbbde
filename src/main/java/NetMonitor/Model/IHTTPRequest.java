package NetMonitor.Model;

import java.util.Map;

/**
 * NMController casts every request it shows to this type.
 */
public interface IHTTPRequest extends IRequest {
	public String getMethod();
	/** true for a request sent by an XMLHttpRequest. */
	public boolean isXHR();
	/** Header names and values as the request was sent. */
	public Map<String, String> getHeaders();
}
