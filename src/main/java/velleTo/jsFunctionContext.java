/*
 * Records one JavaScript function call taken from a debugger stack frame. It holds the start time
 * in nanoseconds from construction, script metadata copied into a jsScript, and the nested calls,
 * network calls, errors and executed lines that callers add later. Equality depends only on the
 * script and the list of nested calls, compared recursively, so two calls of the same function
 * with the same call tree are equal whatever their timing. The contains methods use that equality
 * to find a call, or a run of sibling calls, in the tree and report its path, and the InDepth
 * checks walk the same tree down to a depth limit.
 */
package velleTo;

import DalbeFen.jsError;

import NetMonitor.Model.INetworkCall;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIStackFrame;

public class jsFunctionContext {
    private jsScript myScript;
    private String parent;
    private long startTime;
    private long endTime;
    private double execTime;
    private jsdIScript script;
    private Vector<Long> executedLines=new Vector<Long>();
    private Vector<jsError> errors=new Vector<jsError>();
    private ArrayList<INetworkCall> netCalls=new ArrayList<INetworkCall>();
    private ArrayList<jsFunctionContext> functionCalls=new ArrayList<jsFunctionContext>();

    public jsFunctionContext(jsdIStackFrame frame){
        startTime=System.nanoTime();

        String functionName="";
        // Each read is guarded on its own, so a failing one leaves an empty string or 0 for that
        // field only; an empty name then makes jsScript call the function Eval.
        try{
            functionName=frame.getScript().getFunctionName();
        }catch(Exception e){}

        String functionBody="";
        try{
             functionBody=frame.getScript().getFunctionSource();
        }catch(Exception e){}

        String fileName="";
        try{
            fileName=frame.getScript().getFileName();
        }catch(Exception e){}

        long numLines=0;
        try{
            numLines=frame.getScript().getLineExtent();
        }catch(Exception e){}
        
        myScript=new jsScript(functionName,functionBody,fileName,numLines);
        // These two reads are not guarded, so an exception from the frame here stops construction.
        script=frame.getScript();
        parent=frame.getThisValue().getJsClassName();
       
    }

    public String getParent() {
        if(parent==null){
            return "NULL";
        }else{
            return parent;
        }
    }

    public String getFileName(){
        return myScript.getFilename();
    }
    public String getModuleName(){
        return myScript.getFilename().substring(Math.max(0,myScript.getFilename().lastIndexOf("/")));
    }
    public String getFunctionBody(){
        return myScript.getFunctionSource();
    }
    public void addNetCall(INetworkCall call){
        netCalls.add(call);
    }

