package geckostub;

import org.htmlunit.WebWindow;
import org.htmlunit.html.DomNode;
import org.htmlunit.javascript.host.event.EventTarget;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for a XULRunner DOM window (JavaXPCOM nsIDOMWindow, nsIDOMEventTarget): an HtmlUnit
 * window. The outer window of a browser (engine set) is one object across page loads.
 */
class EngineWindow implements nsIDOMWindow, nsIDOMEventTarget {

	private final GeckoEngine engine;
	private final WebWindow webWindow;

	EngineWindow(GeckoEngine engine, WebWindow webWindow) {
		this.engine = engine;
		this.webWindow = webWindow;
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public nsIDOMDocument getDocument() {
		return EngineNode.wrap((DomNode) webWindow.getEnclosedPage());
	}

	public void addEventListener(String type, nsIDOMEventListener listener, boolean useCapture) {
		if (engine != null && type.equals("DOMSubtreeModified"))
			engine.domListeners.add(listener);
		else
			GeckoEngine.addEventListener((EventTarget) webWindow.getScriptableObject(), type, listener, useCapture);
	}

	public void removeEventListener(String type, nsIDOMEventListener listener, boolean useCapture) {
		if (engine != null && type.equals("DOMSubtreeModified"))
			engine.domListeners.remove(listener);
		else
			GeckoEngine.removeEventListener((EventTarget) webWindow.getScriptableObject(), type, listener, useCapture);
	}
}
