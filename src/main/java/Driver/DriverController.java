package Driver;

import UserSession.UIEvent;
import UserSession.UIPrecondition;
import UserSession.UserSession_2;

import garriLor.Start;
import garriLor.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays recorded events in the Start Session window's browser. Start's loop calls doNextEvent on
 * the UI thread each time a click is enabled: by Start's timer, by the semaphore going GREEN (when
 * the driver is paced by the semaphore) or by a single step.
 */
public class DriverController {

	/**
	 * One run for the whole process: every field here is static. setEventsToRun replaces the list
	 * and rewinds to the first event.
	 */
	private static List<UIEvent> eventsToRun = new ArrayList<UIEvent>();
	private static int nextIndex = 0;
	/**
	 * Set only by StartEvents and cleared once the list runs out. While false, nextEvent enables
	 * nothing.
	 */
	private static boolean running = false;
	private static boolean driverBySemaphore = false;

	/**
	 * Events run session by session, each session's events in its own order.
	 */
	public static void setSessionsToRun(List<UserSession_2> sessions) {
		List<UIEvent> events = new ArrayList<UIEvent>();
		for (UserSession_2 session : sessions)
			events.addAll(session.getAllEventsList());
		setEventsToRun(events);
	}

	/**
	 * The list is copied, so later ticks and unticks do not change a run in progress.
	 */
	public static void setEventsToRun(List<UIEvent> events) {
		eventsToRun = new ArrayList<UIEvent>(events);
		nextIndex = 0;
	}

	public static void StartSessions() {
		StartEvents();
	}

	/**
	 * By the semaphore the first event runs at once and each GREEN enables the next one; otherwise
	 * Start's timer enables one every setDriverTimer ms.
	 */
	public static void StartEvents() {
		running = true;
		gui.updateDriverLog("Driver started: " + eventsToRun.size() + " events");
		// StartEvents toggles Start's timer, so a timer left on is switched off first.
		Start.StopEvents();
		if (driverBySemaphore)
			nextEvent();
		else
			Start.StartEvents();
	}

	/**
	 * Sets the next event's preconditions and dispatches it at its xpath. Returns false when no
	 * event is left: the run ends and Start's timer is switched off.
	 */
	public static Boolean doNextEvent() {
		// An empty list ends the run on the first call. "Driver ended" is logged only once,
		// because running is cleared here.
		if (nextIndex >= eventsToRun.size()) {
			if (running)
				gui.updateDriverLog("Driver ended");
			running = false;
			Start.StopEvents();
			return false;
		}
		UIEvent event = eventsToRun.get(nextIndex);
		// Advanced before the dispatch, so an event that throws or is not found is not tried
		// again.
		nextIndex++;
		// nextIndex is already one past the event, so the log counts from 1. The event at index 2
		// of 10 shows as "3/10".
		String line = nextIndex + "/" + eventsToRun.size() + " " + event.getName() + " " + event.getTag() + " " + event.getXpath();
		Object found = null;
		try {
			// Browser.evaluate answers the script's returned value, and a JS true arrives as
			// Boolean.TRUE. An exception leaves found null, which is logged as NOT FOUND.
			found = gui.browser.evaluate(script(event));
		} catch (Exception ex) {
			System.err.println(ex);
		}
		if (Boolean.TRUE.equals(found))
			gui.updateDriverLog(line);
		else {
			gui.updateDriverLog(line + " NOT FOUND");
			// A missing node starts nothing in the page, so no GREEN would follow.
			if (driverBySemaphore && running)
				nextEvent();
		}
		gui.setProgressBarParams(nextIndex, eventsToRun.size());
		return true;
	}