    // source lines minus the function header and closing brace, at least the one line a short
    // function's body stands on
    private long executableLines(){
        // Example: a 5-line source gives 3. A one- or two-line source gives 1.
        return Math.max(1,myScript.getFunctionSource().split("\n").length-2);
    }
    public String getPercExecuted(){
        DecimalFormat df = new DecimalFormat("0.##");
        double tot=this.executableLines();
        double exec=executedLines.size();
        // Example: 2 executed lines in a 5-line source give 2 of 3, shown as 66.67%; commas become
        // dots so locales with a decimal comma print the same text.
        double perc=(exec/tot)*100;
        String d=df.format(perc);
        d=d.replaceAll(",", ".");
        return d + "%";
    }
    public void addjsCall(jsFunctionContext fcall){
        functionCalls.add(fcall);
    }
    public jsdIScript getScript(){
        return script;
    }
    public ArrayList<jsFunctionContext> getFunctionCalls(){
        return functionCalls;
    }
    public void setExecutedLines(Vector executedLines) {
        this.executedLines = executedLines;
    }
    public Vector getErrorLines() {
        // A new vector of the errors' line numbers; null errors give an empty vector.
        Vector<Long> errLines=new Vector<Long>();
        if (errors!=null) {
            for(jsError err:errors){
                errLines.add(Long.valueOf(err.getLine()));
            }
        }
        return errLines;
    }
    public Vector<jsError> getErrors(){
        return errors;
    }
    public Vector getExecutedLines() {
        return executedLines;
    }
    public void setErrors(Vector errors) {
        this.errors = errors;
    }
    public ArrayList<INetworkCall> getNetCalls(){
        return netCalls;
    }
    public double getExecTime() {
        return execTime;
    }
    public void setExecTime(double execTime) {
        this.execTime = execTime;
    }
    public String getFunctionName(){
       return myScript.getFunctionName();
    }
    public long getStartTime() {
        return startTime;
    }
    public long getEndTime() {
        return endTime;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public ArrayList<String> contains(jsFunctionContext fcall, String startPath){
        ArrayList<String> founds=new ArrayList<String>();
        // Depth-first: each step down appends -index, and a match appends -0 and stops descending.
        // Example: if the target equals this call's second child, contains(x, "r") returns r-1-0.
        if(this.equals(fcall)){
            founds.add(startPath + "-" + "0");
        }else{
            for(int i=0;i<functionCalls.size();i++){
                founds.addAll(functionCalls.get(i).contains(fcall,startPath + "-" + String.valueOf(i)));
            }
        }
        return founds;
    }
    public ArrayList<String> contains(List<jsFunctionContext> fcalls, String startPath){
        ArrayList<String> founds=new ArrayList<String>();
        // Looks for fcalls as a contiguous run among this call's children, then repeats the search
        // in every child. Example: children A, B, C and fcalls B, C give len1 2 and len2 1; the
        // window starting at 1 matches and adds path-1.
        if(functionCalls.size()>=fcalls.size()){
            int len1=functionCalls.size()-1;
            int len2=fcalls.size()-1;
            // With equal sizes only a whole-list match is possible, reported as -0.
            if(len1==len2){
                if(functionCalls.equals(fcalls)){
                    founds.add(startPath + "-" + "0");
                }
            }else{
                // An empty fcalls matches at every window start, from 0 up to the number of
                // children.
                for(int i=0;i<=len1-len2;i++){
                    if(functionCalls.subList(i, i+len2+1).equals(fcalls)) founds.add(startPath + "-" + i);
                }
            }
        }
        for(int i=0;i<functionCalls.size();i++){
            founds.addAll(functionCalls.get(i).contains(fcalls,startPath + "-" + String.valueOf(i)));
        }

        return founds;
    }
    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same fields as equals, so equal calls hash alike; hashing the nested list
        // recurses through the whole call tree.
        hash = 67 * hash + (this.myScript != null ? this.myScript.hashCode() : 0);
        hash = 67 * hash + (this.functionCalls != null ? this.functionCalls.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final jsFunctionContext other = (jsFunctionContext) obj;
        if (this.myScript != other.myScript && (this.myScript == null || !this.myScript.equals(other.myScript))) {
            return false;
        }
        if (this.functionCalls != other.functionCalls && (this.functionCalls == null || !this.functionCalls.equals(other.functionCalls))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return startTime + " " + this.getFunctionName();
    }

    public boolean hasErrors(){
        if(errors!=null){
            if(errors.size()>0) {
                return true;
            } else return false;
        }else return false;
    }
    public boolean hasWarnings(){
        for(INetworkCall netCall:netCalls){
            // Looks only at this call's own network calls; a state of ERROR or WARNING counts.
            if (netCall.getState().equals("ERROR") || netCall.getState().equals("WARNING")) return true;
       }
        return false;
    }
    public boolean hasWarningsInDepth(int maxDepth){
        // maxDepth 1 checks only this call, 2 adds its direct nested calls, and 0 or less returns
        // false.
        if(maxDepth>0){
            for(INetworkCall netCall:netCalls){
                if (netCall.getState().equals("ERROR") || netCall.getState().equals("WARNING")) return true;
            }
            //warnings in nested calls
            for(jsFunctionContext fc: functionCalls){
                if(fc.hasWarningsInDepth(maxDepth-1)) return true;
            }
        }
        return false;
    }
    public boolean hasErrorsInDepth(int maxDepth){
        if(maxDepth>0){
            //errors
            if(errors!=null && errors.size()>0) return true;

            for(jsFunctionContext fc: functionCalls){
                if(fc.hasErrorsInDepth(maxDepth-1)) return true;
            }
        }
        return false;
    }
}
