package org.mozilla.interfaces;

/** Stand-in for XULRunner's JavaXPCOM interface jsdIValue: only the members this project calls. */
public interface jsdIValue extends nsISupports {
	String NS_IJSDIVALUE_IID = "{9cab158f-dc78-41dd-9d11-79e05cb3f2bd}";

	long getJsType();
	String getJsClassName();
	String getJsFunctionName();
	boolean getBooleanValue();
	double getDoubleValue();
	int getIntValue();
	String getStringValue();
	jsdIObject getObjectValue();
	int getPropertyCount();
	void getProperties(jsdIProperty[][] propArray, long[] length);
	jsdIProperty getProperty(String name);
	jsdIScript getScript();
}
