/*
 * Tracks the browser's user and AJAX events and fills the trace table from them. The constructor
 * registers this object as the browser's event listener and gives a new ExecutionContext to the
 * browser as its network and debugger JS observer. When an event starts, it becomes the context's
 * parent and gets a yellow row (AJAX rows only while shown). When it ends, the row is recoloured
 * and the parent is cleared. Only one event is current at a time, so a new user event first closes
 * any event still open. Selecting a row stores the event in selectedEvent, which selectJsCall then
 * reads to list one call's details and network traffic.
 */
package garriLor;

import EventMonitor.ExecutionContext;
import EventMonitor.Model.IAjaxEventListener;
import EventMonitor.Model.IEvent;
import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.AjaxEngineEvent;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.MozBrowser;

import NetMonitor.Model.IHTTPRequest;
import NetMonitor.Model.IHTTPResponse;
import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.IRequest;
import NetMonitor.Model.IResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import velleTo.jsFunctionContext;

public class traceController implements IUserEventListener,IAjaxEventListener{
    private ExecutionContext executionContext;
    private MozBrowser MozillaBrowser;
    private boolean showAjaxEvents;
    private IEvent currentEvent;
    private IEvent selectedEvent;
    /**
     * Counts every event started, AJAX ones included even while their rows are hidden, so the
     * visible row numbers can skip values; the first event gets 1.
     */
    private int numEvent;
    public traceController(MozBrowser browser){
        showAjaxEvents=true;
        currentEvent=null;
        selectedEvent=null;
        numEvent=0;
        MozillaBrowser=browser;
        MozillaBrowser.addEventListener(this);
        // The context is built with this controller and then registered with the browser for both
        // network notifications and the debugger's JS notifications.
        executionContext=new ExecutionContext(this);
        MozillaBrowser.addNetObserver(executionContext);
        MozillaBrowser.getMozDebugger().addjsObserver(executionContext);
    }
    public void notifyEventStarted(UserEvent event){
        // An event still open is closed first through ajaxEventTerminated, which stamps its end
        // time, recolours its row and clears the context parent before the new event takes over.
        if(currentEvent!=null)
            this.ajaxEventTerminated(currentEvent);
        numEvent++;
        currentEvent=event;
        executionContext.setParent(event);
        this.insertEventInTable(event);  
    }
    public void notifyEventTerminated(UserEvent event){
        // No end time is set on this path; only events closed through ajaxEventTerminated get one
        // here.
        this.updateEventInTable(event);
        executionContext.setParent(null);
        currentEvent=null;
    }
    public void changeShowAjaxEvents(){
        // Only affects events started or terminated afterwards. An AJAX row inserted while shown
        // but closed while hidden keeps its start colour.
        if(showAjaxEvents) showAjaxEvents=false;
        else showAjaxEvents=true;
    }
    /**
     * New rows are yellow until updateEventInTable recolours them. Non-user events get "AE" as
     * actor and empty name, tag and xpath columns.
     */
    public void insertEventInTable(IEvent event){
        String [] line;
        if(event instanceof UserEvent){
            UserEvent tmpEvt=(UserEvent)event;
            // The number shown is numEvent, already incremented by the caller, so it is this
            // event's position in the start order.
            line=new String[]{String.valueOf(numEvent),tmpEvt.getActor(),tmpEvt.getName(),tmpEvt.getTag(),tmpEvt.getXpath()};
        }else{
            line=new String[]{String.valueOf(numEvent),"AE","","",""};
        }
        TraceGui.addEventItem(gui.COLOR_YELLOW,line,event);
    }
    public void updateEventInTable(IEvent event){
        if(event instanceof UserEvent){
            // User rows end green and all other rows end cyan.
            TraceGui.UpdateEventItem(event, gui.COLOR_GREEN);
        }else{
            TraceGui.UpdateEventItem(event, gui.CYAN);
        }
    }

