// Stand-in for the XULRunner (Gecko) engine and its JavaXPCOM objects; not the real engine (see README).
package geckostub;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.Script;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.html.BaseFrameElement;
import org.htmlunit.html.DomChangeEvent;
import org.htmlunit.html.DomChangeListener;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlAttributeChangeEvent;
import org.htmlunit.html.HtmlAttributeChangeListener;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.JavaScriptEngine;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.htmlunit.javascript.background.JavaScriptJob;
import org.htmlunit.javascript.background.JavaScriptJobManager;
import org.htmlunit.javascript.host.event.Event;
import org.htmlunit.javascript.host.event.EventTarget;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.htmlunit.javascript.host.event.MouseEvent;
import org.htmlunit.util.UrlUtils;
import org.mozilla.interfaces.nsIDOMEvent;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIWebBrowser;
import org.mozilla.xpcom.Mozilla;

/**
 * Stand-in for the XULRunner (Gecko) engine that JavaXPCOM gave the project: binds an SWT Browser
 * to an HtmlUnit page. After each load the SWT browser completes, the engine loads the same URL;
 * the user's DOM events in the view are sent back (type, xpath, field value) and dispatched at the
 * same node of the engine's page. Timers and XHR jobs run on the SWT UI thread.
 */
public class GeckoEngine implements nsIWebBrowser {

	private static final Map<Browser, GeckoEngine> engines = new IdentityHashMap<Browser, GeckoEngine>();
	static Display display;
	static final Jsd jsd = new Jsd();
	/** HtmlUnit's own log is kept quiet: script errors reach the jsd error hook instead. */
	private static final Logger log = Logger.getLogger("org.htmlunit");

	/** Event types the view sends back: those EventReq listens for. */
	private static final String VIEW_SCRIPT = "(function(){var T=['click','dblclick','mousedown','mouseup','mouseover',"
			+ "'mousemove','mouseout','keypress','keydown','keyup','select','change','submit','reset','focus','blur'];"
			+ "function xp(n){var p='';while(n&&n.nodeType!=9){var i=1;for(var s=n.previousSibling;s;s=s.previousSibling)"
			+ "if(s.nodeName==n.nodeName)i++;p='/'+n.nodeName.toLowerCase()+'['+i+']'+p;n=n.parentNode;}return p;}"
			+ "function wire(w,pre){try{if(w.__gecko)return;w.__gecko=1;}catch(e){return;}"
			+ "T.forEach(function(t){w.addEventListener(t,function(e){var n=e.target;if(!n||n.nodeType!=1)return;"
			+ "geckoEvent(t,pre+xp(n),'value' in n?String(n.value):null,'checked' in n?!!n.checked:null);},true);});"
			+ "var f=w.document.querySelectorAll('iframe,frame');for(var i=0;i<f.length;i++)(function(fr){"
			+ "var p=pre+xp(fr)+'|';fr.addEventListener('load',function(){wire(fr.contentWindow,p);});"
			+ "wire(fr.contentWindow,p);})(f[i]);}wire(window,'');})();";

	private final Browser browser;
	final WebClient webClient;
	private final WebWindow top;
	private final EngineWindow window;
	/** DOMSubtreeModified listeners of the outer window: told of every DOM change of the page. */
	final List<nsIDOMEventListener> domListeners = new CopyOnWriteArrayList<nsIDOMEventListener>();
	private static final Map<nsIDOMEventListener, JavaListener> javaListeners = new IdentityHashMap<nsIDOMEventListener, JavaListener>();

	/** The one nsIWebBrowser of an SWT Browser, made on the first call. */
	public static nsIWebBrowser getWebBrowser(Browser browser) {
		GeckoEngine engine = engines.get(browser);
		if (engine == null) {
			engine = new GeckoEngine(browser);
			engines.put(browser, engine);
		}
		return engine;
	}

