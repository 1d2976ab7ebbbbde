package EventMonitor;

import EventMonitor.Model.ISemaphoreListener;
import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.ILocationChangeListener;
import MozillaBrowser.MozBrowser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsIDOMElement;
import org.mozilla.interfaces.nsIDOMEvent;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMNSHTMLFrameElement;
import org.mozilla.interfaces.nsIDOMNamedNodeMap;
import org.mozilla.interfaces.nsIDOMNode;
import org.mozilla.interfaces.nsIDOMNodeList;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIEventListenerInfo;
import org.mozilla.interfaces.nsIEventListenerService;
import org.mozilla.interfaces.nsIServiceManager;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIWebBrowser;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.XPCOMException;

public class EventReq implements ILocationChangeListener, ISemaphoreListener
{
	protected MozBrowser browserContext = null;

	private nsIDOMEventListener bubblinglistener;
	private nsIDOMEventListener capturelistener;

	/** List of event types to capture */
	private static String[] events = { "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
			"keypress", "keydown", "keyup", "select", "change", "submit", "reset", "focus", "blur", "formsubmit",
			"compositionstart", "compositionend" };

	/** The event currently being monitored */
	private UserEvent currentEvent;

	private ArrayList<UserEvent> eventList = new ArrayList<UserEvent>();

	private String type = "***";

	private boolean newEvent = false;

	private Set eventListeners = new HashSet();

	private boolean captureOnGreen = false;

	private nsIEventListenerService eventService = null;

	/**
	 * Constructor
	 * 
	 */
	public EventReq(MozBrowser browser)
	{
		browserContext = browser;

		// Set the event listener
		browserContext.addLocationChangeListener(this);
	}

	/**
	 * Creates an instance of an EventListener service and returns it
	 * 
	 * @return nsIEventListenerService
	 */
	private nsIEventListenerService createEventListenerService()
	{
		try
		{
			nsIServiceManager serviceManager = Mozilla.getInstance().getServiceManager();

			return (nsIEventListenerService) serviceManager.getServiceByContractID(
					"@mozilla.org/eventlistenerservice;1", "{551cac0f-31ed-45e0-8d67-bc0d6e117b31}");
		} catch (XPCOMException xPCOMException)
		{
			System.err.println(xPCOMException.getMessage());

			return null;
		}
	}

	/**
	 * Checks whether the EventListener service has a registered event for the target's node
	 * 
	 * @param target nsIDOMEventTarget
	 * @param handler String
	 * @return boolean
	 */
	private boolean thisTargetHasHandler(nsIDOMEventTarget target, String handler)
	{
		try
		{
			long[] count = null;
			// count is passed as null. The result is read only as the returned array, and a null
			// array means no handler.
			nsIEventListenerInfo[] HandlerList = eventService.getListenerInfoFor(target, count);

			if (HandlerList != null)
			{
				for (nsIEventListenerInfo info : HandlerList)
				{
					if (handler.equals(info.getType()))
					{
						return true;
					}
				}

				return false;
			}

			return false;
		} catch (XPCOMException xpcome)
		{
			System.out.println(xpcome.getMessage());

			return false;
		}
	}

	/**
	 * Gets the handler associated with an event from the EventListener service
	 * 
	 * @param target nsIDOMEventTarget
	 * @param handler String
	 * @return String - the event handler body
	 */
	private String getHandlerBody(nsIDOMEventTarget target, String handler)
	{
		try
		{
			long[] count = null;
			nsIEventListenerInfo[] evtList = eventService.getListenerInfoFor(target, count);

			if (evtList != null)
			{
				for (nsIEventListenerInfo evtInfo : evtList)
				{
					if (evtInfo.getType().equals(handler))
					{
						// Only listeners that expose a debug object yield a body. Others return
						// null, so the caller skips recording.
						nsISupports supp = evtInfo.getDebugObject();
						if (supp != null)
						{
							jsdIValue val = (jsdIValue) supp
									.queryInterface("{9cab158f-dc78-41dd-9d11-79e05cb3f2bd}");

							return val.getScript().getFunctionSource();
						}
					}
				}
			}

			return null;
		} catch (XPCOMException xpcome)
		{
			System.out.println(xpcome.getMessage());

			return null;
		}
	}

	public void captureOnGreen()
	{
		this.captureOnGreen = true;
	}

	/**
	 * Notify the current object of a browser location change and initiates the capture of user events
	 */
	public void notifyLocationChange()
	{
		// Removal comes before capture so the listener objects still stored in the fields are
		// detached before they are replaced.
		this.remove_user_listener();
		this.capture();
	}

