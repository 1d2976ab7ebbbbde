package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIScript: only the members this project calls. */
public interface jsdIScript extends nsISupports {
	long getTag();
	String getFileName();
	String getFunctionName();
	String getFunctionSource();
	long getBaseLineNumber();
	long getLineExtent();
	long getCallCount();
	long getMaxRecurseDepth();
	double getMinExecutionTime();
	double getMaxExecutionTime();
	double getTotalExecutionTime();
	double getTotalOwnExecutionTime();
	long pcToLine(long pc, long pcmap);
}