	/**
	 * The page script: each precondition is matched, in the order it was recorded, with the next
	 * form field of the same kinds the recorder reads (inputs, selects, textareas of the page,
	 * then of its iframes and frames) whose xpath it names; then the event is dispatched at the
	 * first node of the page or its frames found by its xpath with its tag. Answers whether the
	 * node was found. A field's value reaches the engine's page with an event of the view at that
	 * field, so each field set gets a "select" event, which pages seldom handle.
	 */
	private static String script(UIEvent event) {
		StringBuilder pre = new StringBuilder("[");
		for (UIPrecondition precondition : event.getPreconditions()) {
			// A comma goes before every entry but the first, because until one is added the
			// builder holds only "[".
			pre.append(pre.length() > 1 ? "," : "");
			pre.append("[" + quote(precondition.getXpath()) + "," + quote(precondition.getTag()) + "," + quote(precondition.getValue()) + "]");
		}
		pre.append("]");
		// Each precondition takes the first field at or after k whose own xpath finds it, so every
		// field is used at most once and in order. A precondition with no such field is skipped
		// and k stays where it was. Fields are listed per document as all inputs, then selects,
		// then textareas. An input without a type attribute is never a field. XPathResult type 9
		// is FIRST_ORDERED_NODE_TYPE and 7 is ORDERED_NODE_SNAPSHOT_TYPE. A dispatched submit
		// event does not send a form, so submit() follows unless a handler cancelled the event.
		return "var pre = " + pre + ", name = " + quote(event.getName()) + ", xpath = " + quote(event.getXpath()) + ", tag = " + quote(event.getTag()) + ";\n"
				+ "var docs = [document], types = ['radio', 'checkbox', 'text', 'password', 'file', 'hidden'];\n"
				+ "['iframe', 'frame'].forEach(function(t) { var f = document.getElementsByTagName(t); for (var i = 0; i < f.length; i++) if (f[i].contentDocument) docs.push(f[i].contentDocument); });\n"
				+ "function find(d, x, t) { try { var n = d.evaluate(x, d, null, 9, null).singleNodeValue; return n && String(n.tagName).toUpperCase() == String(t).toUpperCase() ? n : null; } catch (e) { return null; } }\n"
				+ "var fields = [];\n"
				+ "docs.forEach(function(d) { ['INPUT', 'SELECT', 'TEXTAREA'].forEach(function(t) { var r = d.evaluate('//' + t, d, null, 7, null);\n"
				+ "  for (var i = 0; i < r.snapshotLength; i++) { var n = r.snapshotItem(i); if (t != 'INPUT' || types.indexOf(n.getAttribute('type')) >= 0) fields.push([d, n]); } }); });\n"
				+ "var k = 0;\n"
				+ "pre.forEach(function(p) { for (var j = k; j < fields.length; j++) { var n = fields[j][1]; if (find(fields[j][0], p[0], p[1]) != n) continue; k = j + 1;\n"
				+ "  var type = n.getAttribute('type');\n"
				+ "  if (type == 'checkbox' || type == 'radio') n.checked = p[2] == 'true'; else if (type != 'file') n.value = p[2];\n"
				+ "  n.dispatchEvent(new n.ownerDocument.defaultView.Event('select'));\n"
				+ "  return; } });\n"
				+ "var node = null;\n"
				+ "for (var i = 0; i < docs.length && !node; i++) node = find(docs[i], xpath, tag);\n"
				+ "if (!node) return false;\n"
				+ "var view = node.ownerDocument.defaultView, evt;\n"
				+ "if (/^(click|dblclick|mouse)/.test(name)) evt = new view.MouseEvent(name, {bubbles: true, cancelable: true, view: view});\n"
				+ "else if (/^key/.test(name)) evt = new view.KeyboardEvent(name, {bubbles: true, cancelable: true, view: view});\n"
				+ "else if (name == 'focus' || name == 'blur') evt = new view.FocusEvent(name, {view: view});\n"
				+ "else evt = new view.Event(name, {bubbles: true, cancelable: true});\n"
				+ "if (node.dispatchEvent(evt) && name == 'submit' && node.tagName.toUpperCase() == 'FORM') node.submit();\n"
				+ "return true;";
	}

	/**
	 * Backslashes are escaped first, so the ones added for quotes and line breaks are not doubled:
	 * it's becomes 'it\'s'. null gives the JS null, not the text "null".
	 */
	private static String quote(String text) {
		if (text == null)
			return "null";
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isDriverBySemaphore() {
		return driverBySemaphore;
	}

	/**
	 * Chosen in the driver panel: true paces the driver by the semaphore, false by Start's timer.
	 */
	public static void setDriverBySemaphore(boolean bySemaphore) {
		driverBySemaphore = bySemaphore;
	}

	/**
	 * Called by the semaphore on GREEN (from its own thread): enables the next click while a run
	 * is on, and wakes Start's loop so it sees it.
	 */
	public static void nextEvent() {
		// A GREEN that comes before Run or after the run ended enables no click.
		if (!running)
			return;
		Start.enableClick();
		// Display.wake may be called from other threads, which is why the semaphore's own thread
		// can use it here.
		Start.display.wake();
	}
}