	/**
	 * Register an IEventListener to an event
	 * 
	 * @param eventListener
	 */
	public void addEventListener(IUserEventListener eventListener)
	{
		this.eventListeners.add(eventListener);
	}

	/**
	 * Removes an IEventListener to an event
	 * 
	 * @param eventListener
	 */
	public void removeEventListener(IUserEventListener eventListener)
	{
		this.eventListeners.remove(eventListener);
	}

	/**
	 * Creates the capturing and bubbling listeners and registers them for the defined user events on the
	 * browser window and on the windows of every <iframe> and <frame> of the document.
	 * 
	 */

	public void capture()
	{
		nsIWebBrowser webBrowser = browserContext.getBrowser();
		nsIDOMWindow window = browserContext.getWindow();

		nsIDOMEventTarget target = (nsIDOMEventTarget) window
				.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");

		// The service is created once and reused across recaptures. If creation fails it stays
		// null, and every handler lookup will then fail.
		if (this.eventService == null)
		{
			this.eventService = this.createEventListenerService();
		}

		// New listener objects are created on each capture. Whatever was registered earlier must
		// be removed before this point: remove_user_listener reads these fields, so running
		// capture first would orphan the old listeners.
		capturelistener = new nsIDOMEventListener()
		{
			public nsISupports queryInterface(String iid)
			{
				return iid.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}") ? this : null;
			}

			public void handleEvent(nsIDOMEvent event)
			{
				nsIDOMElement el = (nsIDOMElement) event.getTarget()
						.queryInterface("{a6cf9078-15b3-11d2-932e-00805f8add32}");

				nsIDOMNode enode = (nsIDOMNode) event.getTarget()
						.queryInterface("{a6cf907c-15b3-11d2-932e-00805f8add32}");

				String handler = event.getType();

				// When the target has its own handler, it is recorded with its script body. A
				// target with no handler is recorded only for link clicks and submits. Other
				// clicks search the ancestors for a delegated handler.
				if (thisTargetHasHandler(event.getTarget(), handler))
				{
					// Get the Script Body
					String body = getHandlerBody(event.getTarget(), handler);
					if (body != null)
					{
						addEventCall(event, body);
					}

					return;
				} else
				{
					if (event.getType().contentEquals("click"))
					{
						if (enode.getNodeName().contentEquals("A"))
						{
							addEventCall(event, "");
							return;
						}
						// Falls through to the submit check below. That check cannot match a
						// click, so the method simply ends.
						parentListener(event, enode);
					}
					if (event.getType().contentEquals("submit"))
					{
						addEventCall(event, "");
						return;
					}

				}
			}
		};

		bubblinglistener = new nsIDOMEventListener()
		{
			public nsISupports queryInterface(String iid)
			{
				return iid.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}") ? this : null;
			}

