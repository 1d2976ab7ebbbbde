package DalbeFen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import velleTo.jsScript;

import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIScriptEnumerator;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

/**
 * Keeps two per-file views: every script seen, and the scripts that returned, together with the
 * lines they ran.
 */
public class JSScriptEnumerator implements jsdIScriptEnumerator, IjsFunctionCallListener,Serializable{

    // This array contains all javascript default event handlers
    private static String[] events = {	"load",
						"click",
						"dblclick",
						"mousedown",
						"mouseup",
						"mouseover",
						"mousemove",
						"mouseout",
						"keypress",
						"keydown",
						"keyup",
						"select",
						"change",
						"submit",
						"reset",
						"focus",
						"blur"

    };


    /**
     * Keys are script file names; each list holds scripts kept unique by jsScript.equals.
     */
    protected Map<String, List<jsScript>> allScripts= new HashMap(); 				// This structure has a jsScript list for every script file
    protected Map<String, List<jsScript>> allExecutedScripts= new HashMap(); 		// This structure has a jsScript list for every executed script file
    /**
     * Keyed by the instance first stored in allExecutedScripts; get() maps an equal copy back to
     * that instance before lookups.
     */
    protected Map<jsScript, TreeSet<Long>> lineExecutedMap= new HashMap();  		// This tree set holds the executed lines to a specific jsScript
    private boolean enabled=true;

    public JSScriptEnumerator(){
        super();
    	this.allScripts= new HashMap();
        this.allExecutedScripts= new HashMap();
        this.lineExecutedMap= new HashMap();
    }

     /**
      * When disabled, new scripts and executed lines are ignored; data already gathered stays and
      * can still be queried.
      */
     public void setEnabled(boolean state){
            this.enabled=state;
     }


	private void addScript(jsScript script) {
		if (this.enabled){
			// A script already listed for its file, by equals, is not added twice.
			if(this.allScripts.containsKey(script.getFilename())){
				if (!this.allScripts.get(script.getFilename()).contains(script))
					this.allScripts.get(script.getFilename()).add(script);
			}
			else{
				List<jsScript>list = new ArrayList<jsScript>();
				list.add(script);
				this.allScripts.put(script.getFilename(), list);
			}
		}
	}


	/**
	 * Returns the stored instance equal to script, or null if it was never recorded as executed.
	 */
	private jsScript get(jsScript script) {
		if (this.allExecutedScripts.containsKey(script.getFilename())){
			if (this.allExecutedScripts.get(script.getFilename()).contains(script)){
				int index=this.allExecutedScripts.get(script.getFilename()).indexOf(script);
				return this.allExecutedScripts.get(script.getFilename()).get(index);
			}
		}
		return null;
	}


	/**
	 * This method () will be invoked everytime a script is initialized by mozilla
	 * (when a script is enumerated)
	 * @param script
	 */
	public void enumerateScript(jsdIScript script){
		// File names containing x-jsd or XULRunner are skipped and never counted.
		if(!script.getFileName().contains("x-jsd") && !script.getFileName().contains("XULRunner")){
			jsScript tmpScript = new jsScript(script.getFunctionName() ,script.getFunctionSource(), script.getFileName(), script.getLineExtent());
			addScript(tmpScript);
		}
	}


	/**
	 * Returns the total number of jsScripts
	 * @return
	 */
	public int getTotalAllScripts(){
		int total = 0;
		// For each file
		for (Iterator it = this.allScripts.values().iterator(); it.hasNext(); ) {
			List scriptList = (List)it.next();
			total += scriptList.size();
		}

		return total;
	}

        /**
	 * Returns the total number of jsScripts, excluding jS event handlers
	 * @return
	 */
	public int getTotalAllScriptsFiltered(){
		int total = 0;
		// For each file
		for (Iterator it = this.allScripts.values().iterator(); it.hasNext(); ) {
                    List<jsScript> scriptList = (List<jsScript>)it.next();
                    for (jsScript script: scriptList) {
                    // A script is a handler when its function name is exactly "on" plus an entry
                    // of events, e.g. "onclick"; the match is case-sensitive, so "onClick" still
                    // counts.
                    boolean isHandler=false;
                            // for each event handler event
                            for (String handler: events) {
                                // if script functionname equals event handler, we don't count it
                                if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                            }
                            // count only scripts which are not handlers
                            if (!isHandler) total++;
				
                        }
			
                }

		return total;
	}