	private GeckoEngine(Browser browser) {
		this.browser = browser;
		if (display == null) {
			Mozilla mozilla = Mozilla.getInstance();
			mozilla.registerService("@mozilla.org/js/jsd/debugger-service;1", jsd);
			mozilla.registerComponent("2fd6b7f6-eb8c-4f32-ad26-113f2c02d0fe", () -> jsd.observer());
			mozilla.registerService("@mozilla.org/eventlistenerservice;1", new ListenerService());
			mozilla.registerService("@mozilla.org/observer-service;1", HttpObservers.service);
		}
		display = browser.getDisplay();
		log.setLevel(Level.OFF);
		webClient = new WebClient(BrowserVersion.FIREFOX);
		// Stylesheets and images are loaded, as Gecko did, and no response comes from a cache: every
		// request of the page reaches the connection, whose HTTP observers hear it and its response.
		webClient.getOptions().setDownloadImages(true);
		webClient.getCache().setMaxSize(0);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		webClient.getOptions().setPopupBlockerEnabled(true);
		webClient.setJavaScriptErrorListener(new SilentJavaScriptErrorListener());
		// No background thread: due timers and XHR jobs are run by the UI thread loop below.
		webClient.setJavaScriptEngine(new JavaScriptEngine(webClient) {
			public void registerWindowAndMaybeStartEventLoop(WebWindow webWindow) {
			}

			public Script compile(HtmlPage page, Scriptable scope, String source, String sourceName, int startLine) {
				jsd.startLine = startLine;
				try {
					return super.compile(page, scope, source, sourceName, startLine);
				} finally {
					jsd.startLine = -1;
				}
			}
		});
		((JavaScriptEngine) webClient.getJavaScriptEngine()).getContextFactory().setDebugger(jsd);
		new HttpObservers.Connection(webClient);
		top = webClient.getCurrentWindow();
		window = new EngineWindow(this, top);
		load("about:blank");

		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				// The engine fetches the URL again as a fresh GET, so its page can differ from the
				// one the view shows, whereas Gecko's DOM is the shown page.
				load(GeckoEngine.this.browser.getUrl());
				GeckoEngine.this.browser.execute(VIEW_SCRIPT);
			}
		});
		new BrowserFunction(browser, "geckoEvent") {
			public Object function(Object[] args) {
				viewEvent((String) args[0], (String) args[1], (String) args[2], (Boolean) args[3]);
				return null;
			}
		};
		display.timerExec(20, new Runnable() {
			public void run() {
				if (GeckoEngine.this.browser.isDisposed()) {
					engines.remove(GeckoEngine.this.browser);
					webClient.close();
					return;
				}
				runDueJobs();
				GeckoEngine.this.browser.getDisplay().timerExec(20, this);
			}
		});
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public nsIDOMWindow getContentDOMWindow() {
		return window;
	}

	private void load(String url) {
		jsd.newPage();
		try {
			webClient.getPage(top, new WebRequest(UrlUtils.toUrlUnsafe(url)));
		} catch (Exception e) {
			System.err.println("Engine could not load " + url + ": " + e);
			return;
		}
		Page page = top.getEnclosedPage();
		if (page instanceof HtmlPage) {
			DomModified modified = new DomModified();
			((HtmlPage) page).addDomChangeListener(modified);
			((HtmlPage) page).addHtmlAttributeChangeListener(modified);
		}
	}

	/** Runs the timers and XHR jobs that are due, on the UI thread. */
	private void runDueJobs() {
		for (WebWindow webWindow : new ArrayList<WebWindow>(webClient.getWebWindows())) {
			JavaScriptJobManager manager = webWindow.getJobManager();
			// At most 50 due jobs run per window per 20 ms tick, where Gecko runs every timer once
			// it is due.
			for (int i = 0; i < 50; i++) {
				JavaScriptJob job = manager.getEarliestJob();
				if (job == null || job.getTargetExecutionTime() > System.currentTimeMillis())
					break;
				manager.runSingleJob(job);
			}
		}
	}

	/** A user event of the view: the field's value is set and the event dispatched at the same node. */
	private void viewEvent(String type, String xpath, String value, Boolean checked) {
		DomNode node = find(xpath);
		if (node == null)
			return;
		final Scriptable element = node.getScriptableObject();
		Event event;
		// Coordinates, modifiers and key codes of the user's event are not carried over: every
		// mouse event is a left button press with detail 1, and every key event has key code 0.
		if (type.startsWith("mouse") || type.endsWith("click"))
			event = new MouseEvent(node, type, false, false, false, MouseEvent.BUTTON_LEFT, 1);
		else if (type.startsWith("key"))
			event = new KeyboardEvent(node, type, 0, false, false, false);
		else
			event = new Event(node, type);
		((JavaScriptEngine) webClient.getJavaScriptEngine()).getContextFactory().call(cx -> {
			try {
				if (value != null && !value.equals(ScriptableObject.getProperty(element, "value")))
					ScriptableObject.putProperty(element, "value", value);
				if (checked != null)
					ScriptableObject.putProperty(element, "checked", checked);
			} catch (Exception e) {
			}
			return null;
		});
		((DomElement) node).fireEvent(event);
	}

	/** The node at an EventReq-style xpath; "frame xpath|inner xpath" for a node inside a frame. */
	private DomNode find(String path) {
		DomNode node = (DomNode) top.getEnclosedPage();
		for (String part : path.split("\\|")) {
			if (node instanceof BaseFrameElement)
				node = (DomNode) ((BaseFrameElement) node).getEnclosedPage();
			for (String step : part.substring(1).split("/")) {
				if (node == null)
					return null;
				String name = step.substring(0, step.indexOf('['));
				int index = Integer.parseInt(step.substring(step.indexOf('[') + 1, step.length() - 1));
				DomNode found = null;
				for (DomNode child : node.getChildren())
					if (child instanceof DomElement && child.getNodeName().equalsIgnoreCase(name) && --index == 0) {
						found = child;
						break;
					}
				node = found;
			}
		}
		return node;
	}

	/** Runs on the UI thread: at once there, else waits for it. */
	static void ui(Runnable run) {
		if (Display.getCurrent() == display)
			run.run();
		else if (!display.isDisposed())
			display.syncExec(run);
	}

	/** Listener added through nsIDOMEventTarget, by HtmlUnit's event target. */
	static void addEventListener(EventTarget target, String type, nsIDOMEventListener listener, boolean useCapture) {
		if (target == null)
			return;
		ui(() -> {
			JavaListener function = javaListeners.get(listener);
			if (function == null) {
				function = new JavaListener(listener);
				javaListeners.put(listener, function);
			}
			target.addEventListener(type, function, useCapture);
		});
	}

	static void removeEventListener(EventTarget target, String type, nsIDOMEventListener listener, boolean useCapture) {
		if (target == null)
			return;
		ui(() -> {
			JavaListener function = javaListeners.get(listener);
			if (function != null)
				target.removeEventListener(type, function, useCapture);
		});
	}

	/** The project's listener as an event handler of the page; it is no page script. */
	static class JavaListener extends BaseFunction {
		private final nsIDOMEventListener listener;

		JavaListener(nsIDOMEventListener listener) {
			this.listener = listener;
		}

		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			final Event event = (Event) args[0];
			try {
				// The event has only a type and a target here, unlike a Gecko event object.
				listener.handleEvent(new nsIDOMEvent() {
					public nsISupports queryInterface(String iid) {
						return this;
					}

					public String getType() {
						return event.getType();
					}

					public nsIDOMEventTarget getTarget() {
						return wrap(event.getTarget());
					}
				});
			} catch (RuntimeException e) {
				// An exception from the project's listener is printed and goes no further.
				e.printStackTrace();
			}
			return null;
		}
	}

	static nsIDOMEventTarget wrap(Object scriptable) {
		if (scriptable instanceof org.htmlunit.javascript.host.Window)
			return new EngineWindow(null, ((org.htmlunit.javascript.host.Window) scriptable).getWebWindow());
		return EngineNode.wrap(((org.htmlunit.javascript.HtmlUnitScriptable) scriptable).getDomNodeOrDie());
	}

	/** Tells the outer window's DOMSubtreeModified listeners of each change of the page. */
	private class DomModified implements DomChangeListener, HtmlAttributeChangeListener {
		/**
		 * Listeners get null rather than a mutation event, unlike Gecko.
		 */
		private void fire() {
			for (nsIDOMEventListener listener : domListeners)
				listener.handleEvent(null);
		}

		public void nodeAdded(DomChangeEvent event) {
			fire();
		}

		public void nodeDeleted(DomChangeEvent event) {
			fire();
		}

		public void attributeAdded(HtmlAttributeChangeEvent event) {
			fire();
		}

		public void attributeRemoved(HtmlAttributeChangeEvent event) {
			fire();
		}

		public void attributeReplaced(HtmlAttributeChangeEvent event) {
			fire();
		}
	}
}
