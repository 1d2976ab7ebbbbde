package NetMonitor.Model;

public interface IHTTPResponse extends IResponse {
	public String getStatus();
}