	/**
	 * Returns all analyzed jsScripts of every file
	 * @return
	 */
	public List<jsScript> getTotalAllScriptsList(){
		List<jsScript> outList = new ArrayList<jsScript>();
		// For each file
		for (Iterator it = this.allScripts.values().iterator(); it.hasNext(); ) {
			List scriptList = (List)it.next();
				outList.addAll(scriptList);
				
		}
		return outList;
	}

        /**
	 * Returns all analyzed jsScripts excluding jS event handlers
	 * @return
	 */
	public List<jsScript> getTotalAllScriptsListFiltered(){
		List<jsScript> outList = new ArrayList<jsScript>();
		// For each file
		for (Iterator it = this.allScripts.values().iterator(); it.hasNext(); ) {
                    List <jsScript>scriptList = (List)it.next();
                    for (jsScript script: scriptList) {
                    boolean isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                        }
                        // count only scripts which are not handlers
                        if (!isHandler) outList.add(script);

                        }
		}
		return outList;
	}

        


	/**
	 * Returns all analyzed jsScripts of a script file
	 * Attention: unexecuted scripts do not contain executed lines info.
	 * @param file
	 * @return
	 */
	public List<jsScript> getAllScripts(String file){
		// Null when the file was never enumerated.
		return this.allScripts.get(file);
	}

        /**
	 * Returns all analyzed jsScripts of a script file excluding JS event handlers
	 * Attention: unexecuted scripts do not contain executed lines info.
	 * @param file
	 * @return
	 */
	public List<jsScript> getAllScriptsWithFilter(String file){
		List<jsScript> outList = new ArrayList<jsScript>();
                // file must have been enumerated: the list is iterated without a null check.
                List<jsScript> scriptList = this.allScripts.get(file);
                
                    for (jsScript script: scriptList) {
                    boolean isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                        }
                        // count only scripts which are not handlers
                        if (!isHandler) outList.add(script);

                        }

		return outList;
	}





        /**
         * Returns the number of analyzed jsScripts of a script file without event handlers
         * @param file
         * @return
         */
        public int getAllScriptsFiltered(String file){
        int total=0;
        // As above, file must be a key of allScripts.
        List<jsScript> scriptList = this.allScripts.get(file);

            for (jsScript script: scriptList) {
            boolean isHandler=false;
            // for each event handler event
            for (String handler: events) {
            // if script functionname equals event handler, we don't count it
                if (script.getFunctionName().equals("on" + handler)) isHandler = true;
            }
            // count only scripts which are not handlers
            if (!isHandler) total++;

            }

        return total;
    }






	/**
	 * Returns the script filenames and the number of scripts of every file
	 * @return
	 */
	public List<String[]> getAllScriptFiles(){
		List <String[]>outList = new ArrayList<String[]>();
		// For each file
		for (Iterator it = this.allScripts.keySet().iterator(); it.hasNext(); ) {
			String file=(String)it.next();
			// The third column is left empty to keep the row shape of getAllExecutedScriptFiles,
			// which puts a percentage there.
			outList.add(new String[]{file,String.valueOf(getAllScripts(file).size()),""});
		}
                return outList;
	}

        /**
	 * Returns the script filenames and the number of scripts of every file, excluding jS event handlers
	 * @return
	 */
	public List<String[]> getAllScriptFilesFiltered(){
		List <String[]>outList = new ArrayList<String[]>();
		// For each file
		for (Iterator it = this.allScripts.keySet().iterator(); it.hasNext(); ) {
			String file=(String)it.next();
			outList.add(new String[]{file,String.valueOf(getAllScriptsFiltered(file)),""});
		}
                return outList;
	}

	/**
	 * Returns the number of lines of all scripts of a file
	 * Attention: some lines could be nested in mor than one jsScript, so the total is not exact
	 * @param file
	 * @return
	 */
	public int getAllLinesOfFile(String file){
		int total=0;
		for (jsScript script:getAllScripts(file)){
                    total+=script.getNumLines();
		}
		return total;
	}

       /**
	 * Returns the number of lines of all scripts of a file
	 * Attention: some lines could be nested in mor than one jsScript, so the total is not exact
	 *
         * Attention2: excludes handlers
	 * @param file
	 * @return
	 */
	public int getAllLinesOfFileFiltered(String file){
            int total=0;
            for (jsScript script:getAllScripts(file)){
                    boolean isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                    }
                    // count only scripts which are not handlers
                    if (!isHandler) total+=script.getNumLines();
            }
            return total;
	}


	/**
	 * Calls are ignored; executed lines arrive only with notifyReturnFromFunction.
	 */
	public void notifyNewFunctionCall(jsdIStackFrame frame) { }

	public void notifyReturnFromFunction(jsdIStackFrame frame,Vector executedLines,Vector lineErrors) {
		// Enumerating first gives the file an allScripts entry too, so the coverage percentage
		// always has a script list to divide by.
		this.enumerateScript(frame.getScript());
		// A fresh jsScript is built on each return; addExecutedScript matches it against stored
		// ones by equals.
		jsScript tmpScript = new jsScript(frame.getScript().getFunctionName() ,frame.getScript().getFunctionSource(), frame.getScript().getFileName(), frame.getScript().getLineExtent());
		// Same file-name filter as enumerateScript, so executed scripts are also in allScripts.
		if (!frame.getScript().getFileName().contains("x-jsd") && !frame.getScript().getFileName().contains("XULRunner"))
			addExecutedScript(tmpScript,executedLines);
	}

	public void notifyNoPendingFunctions() {}

	/**
	 * Invariant: every script in allExecutedScripts has a TreeSet in lineExecutedMap, which the
	 * executed-line counters read without a null check.
	 */
	private void addExecutedScript(jsScript script,Vector executedLines) {
		if (this.enabled){
			if(this.allExecutedScripts.containsKey(script.getFilename())){
				if (!this.allExecutedScripts.get(script.getFilename()).contains(script)){
					this.allExecutedScripts.get(script.getFilename()).add(script);
	                // TreeSet drops duplicate line numbers, so executed lines 3, 4, 4 are stored
	                // as {3, 4}.
	                lineExecutedMap.put(script,new TreeSet(executedLines));
				}else{
				// A repeat run merges its lines into the stored set: {3, 4} then {4, 7} gives {3,
				// 4, 7}, size 3.
				TreeSet oldExecutedLines=this.lineExecutedMap.get(get(script));
				oldExecutedLines.addAll(executedLines);
				}
			}
			else{
				List<jsScript>list = new ArrayList<jsScript>();
                 list.add(script);
				this.allExecutedScripts.put(script.getFilename(), list);
				lineExecutedMap.put(script,new TreeSet(executedLines));
			}
		}
	}

	/**
	 * Returns all Executed script filenames and scriptNumber
	 * @return
	 */
	public List<String[]> getAllExecutedScriptFiles(){
		List <String[]>outList = new ArrayList<String[]>();
		// For each file
		for (Iterator it = this.allExecutedScripts.keySet().iterator(); it.hasNext(); ) {
			String file=(String)it.next();
			// Percent of the file's scripts that ran: 3 executed of 12 gives 25.0, stored through
			// String.valueOf(double).
			double perc=(Double.valueOf(getAllExecutedScripts(file).size())/Double.valueOf(getAllScripts(file).size()))*100;
			outList.add(new String[]{file,String.valueOf(getAllExecutedScripts(file).size()),String.valueOf(perc)});
		}
		return outList;
	}



        /**
	 * Returns the total number of executed jsScripts
	 * @return
	 */
	public int getTotalExecutedScripts(){
		int total = 0;
		// For each file
		for (Iterator it = this.allExecutedScripts.values().iterator(); it.hasNext(); ) {
			List scriptList = (List)it.next();
			total += scriptList.size();
		}

		return total;
	}

         /**
	 * Returns the total number of executed jsScripts, excluding jS event handlers
	 * @return
	 */
	public int getTotalExecutedScriptsFiltered(){
		int total = 0;
		// For each file
		for (Iterator it = this.allExecutedScripts.values().iterator(); it.hasNext(); ) {
			List <jsScript>scriptList = (List)it.next();
			for (jsScript script: scriptList) {
                    boolean isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                        }
                        // count only scripts which are not handlers
                        if (!isHandler) total++;

                        }
		}

		return total;
	}

	/**
	 * Returns all executed jsScripts of every file
	 * @return
	 */
	public List<jsScript> getTotalExecutedScriptsList(){
		List<jsScript> outList = new ArrayList<jsScript>();
		// For each file
		for (Iterator it = this.allExecutedScripts.values().iterator(); it.hasNext(); ) {
			List scriptList = (List)it.next();
				outList.addAll(scriptList);
				
		}
		return outList;
	}

       /**
	 * Returns all executed jsScripts of every file
	 * filtered by jS event handlers
	 * @return
	 */
	public List<jsScript> getTotalExecutedScriptsListFiltered(){
		List<jsScript> outList = new ArrayList<jsScript>();
		// For each file
		for (Iterator it = this.allExecutedScripts.values().iterator(); it.hasNext(); ) {
			List <jsScript>scriptList = (List)it.next();
                    for (jsScript script: scriptList) {
                    boolean isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                        }
                        // count only scripts which are not handlers
                        if (!isHandler) outList.add(script);

                        }

				
		}
		return outList;
	}




	/**
	 * Null when no script of that file has returned yet.
	 */
	public List<jsScript> getAllExecutedScripts(String file){
		return this.allExecutedScripts.get(file);
	}

        /**
         * Returns all executed jsScripts in a file, excluding event handlers
         * @param file
         * @return
         */
        public List<jsScript> getAllExecutedScriptsWithFilter(String file){
            List<jsScript> outList =new ArrayList<jsScript> ();
            boolean isHandler=false;
            // file must have executed scripts: the list is iterated without a null check.
            List<jsScript> scriptList = this.allExecutedScripts.get(file);
                for (jsScript script: scriptList) {
                isHandler=false;
                // for each event handler event
                for (String handler: events) {
                // if script functionname equals event handler, we don't count it
                    if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                }
                // count only scripts which are not handlers
                if (!isHandler) outList.add(script);

                }
                return outList;
	}

        /**
         * Returns the number of executed jsScripts in a file, excluding event handlers
         * @param file
         * @return
         */
        public int getAllExecutedScriptsFiltered(String file){
            int total=0;
            boolean isHandler=false;
            List<jsScript> scriptList = this.allExecutedScripts.get(file);
                for (jsScript script: scriptList) {
                isHandler=false;
                // for each event handler event
                for (String handler: events) {
                // if script functionname equals event handler, we don't count it
                    if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                }
                // count only scripts which are not handlers
                if (!isHandler) total++;

                }
                return total;
	}


	/**
	 * Returns all Executed lines of a script file!
	 * Attention: some lines could be nested in more than one jsScript, so total is not exact
	 *
     * @param file
     * @return
     */
	public int getAllExecutedLinesOfFile(String file) {
		int total=0;
		// file must have executed scripts, or the lookup yields null.
		for (jsScript script:this.allExecutedScripts.get(file)){
       		// Counts distinct executed line numbers for this script.
       		TreeSet executedLines=this.lineExecutedMap.get(script);
       		total += executedLines.size();
		}
		return total;
   	}

        /**
         * Returns all Executed lines of a script file, excluding event handlers
         * Attention: some lines could be nested in more than one jsScript, so total is not exact
         * @param file
         * @return
         */
       	public int getAllExecutedLinesOfFileFiltered(String file) {
		int total=0;
                boolean isHandler=false;
		for (jsScript script:this.allExecutedScripts.get(file)){
                    isHandler=false;
                    // for each event handler event
                    for (String handler: events) {
                    // if script functionname equals event handler, we don't count it
                        if (script.getFunctionName().equals("on" + handler)) isHandler = true;
                        }
                        // count only scripts which are not handlers
                        if (!isHandler) {
                            TreeSet executedLines=this.lineExecutedMap.get(script);
                            total += executedLines.size();
                        }
		}
		return total;
   	}
     

	/**
	 * The three maps are cleared together, so lineExecutedMap never holds scripts absent from the
	 * lists.
	 */
	public void clearAllScriptsData() {
		this.allScripts.clear();
                this.allExecutedScripts.clear();
                this.lineExecutedMap.clear();
	}

        /**
         * Delegates XPCOM interface lookups to Mozilla.queryInterface.
         */
        public nsISupports queryInterface(String uuid){
		return Mozilla.queryInterface(this, uuid);
	}
         

}
