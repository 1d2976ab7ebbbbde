package geckostub;

import org.htmlunit.corejs.javascript.JSDescriptor;
import org.htmlunit.corejs.javascript.debug.DebuggableScript;
import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's jsd script (JavaXPCOM jsdIScript): one compiled function or top-level
 * script of the page, with its text, its first line in its file, and its profile data. A pc is a
 * line number of the file; pcToLine(pc, 2) gives the line's index within the function's text
 * plus 2.
 */
class JsdScript implements jsdIScript {

	private static long tags;

	private final long tag = ++tags;
	private final String name;
	private final String source;
	private final String fileName;
	private final boolean function;
	private final long baseLine;
	private long callCount;
	private long maxRecurseDepth;
	private double minTime;
	private double maxTime;
	private double totalTime;
	private double ownTime;

	JsdScript(DebuggableScript view, JsdScript parent, int startLine) {
		function = view.isFunction();
		source = ((JSDescriptor<?>) view).getRawSource();
		String functionName = view.getFunctionName();
		name = !function ? "" : functionName == null || functionName.isEmpty() ? "anonymous" : functionName;
		// HtmlUnit names a script "script in <url> from (line, column) ..." or "<event> in <url>".
		String sourceName = view.getSourceName();
		int in = sourceName.lastIndexOf(" in ");
		String file = in < 0 ? sourceName : sourceName.substring(in + 4);
		file = file.contains(" from (") ? file.substring(0, file.indexOf(" from (")) : file;
		// Java writes file:/path where the browser shows file:///path.
		fileName = file.startsWith("file:/") && !file.startsWith("file://") ? "file://" + file.substring(5) : file;
		if (parent == null)
			baseLine = startLine >= 0 ? startLine : function ? 0 : 1;
		else {
			int at = Math.max(0, parent.source.indexOf(source));
			baseLine = parent.baseLine + parent.source.substring(0, at).split("\n", -1).length - 1;
		}
	}

	JsdScript(String name, String source) {
		this.name = name;
		this.source = source;
		fileName = "";
		function = true;
		baseLine = 0;
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}

	boolean isFunction() {
		return function;
	}

	void called(int depth) {
		callCount++;
		maxRecurseDepth = Math.max(maxRecurseDepth, depth);
	}

	void returned(double time, double own) {
		minTime = minTime == 0 || time < minTime ? time : minTime;
		maxTime = Math.max(maxTime, time);
		totalTime += time;
		ownTime += own;
	}

	void clearProfile() {
		callCount = maxRecurseDepth = 0;
		minTime = maxTime = totalTime = ownTime = 0;
	}

	public long getTag() {
		return tag;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFunctionName() {
		return name;
	}

	public String getFunctionSource() {
		return source;
	}

	public long getBaseLineNumber() {
		return baseLine;
	}

	public long getLineExtent() {
		return source.split("\n", -1).length;
	}

	public long getCallCount() {
		return callCount;
	}

	public long getMaxRecurseDepth() {
		return maxRecurseDepth;
	}

	public double getMinExecutionTime() {
		return minTime;
	}

	public double getMaxExecutionTime() {
		return maxTime;
	}

	public double getTotalExecutionTime() {
		return totalTime;
	}

	public double getTotalOwnExecutionTime() {
		return ownTime;
	}

	/** pcmap 2 (pretty printed): the line's index within the function's text, plus 2. */
	public long pcToLine(long pc, long pcmap) {
		return pcmap == 2 ? pc - baseLine + 2 : pc;
	}
}
