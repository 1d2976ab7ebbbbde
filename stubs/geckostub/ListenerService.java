package geckostub;

import java.util.ArrayList;
import java.util.List;

import org.htmlunit.corejs.javascript.Function;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.javascript.host.event.EventTarget;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIEventListenerInfo;
import org.mozilla.interfaces.nsIEventListenerService;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's event listener service (JavaXPCOM nsIEventListenerService): the page's
 * own handlers of a node, its on-handler (attribute or property) and its listeners, by type. The
 * listeners the project added through nsIDOMEventTarget are not the page's and are left out.
 */
class ListenerService implements nsIEventListenerService {

	private static final String[] TYPES = { "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove",
			"mouseout", "keypress", "keydown", "keyup", "select", "change", "submit", "reset", "focus", "blur", "input",
			"load", "unload" };

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public nsIEventListenerInfo[] getListenerInfoFor(nsIDOMEventTarget eventTarget, long[] count) {
		final List<nsIEventListenerInfo> infos = new ArrayList<nsIEventListenerInfo>();
		GeckoEngine.ui(() -> {
			EventTarget target = (EventTarget) ((EngineNode) eventTarget).node.getScriptableObject();
			for (String type : TYPES) {
				List<Object> handlers = new ArrayList<Object>();
				handlers.add(target.getEventHandler(type));
				handlers.addAll(target.getEventListenersContainer().getListeners(type, true));
				handlers.addAll(target.getEventListenersContainer().getListeners(type, false));
				for (Object handler : handlers)
					if (handler instanceof Function && !(handler instanceof GeckoEngine.JavaListener))
						infos.add(info(type, handler));
			}
		});
		if (count != null)
			count[0] = infos.size();
		return infos.toArray(new nsIEventListenerInfo[infos.size()]);
	}

	private static nsIEventListenerInfo info(final String type, final Object handler) {
		return new nsIEventListenerInfo() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public String getType() {
				return type;
			}

			public nsISupports getDebugObject() {
				return new JsdValue(handler);
			}
		};
	}
}
