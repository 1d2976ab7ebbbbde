package NetMonitor;

import MozillaBrowser.MozBrowser;

import NetMonitor.Model.IHTTPRequest;
import NetMonitor.Model.IHTTPResponse;
import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.INetworkMonitor;

import garriLor.TraceGui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

/**
 * Fills the Explore window's network monitor panel: one row per call in the Status and Timing
 * tables, overwritten when the call is updated, or with "Show Request/Update" a row of its own for
 * each update. Selecting a row lists the headers of its call.
 */
public class NMController implements INetworkMonitor {

	/**
	 * Every call seen since the last clear; a call's number is its position here plus one.
	 */
	private List<INetworkCall> calls = new ArrayList<INetworkCall>();
	/**
	 * The call shown on each row of the tables, in row order.
	 */
	private List<INetworkCall> rows = new ArrayList<INetworkCall>();
	/**
	 * When true, an update rewrites its call's row in place. When false, every update appends a
	 * row.
	 */
	private boolean overwriteRequest = true;
	/**
	 * Hours, minutes, seconds and milliseconds, for example 14:03:07:042.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");

	public NMController(MozBrowser browser) {
		browser.addNetObserver(this);
	}

	public void notifyCallAdded(INetworkCall call) {
		calls.add(call);
		addRow(call);
	}

	/**
	 * Calls cleared away are not shown again.
	 */
	public void notifyCallUpdated(INetworkCall call) {
		// An update for a call dropped by clearCalls is ignored.
		if (!calls.contains(call))
			return;
		// -1 once the tables were cleared or the mode was switched. The call then gets a new row.
		int index = rows.indexOf(call);
		if (overwriteRequest && index >= 0) {
			TraceGui.updateRequestItem(index, getColor(call), getRequestText(call));
			TraceGui.updateRequestTimeItem(index, getColor(call), getTimeText(call));
		} else {
			addRow(call);
		}
	}

	public void notifyNoPendingRequest() {
	}

	private void addRow(INetworkCall call) {
		rows.add(call);
		TraceGui.addRequestItem(getColor(call), getRequestText(call));
		TraceGui.addRequestTimeItem(getColor(call), getTimeText(call));
	}

	/**
	 * Switches between overwriting a call's row and adding a row per update; TraceGui empties
	 * both tables at the same time.
	 */
	public void setOverwriteRequest() {
		overwriteRequest = !overwriteRequest;
		// Rows must mirror the tables one to one, and TraceGui empties the tables on this switch.
		rows.clear();
	}

	public void clearCalls() {
		calls.clear();
		// Numbering starts again from 1 for the next call.
		rows.clear();
	}

	public void selectCall(int index) {
		// index is a table row. If rows did not match the table, this would pick another call's
		// headers.
		INetworkCall call = rows.get(index);
		for (Map.Entry<String, String> header : ((IHTTPRequest) call.getRequest()).getHeaders().entrySet())
			TraceGui.addRequestHeaderItem(new String[] { header.getKey(), header.getValue() });
		if (call.hasResponse()) {
			for (Map.Entry<String, String> header : ((IHTTPResponse) call.getResponse()).getHeaders().entrySet())
				TraceGui.addResponseHeaderItem(new String[] { header.getKey(), header.getValue() });
		}
	}

	private Color getColor(INetworkCall call) {
		// WARNING and ERROR both show red.
		if (call.getState().equals("PENDING"))
			return TraceGui.COLOR_YELLOW;
		if (call.getState().equals("COMPLETED"))
			return TraceGui.COLOR_GREEN;
		return TraceGui.COLOR_RED;
	}

	/** Number, state, URL, method, status. */
	private String[] getRequestText(INetworkCall call) {
		String status = "";
		if (call.hasResponse())
			status = ((IHTTPResponse) call.getResponse()).getStatus();
		// calls.indexOf gives the same number on every row of a call. It is a linear search for
		// each row written.
		return new String[] { String.valueOf(calls.indexOf(call) + 1), call.getState(), call.getRequest().getURL(),
				((IHTTPRequest) call.getRequest()).getMethod(), status };
	}

	/** Number, start, end, elapsed. */
	private String[] getTimeText(INetworkCall call) {
		String end = "";
		String elapsed = "";
		if (!call.getState().equals("PENDING")) {
			end = formatter.format(new Date(call.getEndTimeLong()));
			elapsed = call.getTotalTime() + " ms";
		}
		return new String[] { String.valueOf(calls.indexOf(call) + 1), formatter.format(new Date(call.getStartTimeLong())), end,
				elapsed };
	}
}
