package NetMonitor.Model.Impl;

import NetMonitor.Model.IHTTPResponse;
import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.IRequest;
import NetMonitor.Model.IResponse;

/**
 * One network call. It is PENDING from its request until it ends: COMPLETED with a response,
 * WARNING with a response whose status is 400 or more, ERROR when it failed without response.
 */
public class NetworkCall implements INetworkCall {

	public static final String PENDING = "PENDING";
	public static final String COMPLETED = "COMPLETED";
	public static final String WARNING = "WARNING";
	public static final String ERROR = "ERROR";

	private IRequest request;
	private IResponse response;
	private String state = PENDING;
	private long startTime;
	private long endTime;
	private long startTimeLong;
	private long endTimeLong;

	public NetworkCall(IRequest request) {
		this.request = request;
		// nanoTime measures the elapsed time; currentTimeMillis gives the clock times shown. The
		// two cannot be mixed.
		startTime = System.nanoTime();
		startTimeLong = System.currentTimeMillis();
	}

	/**
	 * Ends the call with the response that arrived, or with null when the request failed.
	 */
	public void end(IHTTPResponse response) {
		endTime = System.nanoTime();
		endTimeLong = System.currentTimeMillis();
		this.response = response;
		// null means failure. A status is compared as a number: "404" gives WARNING and "302"
		// gives COMPLETED.
		if (response == null)
			state = ERROR;
		else if (Integer.parseInt(response.getStatus()) >= 400)
			state = WARNING;
		else
			state = COMPLETED;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/** Milliseconds from request to end; 0 while pending. */
	public long getTotalTime() {
		// A call never returns to PENDING, so endTime is set whenever this check passes.
		if (state.equals(PENDING))
			return 0;
		// Integer division truncates: 2,999,999 ns gives 2 ms.
		return (endTime - startTime) / (1000 * 1000);
	}

	public long getStartTimeLong() {
		return startTimeLong;
	}

	public long getEndTimeLong() {
		return endTimeLong;
	}

	public IRequest getRequest() {
		return request;
	}

	public IResponse getResponse() {
		return response;
	}

	public boolean hasResponse() {
		return response != null;
	}

	public String getState() {
		return state;
	}
}
