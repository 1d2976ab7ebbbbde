package MozillaBrowser;

import DalbeFen.jsDebugger;

import EventMonitor.EventReq;
import EventMonitor.Semaphore;
import EventMonitor.Model.ISemaphoreListener;
import EventMonitor.Model.IUserEventListener;

import NetMonitor.NetworkMonitor;
import NetMonitor.Model.INetworkMonitor;

import geckostub.GeckoEngine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIWebBrowser;

/**
 * Wraps one SWT Browser and its XULRunner web browser: the JS debugger, the user event capture
 * (EventReq), the page state (Semaphore) and the network monitor, joined together.
 */
public class MozBrowser {

	private Browser browser;
	private nsIWebBrowser webBrowser;
	private jsDebugger mozDebugger = new jsDebugger();
	private EventReq eventReq;
	private Semaphore semaphore;
	private NetworkMonitor netMonitor;
	private List<ILocationChangeListener> locationListeners = new ArrayList<ILocationChangeListener>();

	public MozBrowser(Browser browser) {
		this.browser = browser;
		// The XULRunner browser behind the SWT one. getWindow and getDocument read from it on
		// every call.
		webBrowser = GeckoEngine.getWebBrowser(browser);
		netMonitor = new NetworkMonitor();
		// EventReq registers itself for location changes.
		eventReq = new EventReq(this);
		// Needs webBrowser to be set above, because getWindow reads it.
		semaphore = new Semaphore(getWindow());
		// The semaphore hears page loads, user events, script activity and network calls, and
		// EventReq in turn hears the semaphore.
		addLocationChangeListener(semaphore);
		eventReq.addEventListener(semaphore);
		mozDebugger.addjsObserver(semaphore);
		netMonitor.addNetObserver(semaphore);
		semaphore.addListener(eventReq);
		// The engine has loaded the page when the browser's own load completes.
		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				notifyLocationChange();
			}
		});
	}

	/**
	 * Listeners are told in the order they were added, before the debugger re-enumerates the
	 * scripts of the new page.
	 */
	private void notifyLocationChange() {
		// A copy, so a listener may add listeners while it is being told.
		for (ILocationChangeListener listener : new ArrayList<ILocationChangeListener>(locationListeners))
			listener.notifyLocationChange();
		// Scripts are enumerated only once the debugger has been switched on.
		if (mozDebugger.getJsEnumerator() != null)
			mozDebugger.notifyLocationChange();
	}

	public jsDebugger getMozDebugger() {
		return mozDebugger;
	}

	public void addEventListener(IUserEventListener listener) {
		eventReq.addEventListener(listener);
	}

	public void removeEventListener(IUserEventListener listener) {
		eventReq.removeEventListener(listener);
	}

	public void addNetObserver(INetworkMonitor observer) {
		netMonitor.addNetObserver(observer);
	}

	public void addSemaphoreListener(ISemaphoreListener listener) {
		semaphore.addListener(listener);
	}

	public void addLocationChangeListener(ILocationChangeListener listener) {
		locationListeners.add(listener);
	}

	/** Switches the network monitor on or off. */
	public void startStopMonitor() {
		netMonitor.startStopMonitor();
	}

	public nsIWebBrowser getBrowser() {
		return webBrowser;
	}

	public nsIDOMWindow getWindow() {
		return webBrowser.getContentDOMWindow();
	}

	public nsIDOMDocument getDocument() {
		return getWindow().getDocument();
	}
}