    public void ajaxEventStarted() {
        numEvent++;
        // Stamped in milliseconds, made the context's parent and numbered even when showAjaxEvents
        // keeps its row out of the table.
        currentEvent=new AjaxEngineEvent(System.currentTimeMillis());
        executionContext.setParent(currentEvent);
        if(showAjaxEvents){
            this.insertEventInTable(currentEvent);
        }
        
    }
    public void ajaxEventTerminated(IEvent event) {
        // The end time goes on currentEvent, not on the argument, so currentEvent must be non-null
        // whenever this runs.
        currentEvent.setEndTime(System.currentTimeMillis());
        // A user event closed here by the next one is recoloured even while AJAX rows are hidden.
        if(showAjaxEvents || event instanceof UserEvent){
            this.updateEventInTable(event);
        }
        currentEvent=null;
        executionContext.setParent(null);
    }
    // on selection of an event show all the js call and all the net calls
    public void selectEvent(Object data){
        String[]line;
        // Kept in a field because selectJsCall indexes into this event's JS calls later.
        selectedEvent=(IEvent)data;

        String format = "mm:ss:SSS";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Each list has its own try block, so a failure while listing JS calls still lets the net
        // calls be listed, though rows already added stay in place.
        try{
            for(jsFunctionContext jsCall:selectedEvent.getJsCalls()){
                // JS call times are nanosecond counts cut to milliseconds: 65,123,000,000 becomes
                // 65,123 ms, shown as 01:05:123 in a time zone whose offset is whole hours.
                String startTime=formatter.format(jsCall.getStartTime()/(1000*1000));
                String endTime=formatter.format(jsCall.getEndTime()/(1000*1000));
                String execTime = String.valueOf(jsCall.getExecTime());
                line=new String[]{jsCall.getFunctionName(),startTime, endTime, execTime};
                TraceGui.addEventJsCallItem(gui.COLOR_WHITE,line);
            }
        }catch(Exception e){
            System.err.println("Error extracting event calls - " + e.getMessage());
        }
        try{
            String status=null;
            String method=null;
            String elapsed=null;
            boolean isXHR = false;
            String conn = "HTTP";
            long start=0;
            long end=0;
            format = "ss,SSS";
            formatter = new SimpleDateFormat(format);
            // The event's own calls, then those its JS calls sent.
            ArrayList<INetworkCall> netCalls=new ArrayList<INetworkCall>(Arrays.asList(selectedEvent.getNetCalls()));
            for(jsFunctionContext jsCall:selectedEvent.getJsCalls()) netCalls.addAll(jsCall.getNetCalls());
            for(INetworkCall netCall:netCalls){
                // Divided by a million like the JS times, then printed only as seconds and
                // milliseconds, so the shown value wraps every minute.
                start=netCall.getStartTime()/(1000*1000);
                // Total time is formatted as a millisecond count, so 1,250 is shown as +01,250 ms.
                elapsed="+" + formatter.format(netCall.getTotalTime()) + " ms";
                end=netCall.getEndTime();
                IRequest req=netCall.getRequest();
                IResponse res=netCall.getResponse();

                if(req instanceof IHTTPRequest){
                    method=((IHTTPRequest)req).getMethod();
                    isXHR=((IHTTPRequest)req).isXHR();
                    if(isXHR){conn="XHR";} else{conn="HTTP";}
                }
                else {method= "***"; isXHR=false; conn="HTTP";}
                if(res instanceof IHTTPResponse){
                    status=((IHTTPResponse)res).getStatus();
                } else status= "***";
                line=new String[]{netCall.getRequest().getURL(),conn,method,formatter.format(start) + " ms",status, elapsed};
               
                // XHR calls are shown in cyan and all others in white.
                if (isXHR){
                    TraceGui.addEventNetCallItem(gui.CYAN, line);
                }else{
                    TraceGui.addEventNetCallItem(gui.COLOR_WHITE, line);
                }
            }
         }catch (Exception e) {System.err.println("Error extracting event Net calls - " + e.getMessage());}
    }
    //on selection of a js call show its details and all its net calls
    public void selectJsCall(int index){
        String[]line;
        String[]detail;
        try{
            // A bad index, or no selected event, throws here and is only printed, leaving the
            // detail rows unfilled.
            jsFunctionContext fcall=selectedEvent.getJsCalls()[index];
            TraceGui.setjsFunctionBody(fcall.getFunctionBody());

            // These statistics come from the debugger's jsdIScript, not from the jsScript copy
            // made when the call was recorded.
            detail=new String[]{"File name",String.valueOf(fcall.getScript().getFileName())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Num. calls",String.valueOf(fcall.getScript().getCallCount())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Max recurse depth",String.valueOf(fcall.getScript().getMaxRecurseDepth())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Max execution time",String.valueOf(fcall.getScript().getMaxExecutionTime())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Min execution time",String.valueOf(fcall.getScript().getMinExecutionTime())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Total execution time",String.valueOf(fcall.getScript().getTotalExecutionTime())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Total own execution time",String.valueOf(fcall.getScript().getTotalOwnExecutionTime())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Function calls",String.valueOf(fcall.getFunctionCalls().size())};
            TraceGui.addEventJsCallDetailItem(detail);
            detail=new String[]{"Net calls",String.valueOf(fcall.getNetCalls().size())};
            TraceGui.addEventJsCallDetailItem(detail);
       }catch (Exception e) {System.err.println("Error extracting jsFunction details - " + e.getMessage());}


        String format = "mm:ss:SSS";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String status=null;
        String method=null;
        String elapsed=null;
        boolean isXHR=false;
        String conn = "HTTP";

        long start=0;
        long end=0;
        format = "ss,SSS";
        formatter = new SimpleDateFormat(format);
        // This loop is outside any try, so selectEvent must have set selectedEvent first; an
        // exception here reaches the caller.
        for(INetworkCall netCall:selectedEvent.getNetCalls(index)){
             // Same time conversion, placeholders and colours as the net-call list in selectEvent.
             start=netCall.getStartTime()/(1000*1000);
             elapsed="+" + formatter.format(netCall.getTotalTime()) + " ms";
             end=netCall.getEndTime();
             IRequest req=netCall.getRequest();
             IResponse res=netCall.getResponse();
             if(req instanceof IHTTPRequest){
                 method=((IHTTPRequest)req).getMethod();
                 isXHR=((IHTTPRequest)req).isXHR();
                 if(isXHR){conn="XHR";} else{conn="HTTP";}
             }
             else {method= "***"; isXHR=false; conn="HTTP";}
             if(res instanceof IHTTPResponse){
                 status=((IHTTPResponse)res).getStatus();
              }
             else status= "***";

             line=new String[]{netCall.getRequest().getURL(),conn,method,formatter.format(start) + " ms",status, elapsed};
             
             if (isXHR){
                  TraceGui.addEventNetCallItem(gui.CYAN, line);
              }else{
                 TraceGui.addEventNetCallItem(gui.COLOR_WHITE, line);
              }
         }
    }
}
