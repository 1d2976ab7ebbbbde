package NetMonitor.Model;

/**
 * One network call: its request, its response once it arrives and its times. Start and end times are
 * System.nanoTime values, the total time is in milliseconds.
 */
public interface INetworkCall {
	/**
	 * Only differences between two nanoTime values mean anything; the Long pair holds the clock
	 * times.
	 */
	public long getStartTime();
	public long getEndTime();
	public long getTotalTime();
	/** Start and end as wall clock milliseconds. */
	public long getStartTimeLong();
	public long getEndTimeLong();
	public IRequest getRequest();
	public IResponse getResponse();
	/**
	 * False while the call is pending and when it failed.
	 */
	public boolean hasResponse();
	/** "PENDING", "COMPLETED", "WARNING" or "ERROR". */
	public String getState();
}