			public void handleEvent(nsIDOMEvent event)
			{
				nsIDOMElement el = (nsIDOMElement) event.getTarget()
						.queryInterface("{a6cf9078-15b3-11d2-932e-00805f8add32}");

				// The bubbling listener closes the event that the capture listener opened for this
				// target. It pops the last entry of eventList and fires the terminated
				// notification. newEvent guards against popping from an empty list or closing the
				// same event twice.
				if (thisTargetHasHandler(event.getTarget(), event.getType()) && newEvent)
				{
					currentEvent = eventList.get(eventList.size() - 1);
					eventList.remove(eventList.size() - 1);
					fireEventTerminatedNotification(currentEvent);
					newEvent = false;
				}

				if (event.getType().contentEquals("click"))
				{
					// A click on a link (empty body) or under an ancestor's handler opened an event in
					// the capture phase, so it is closed here even when the target has no handler of
					// its own.
					if (newEvent)
					{
						currentEvent = eventList.get(eventList.size() - 1);
						eventList.remove(eventList.size() - 1);
						fireEventTerminatedNotification(currentEvent);
						newEvent = false;
					}
				}

				if (event.getType().contentEquals("submit") && newEvent)
				{
					currentEvent = eventList.get(eventList.size() - 1);
					eventList.remove(eventList.size() - 1);
					fireEventTerminatedNotification(currentEvent);
					newEvent = false;
				}
			}
		};

		// Only the first events.length - 2 types are registered, so "compositionstart" and
		// "compositionend" are never listened for. The removal loops in remove_user_listener use
		// the same bound and must stay in step with this one.
		for (int i = 0; i < (events.length - 2); i++)
		{
			target.addEventListener(events[i], capturelistener, true);
			target.addEventListener(events[i], bubblinglistener, false);
		}

		// Only iframes and frames directly in the top document are wired. Frames nested inside
		// them get no listeners.
		nsIDOMNodeList iframe = webBrowser.getContentDOMWindow().getDocument()
				.getElementsByTagName("iframe");

		for (int j = 0; j < iframe.getLength(); j++)
		{
			nsIDOMNSHTMLFrameElement dfe = (nsIDOMNSHTMLFrameElement) iframe.item(j)
					.queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");

			nsIDOMWindow iwindow = dfe.getContentWindow();

			nsIDOMEventTarget itarget = (nsIDOMEventTarget) iwindow
					.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");

			for (int i = 0; i < (events.length - 2); i++)
			{
				itarget.addEventListener(events[i], capturelistener, true);
				itarget.addEventListener(events[i], bubblinglistener, false);
			}
		}

		nsIDOMNodeList frame = webBrowser.getContentDOMWindow().getDocument()
				.getElementsByTagName("frame");

		for (int j = 0; j < frame.getLength(); j++)
		{
			System.out.println("frame " + j);

			nsIDOMNSHTMLFrameElement ffe = (nsIDOMNSHTMLFrameElement) frame.item(j)
					.queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");

			nsIDOMWindow fwindow = ffe.getContentWindow();

			nsIDOMEventTarget ftarget = (nsIDOMEventTarget) fwindow
					.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");

			for (int i = 0; i < (events.length - 2); i++)
			{
				ftarget.addEventListener(events[i], capturelistener, true);
				ftarget.addEventListener(events[i], bubblinglistener, false);
			}

		}
	}

	/**
	 * This method implements all defined user events handlers removal, registered earlier using capture() method
	 * 
	 */
	public void remove_user_listener()
	{

		nsIWebBrowser webBrowser = browserContext.getBrowser();

		nsIDOMWindow window = webBrowser.getContentDOMWindow();

		nsIDOMEventTarget target = (nsIDOMEventTarget) window
				.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");

		for (int i = 0; i < (events.length - 2); i++)
		{
			target.removeEventListener(events[i], capturelistener, true);
			target.removeEventListener(events[i], bubblinglistener, false);
		}

		nsIDOMNodeList iframe = webBrowser.getContentDOMWindow().getDocument()
				.getElementsByTagName("iframe");
		for (int j = 0; j < iframe.getLength(); j++)
		{

			nsIDOMNSHTMLFrameElement dfe = (nsIDOMNSHTMLFrameElement) iframe.item(j)
					.queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");
			nsIDOMWindow iwindow = dfe.getContentWindow();
			nsIDOMEventTarget itarget = (nsIDOMEventTarget) iwindow
					.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
			for (int i = 0; i < (events.length - 2); i++)
			{
				itarget.removeEventListener(events[i], capturelistener, true);
				itarget.removeEventListener(events[i], bubblinglistener, false);
			}
		}

		nsIDOMNodeList frame = webBrowser.getContentDOMWindow().getDocument()
				.getElementsByTagName("frame");
		for (int j = 0; j < frame.getLength(); j++)
		{

			nsIDOMNSHTMLFrameElement ffe = (nsIDOMNSHTMLFrameElement) frame.item(j)
					.queryInterface("{d67bd267-f984-4993-b378-95851b71f0a3}");
			nsIDOMWindow fwindow = ffe.getContentWindow();
			nsIDOMEventTarget ftarget = (nsIDOMEventTarget) fwindow
					.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
			for (int i = 0; i < (events.length - 2); i++)
			{
				ftarget.removeEventListener(events[i], capturelistener, true);
				ftarget.removeEventListener(events[i], bubblinglistener, false);
			}
		}
	}

	private void parentListener(nsIDOMEvent event, nsIDOMNode enode)
	{
		// Starts from the parent because the target itself was already checked by the caller. The
		// walk stops at the first ancestor with a readable body, or at "#document" without
		// recording anything.
		enode = enode.getParentNode();

		String handler = event.getType();

		// Walk up the ancestors until one has a handler with a readable body
		while (!enode.getNodeName().equals("#document"))
		{
			nsIDOMEventTarget et = (nsIDOMEventTarget) enode
					.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");

			if (thisTargetHasHandler(et, handler))
			{
				String body = getHandlerBody(et, handler);
				if (body != null)
				{
					addEventCall(event, body);
					return;
				}
			}

			enode = enode.getParentNode();
		}

	}

	/**
	 * Returns an element's absolute DOM path
	 * 
	 * @param node
	 * @return
	 */
	private static String xpath(nsIDOMNode node)
	{
		String AbsPath = "";
		int index = 0;

		// Loop through ancestors of the given element
		while (!node.getNodeName().equals("#document"))
		{
			index = 1;

			String nodename = node.getNodeName();

			// Counting moves node to its first sibling. The parent is the same from any sibling,
			// so climbing from there is still correct. Example: the third of three LI siblings
			// gives "li[3]".
			while (node.getPreviousSibling() != null)
			{
				if (node.getPreviousSibling().getNodeName().equals(nodename))
				{
					index += 1;
				}
				node = node.getPreviousSibling();
			}

			AbsPath = "/" + nodename + '[' + index + ']' + AbsPath;
			node = node.getParentNode();
		}

		// The path uses 1-based positions among same-named siblings, e.g.
		// "/html[1]/body[1]/div[2]", lowercased because DOM names are uppercase here.
		return AbsPath.toLowerCase();
	}

	/**
	 * Generates and adds a brand new {@link UserEvent} to the event list and notifies the subscribed listeners
	 * 
	 * @param event
	 * @param body
	 */
	public void addEventCall(nsIDOMEvent event, String body)
	{

		// Set before the new entry is built, so the bubbling listener knows an open event is
		// waiting on eventList.
		this.newEvent = true;
		type = "***";

		String text = "";

		nsIDOMElement el = (nsIDOMElement) event.getTarget()
				.queryInterface("{a6cf9078-15b3-11d2-932e-00805f8add32}");
		nsIDOMNode enode = (nsIDOMNode) event.getTarget().queryInterface(
				"{a6cf907c-15b3-11d2-932e-00805f8add32}");
		nsIDOMNamedNodeMap attributes = enode.getAttributes();

		// INPUT
		if (enode.getNodeName().equals("INPUT"))
		{
			// type is reset per event: an element without a type attribute gets "***".
			if (attributes.getNamedItem("type") != null)
			{
				type = attributes.getNamedItem("type").getNodeValue();
			}
			if (attributes.getNamedItem("value") != null)
			{
				text = attributes.getNamedItem("value").getNodeValue();
			}
		}
		// BUTTON
		if (enode.getNodeName().equals("BUTTON"))
		{
			if (attributes.getNamedItem("type") != null)
			{
				type = attributes.getNamedItem("type").getNodeValue();
			}
		}
		// A-TAGS
		if (enode.getNodeName().contentEquals("A"))
		{
			text = "A";

			// Link text is "A" followed by each direct text child, joined with '-', e.g. "A-Home".
			// Text inside nested elements is skipped.
			for (int i = 0; i < enode.getChildNodes().getLength(); i++)
			{
				if (enode.getChildNodes().item(i).getNodeName().equals("#text"))
				{
					text = text + "-" + enode.getChildNodes().item(i).getNodeValue();
				}
			}
		}

		// Tag title attribute retrieving
		if (attributes.getNamedItem("title") != null)
		{
			text = attributes.getNamedItem("title").getNodeValue();
		} else if (attributes.getNamedItem("alt") != null)
		{
			text = attributes.getNamedItem("alt").getNodeValue();
		}

		currentEvent = new UserEvent(System.currentTimeMillis(), event.getType(), el.getTagName(), type, body,
				text, xpath(enode));

		eventList.add(currentEvent);

		this.fireEventAddedNotification(currentEvent);
	}

	/**
	 * For each event registered by an {@link IUserEventListener} will be notified
	 * 
	 * @param event The user event just happened
	 */
	private void fireEventAddedNotification(UserEvent event)
	{
		Iterator iterator = this.eventListeners.iterator();

		while (iterator.hasNext())
		{
			((IUserEventListener) iterator.next()).notifyEventStarted(event);
		}
	}

	/**
	 * For each terminated event registered by an {@link IUserEventListener} will be notified
	 * 
	 * @param event The user event finished
	 */
	private void fireEventTerminatedNotification(UserEvent event)
	{
		// The end time is stamped before listeners are notified, so they see the completed
		// duration.
		event.setEndTime(System.currentTimeMillis());

		Iterator iterator = this.eventListeners.iterator();

		while (iterator.hasNext())
		{
			((IUserEventListener) iterator.next()).notifyEventTerminated(event);
		}
	}

	@Override
	public void onStateChange(boolean busy)
	{
		// Recapture happens once, on the first idle state after captureOnGreen() is called. The
		// flag is then cleared.
		if (this.captureOnGreen && !busy)
		{
			// unload current capture
			this.remove_user_listener();

			// load new capture
			this.capture();

			this.captureOnGreen = false;
		}
	}
}
