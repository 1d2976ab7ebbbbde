/*
 * Records one monitored event: its start and end times plus, in the order added, the function
 * contexts and network calls seen during it. The getters return new arrays built from these lists.
 * The error and warning checks scan the function contexts to a depth of 1000, and warnings also
 * look at network call states. Equality depends only on the runtime class and the function context
 * list.
 */
package EventMonitor.Model;

import NetMonitor.Model.INetworkCall;

import java.util.ArrayList;
import java.util.Iterator;

import velleTo.jsFunctionContext;

/**
 *
 * An event is a meaningfull unit of dynamicly generated code (Ajax). Every logical action in a web page (like Drag&Drop or Ajax) is formed by a sequence of events.
 */


public abstract class IEvent {

	private long startTime;
	private long endTime;
	private ArrayList <jsFunctionContext> jsFunctions;
	private ArrayList <INetworkCall> netCalls;

	public IEvent(long startTime) {
		this.startTime=startTime;
		this.jsFunctions=new ArrayList<jsFunctionContext>();
		this.netCalls=new ArrayList<INetworkCall>();
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * endTime stays 0 until setEndTime is called, so before that the result is -startTime. With
	 * start 1000 and end 1250 it gives 250.
	 */
	public long getExecTime(){
		return (endTime-startTime);
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void addJsFunction(jsFunctionContext function){
		this.jsFunctions.add(function);
	}
	
	public void addNetCall(INetworkCall netCall){
		this.netCalls.add(netCall);
	}

	public jsFunctionContext[] getJsCalls(){
		return jsFunctions.toArray(new jsFunctionContext[jsFunctions.size()]);
	}

	public INetworkCall[] getNetCalls(){
		return netCalls.toArray(new INetworkCall[netCalls.size()]);
	}

	/**
	 * Returns only the network calls held by the function context at index. An index outside the
	 * list throws inside the try, and the empty catch leaves an empty array as the result.
	 */
	public INetworkCall[] getNetCalls(int index){
		ArrayList<INetworkCall>allNetCalls= new ArrayList<INetworkCall>();
		try{
			jsFunctionContext fcall=this.jsFunctions.get(index);
			for (INetworkCall netCall:fcall.getNetCalls()){
				allNetCalls.add(netCall);
			}
		}catch (Exception e){
		}

		return allNetCalls.toArray(new INetworkCall[allNetCalls.size()]);
	}
	
	
	/**
	 * Stops at the first function context that reports errors within depth 1000. Network calls are
	 * not checked here.
	 */
	public boolean hasErrors(){
			Iterator it = jsFunctions.iterator();
			while(it.hasNext()){
				jsFunctionContext fc = (jsFunctionContext)it.next();
				if (fc.hasErrorsInDepth(1000))
					return true;
			}
			return false;
		}

		/**
		 * A network call in state ERROR or WARNING counts before any function context is looked
		 * at.
		 */
		public boolean hasWarnings(){
			for (INetworkCall netCall:netCalls){
				if (netCall.getState().equals("ERROR") || netCall.getState().equals("WARNING"))
					return true;
			}

			Iterator it = jsFunctions.iterator();
			while(it.hasNext()){
				jsFunctionContext fc = (jsFunctionContext)it.next();
				if (fc.hasWarningsInDepth(1000))
					return true;
			}
			return false;
		}



    /**
     * Times and network calls play no part, so two events of the same class with equal function
     * lists are equal.
     */
    public boolean equals(Object obj ){
     if (obj == null)
         return false;
    if (getClass() != obj.getClass())
         return false;
    final IEvent other = (IEvent)obj;
    if ((this.jsFunctions != other.jsFunctions) && ((this.jsFunctions == null) || !this.jsFunctions.equals(other.jsFunctions)))
         return false;
    return true;
    }

	
}
