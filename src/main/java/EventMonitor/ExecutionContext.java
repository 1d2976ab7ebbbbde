package EventMonitor;

import EventMonitor.Model.IAjaxEventListener;
import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.AjaxEngineEvent;

import DalbeFen.IjsFunctionCallListener;

import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.INetworkMonitor;

import java.util.ArrayList;
import java.util.Vector;

import velleTo.jsFunctionContext;

import org.mozilla.interfaces.jsdIStackFrame;

/**
 * Group up all events and asynchronous calls generated from JS code
 * 
 * 
 */
public class ExecutionContext implements IjsFunctionCallListener, INetworkMonitor {
	/**
	 * Callback event object to notify finished and/or started AJAX calls
	 */
	private IAjaxEventListener eventController;
	
	/**
	 * The event that generated that function call and its associated AJAX calls
	 */
	private IEvent parent;
	
	/**
	 * Array to keep track of ongoing Javascript function calls
	 */
	private ArrayList<jsFunctionContext> ongoingJsFunctions = new ArrayList<jsFunctionContext>();

	/**
	 * Constructor
	 * 
	 * @param eventController The IEventListener to notify finished and started AJAX calls
	 */
	public ExecutionContext(IAjaxEventListener eventController)
	{
		this.eventController = eventController;
	}

	/**
	 * Register new AJAX calls associated with a context
	 * 
	 * @param netCall The new network AJAX call to be registered
	 */
	@Override
	public void notifyCallAdded(INetworkCall netCall)
	{
		// Attach the call to the innermost running JS function..
		if (!this.ongoingJsFunctions.isEmpty())
		{
			this.ongoingJsFunctions.get(this.ongoingJsFunctions.size() - 1).addNetCall(netCall);
		} else
		{
			// ..or else to the parent event
			if (this.parent == null)
			{
				this.eventController.ajaxEventStarted();
			}

			this.parent.addNetCall(netCall);
		}
	}

	/**
	 * Called when an AJAX call's state is updated; not used here
	 * 
	 * @param netCall The updated AJAX call
	 */
	@Override
	public void notifyCallUpdated(INetworkCall netCall)
	{
		// No operation
	}

	/**
	 * This method notifies when there are no more pending AJAX calls in order to execute a AJAX Call Terminated callback
	 */
	@Override
	public void notifyNoPendingRequest()
	{
		// Execution context associated to an AjaxEngineEvent
		if (this.parent instanceof AjaxEngineEvent)
		{
			this.eventController.ajaxEventTerminated(this.parent);
		}
	}

	/**
	 * Register a new function call of the Javascript execution context
	 * 
	 * @param stackFrame The new function call detected
	 */
	@Override
	public void notifyNewFunctionCall(jsdIStackFrame stackFrame)
	{
		// Same rule as for network calls: the controller must set parent during ajaxEventStarted.
		if (this.parent == null)
		{
			this.eventController.ajaxEventStarted();
		}
		jsFunctionContext fcall = new jsFunctionContext(stackFrame);
		this.ongoingJsFunctions.add(fcall);
		this.parent.addJsFunction(fcall);
	}

	/**
	 * Update a Javascript function call object using the return value of debugger
	 * 
	 * @param frame
	 * @param executedLines
	 * @param errorLines
	 */
	@Override
	public void notifyReturnFromFunction(jsdIStackFrame frame, Vector executedLines, Vector errorLines)
	{
		// Assumes returns pair with calls in stack order. A return with no open call fails on an
		// empty list.
		jsFunctionContext fcall = this.ongoingJsFunctions.get(this.ongoingJsFunctions.size() - 1);
		fcall.setEndTime(System.nanoTime());
		fcall.setExecTime(frame.getScript().getTotalExecutionTime());
		fcall.setExecutedLines(executedLines);
		fcall.setErrors(errorLines);
		this.ongoingJsFunctions.remove(this.ongoingJsFunctions.size() - 1);
		// The finished function is nested under its caller, which is now the innermost open call.
		if (!this.ongoingJsFunctions.isEmpty())
		{
			this.ongoingJsFunctions.get(this.ongoingJsFunctions.size() - 1).addjsCall(fcall);
		}
	}

	/**
	 * This method notifies when there are no more running JS functions in order to execute a AJAX Engine Terminated callback
	 */
	@Override
	public void notifyNoPendingFunctions()
	{
		// Execution context associated to an AjaxEngineEvent
		if (this.parent instanceof AjaxEngineEvent)
		{
			this.eventController.ajaxEventTerminated(this.parent);
		}
	}

	/**
	 * Associate a new event with the current execution context
	 * 
	 * @param parent
	 */
	public void setParent(IEvent parent)
	{
		this.parent = parent;
	}
}
