/*
 * Holds a JavaScript function's name, source text, file and line count, with flags for eval code
 * and anonymous functions. equals and hashCode decide when two functions count as the same: by
 * name and file, plus source text for anonymous ones. jsFunctionContext builds its own equality
 * and hashing on these, so they decide when two recorded calls match.
 */
package velleTo;

import java.io.Serializable;

public class jsScript implements Serializable {
    private String functionName;
    private String functionSource;
    private String filename;
    /**
     * Both flags are set only by the constructor; setFunctionName leaves them unchanged.
     */
    private boolean eval;
    private boolean anonymous;
    private long numLines;

    public jsScript(String functionName, String functionSource, String filename, long numLines){
        // functionName must not be null. An empty name is stored as Eval and marks eval code,
        // while a function named anonymous keeps its name and only sets the flag.
        if(functionName.equals("")){
            this.functionName="Eval";
            this.eval=true;
            this.anonymous=false;
        }else{
            if(functionName.equals("anonymous")){
                this.anonymous=true;
            }else{
                this.anonymous=false;
            }
            this.eval=false;
            this.functionName=functionName;
        }
        this.functionSource=functionSource;
        this.filename=filename;
        this.numLines=numLines;

    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionSource() {
        return functionSource;
    }

    public void setFunctionSource(String functionSource) {
        this.functionSource = functionSource;
    }

    public long getNumLines() {
        return numLines;
    }

    public void setNumLines(long numLines) {
        this.numLines = numLines;
    }

    public boolean isEval() {
        return eval;
    }

    public boolean isAnonymous(){
        return anonymous;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + (this.functionName != null ? this.functionName.hashCode() : 0);
        // the source counts only where equals compares it, for anonymous functions
        hash = 79 * hash + (this.anonymous && this.functionSource != null ? this.functionSource.hashCode() : 0);
        hash = 79 * hash + (this.filename != null ? this.filename.hashCode() : 0);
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
        final jsScript other = (jsScript) obj;
        // Anonymous functions share one name, so their source tells them apart; all others, eval
        // code included, are equal when name and file match, whatever their source or line count.
        // Example: two anonymous functions in one file with different bodies differ, while two
        // eval scripts from that file are equal.
        if (this.anonymous){
            if ((this.functionName == null) ? (other.functionName != null) : !this.functionName.equals(other.functionName)) {
                return false;
            }
            if ((this.functionSource == null) ? (other.functionSource != null) : !this.functionSource.equals(other.functionSource)) {
                return false;
            }
            if ((this.filename == null) ? (other.filename != null) : !this.filename.equals(other.filename)) {
                return false;
            }
        }else{
            if ((this.functionName == null) ? (other.functionName != null) : !this.functionName.equals(other.functionName)) {
                return false;
            }
            if ((this.filename == null) ? (other.filename != null) : !this.filename.equals(other.filename)) {
                return false;
            }
        }
        return true;
    }

}
