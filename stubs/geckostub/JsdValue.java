package geckostub;

import org.htmlunit.corejs.javascript.JSFunction;
import org.htmlunit.corejs.javascript.Scriptable;
import org.mozilla.interfaces.jsdIObject;
import org.mozilla.interfaces.jsdIProperty;
import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's jsd value (JavaXPCOM jsdIValue): a this-object (its class name) or an
 * event handler (its script). Properties are not listed.
 */
class JsdValue implements jsdIValue, jsdIObject {

	private final Object value;

	JsdValue(Object value) {
		this.value = value;
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public jsdIValue getValue() {
		return this;
	}

	public long getJsType() {
		return value instanceof org.htmlunit.corejs.javascript.Function ? 3 : value == null ? 4 : 5;
	}

	public String getJsClassName() {
		return value instanceof Scriptable ? ((Scriptable) value).getClassName() : null;
	}

	public String getJsFunctionName() {
		return getScript() == null ? "" : getScript().getFunctionName();
	}

	public boolean getBooleanValue() {
		return false;
	}

	public double getDoubleValue() {
		return 0;
	}

	public int getIntValue() {
		return 0;
	}

	public String getStringValue() {
		return String.valueOf(value);
	}

	public jsdIObject getObjectValue() {
		return this;
	}

	public int getPropertyCount() {
		return 0;
	}

	public void getProperties(jsdIProperty[][] propArray, long[] length) {
		propArray[0] = new jsdIProperty[0];
		length[0] = 0;
	}

	public jsdIProperty getProperty(String name) {
		return null;
	}

	/** The handler's script; an on-attribute handler not yet compiled gets one of its own text. */
	public jsdIScript getScript() {
		if (value instanceof JSFunction)
			return GeckoEngine.jsd.script(((JSFunction) value).getDescriptor());
		if (value instanceof org.htmlunit.javascript.host.event.EventHandler) {
			String text = String.valueOf(((Scriptable) value).getDefaultValue(String.class));
			return new JsdScript(text.substring("function ".length(), text.indexOf('(')), text);
		}
		return null;
	}
}
