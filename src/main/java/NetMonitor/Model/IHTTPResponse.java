package NetMonitor.Model;

import java.util.Map;

/**
 * NMController casts every response it shows to this type.
 */
public interface IHTTPResponse extends IResponse {
	/** The status code, e.g. "404". */
	public String getStatus();
	/** Header names and values as the response arrived. */
	public Map<String, String> getHeaders();
}
