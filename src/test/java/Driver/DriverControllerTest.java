/*
 * Records a session with the REC Trace window against a page served from a temporary folder. It
 * then loads the saved session into the Start Session window and replays it through the driver
 * panel. The test's HTTP server serves the page and keeps each /echo query in `sent`, so a test
 * can see which field values a replayed Send click reached the page with. The class setup records
 * the session, checks the saved sequences, opens Start Session and loads the .dat file. Each test
 * ticks the sessions it runs and unticks them at its end, so the next test starts with empty run
 * lists. Widgets are found by the text of a neighbouring label or button, or by a table's headers,
 * and read on the UI thread through AppHarness.ui.
 */
package Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import UserSession.UIEvent;
import UserSession.UserSession_2;

import garriLor.Start;
import garriLor.gui;
import garriLor.recSessionGui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import testutil.AppHarness;

/**
 * A session recorded with REC Trace, replayed by the Start Session window's driver panel. The page's
 * send button reads every field and sends them in an XHR that the test's server keeps.
 */
public class DriverControllerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static HttpServer server;
	/**
	 * Set once by the class setup: the save folder, the page's address and the recorded
	 * Trace_0.dat file that tests read back or load.
	 */
	static String save, url, dat;
	/**
	 * Copy-on-write because the server's handler thread adds queries while the test thread counts,
	 * iterates and clears the list; a loop over it reads a snapshot.
	 */
	static final List<String> sent = new CopyOnWriteArrayList<String>();

	/**
	 * v() returns `checked` for checkboxes and radios and `value` otherwise. send() joins name,
	 * cb, r1, sel, ta and the iframe's inner field with '-' into the /echo query. b1 only rewrites
	 * the div; b2 sends.
	 */
	static final String PAGE = "<!DOCTYPE html><html><head><script>\n"
			+ "function v(id) { var n = document.getElementById(id); return n.type == 'checkbox' || n.type == 'radio' ? n.checked : n.value; }\n"
			+ "function send() { var x = new XMLHttpRequest(); x.open('GET', 'echo?' + [v('name'), v('cb'), v('r1'), v('sel'), v('ta'),"
			+ " frames[0].document.getElementById('inner').value].join('-')); x.send(); }\n"
			+ "</script></head><body>\n"
			+ "<form><input type='text' id='name' value='Ann'><input type='checkbox' id='cb' checked><input type='radio' name='r' id='r1'>"
			+ "<input type='radio' name='r' id='r2' checked><select id='sel'><option value='x'>X</option><option value='y' selected>Y</option></select>"
			+ "<textarea id='ta'>notes</textarea></form>\n"
			+ "<button id='b1' onclick=\"document.getElementById('out').innerHTML = 'other'\">Other</button><button id='b2' onclick='send()'>Send</button>\n"
			+ "<div id='out'>-</div><iframe src='frame.html'></iframe></body></html>";
	/**
	 * FILLED follows from fill('Zed', false, 'r1', 'x', 'memo', 'typed'): Zed, cb false, r1 now
	 * checked so true, sel x, ta memo, inner typed. DEFAULT is the page's own state: Ann, cb
	 * checked, r1 false because r2 is checked, option y selected, notes, in1.
	 */
	static final String FILLED = "Zed-false-true-x-memo-typed", DEFAULT = "Ann-true-false-y-notes-in1";

	@BeforeClass
	public static void recordThenOpenStartSession() throws Exception {
		File dir = tmp.newFolder("page");
		Files.write(new File(dir, "index.html").toPath(), PAGE.getBytes());
		Files.write(new File(dir, "frame.html").toPath(), "<!DOCTYPE html><html><body><input type='text' id='inner' value='in1'></body></html>".getBytes());
		server = AppHarness.serve(dir);
		// Each request keeps only its query string. It answers 200 with a length of -1, which
		// HttpServer sends as no body.
		server.createContext("/echo", ex -> {
			sent.add(ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		save = tmp.newFolder("save").getPath();
		url = AppHarness.baseUrl(server) + "index.html";
		AppHarness.start("none", url, "Trace", save, "stubs/graphviz");

		// REC Trace: "Other", then the fields filled and "Send"; Stop closes it under "Sequence_1".
		AppHarness.press(Start.shell, "REC Trace");
		// Clicks b1 in the recording window's browser until its Events counter leaves "0", so the
		// page's events are being heard before recording starts.
		ready(recSessionGui.shell, "b1", () -> !"0".equals(labelAfter(recSessionGui.shell, "Events:")));
		AppHarness.press(recSessionGui.shell, "Start Session");
		// After Start Session one b1 click is expected to show as exactly one event.
		view(recSessionGui.shell, "b1");
		AppHarness.waitForUi(() -> "1".equals(labelAfter(recSessionGui.shell, "Events:")), 10000);
		// Presses whatever button follows "Automatic Add" among its parent's children.
		AppHarness.ui(() -> AppHarness.press((Button) next(recSessionGui.shell, Button.class, "Automatic Add", 1)));
		// Each field change fires a change event, so the recorder sees the values that will be
		// replayed before the Send click.
		fill(recSessionGui.browser, "'Zed', false, 'r1', 'x', 'memo', 'typed'");
		view(recSessionGui.shell, "b2");
		AppHarness.waitForUi(() -> "1".equals(labelAfter(recSessionGui.shell, "Events:")), 10000);
		AppHarness.press(recSessionGui.shell, "Stop Session");
		dat = save + "\\Trace_0.dat";
		// Reading the file back checks that the recording stored two sequences, the default one
		// and the one Stop closed.
		assertEquals("[Sequence, Sequence_1]", read(dat).getAllSequences().toString());

		AppHarness.press(Start.shell, "Start Session");
		// The Start Session window's shell is only known to exist once gui.shell is set.
		AppHarness.waitFor(() -> gui.shell != null, 20000);
		load(dat);
	}

	@AfterClass
	public static void close() {
		AppHarness.quit();
		server.stop(0);
	}

	@Test
	public void replaySetsTheRecordedFieldsBeforeEachEvent() throws Exception {
		// the fields back to the page's own values, as a user sets them, and sent as they are
		fill(gui.browser, "'Ann', true, 'r2', 'y', 'notes', 'in1'");
		// the sends of an earlier test's last replayed click land before the list is cleared
		AppHarness.sleep(500);
		// Cleared only after the pause, so late sends from a previous run do not count here.
		sent.clear();
		// Clicks Send until two queries arrive; the loop below then checks that both carry the
		// page's own values.
		ready(gui.shell, "b2", () -> sent.size() >= 2);
		AppHarness.sleep(500);
		for (String fields : sent)
			assertEquals(DEFAULT, fields);
		// The semaphore label must show IDLE before Run, or the replay may start on a busy page.
		AppHarness.waitForUi(() -> shows("IDLE"), 10000);
		sent.clear();
		tick(session("Trace_0"), true);
		// A 200 ms timer steps through both events quickly; the log below must list them in order
		// with their xpaths.
		setText("Timer (ms):", "200");
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("Driver ended"), 20000);
		assertTrue(log(), log().startsWith("Driver started: 2 events\n1/2 click BUTTON /html[1]/body[1]/button[1]\n"
				+ "2/2 click BUTTON /html[1]/body[1]/button[2]\n"));
		assertEquals("2/2", AppHarness.ui(() -> progress().getSelection() + "/" + progress().getMaximum()));
		// the view's copy of the page and the engine's both send the fields the driver set
		AppHarness.waitFor(() -> sent.size() == 2, 10000);
		// Both sends carry FILLED, so the driver set the recorded fields before replaying the Send
		// click.
		assertEquals(Arrays.asList(FILLED, FILLED), sent);
		tick(session("Trace_0"), false);
	}

	/** Ticks add a list's events once however often its row is ticked again; unticks take them out. */
	@Test
	public void runListsKeepEachEventOnce() {
		Table sessions = AppHarness.ui(() -> table("Session|Author|Events"));
		Table sequences = AppHarness.ui(() -> table("Num|Sequence|Events"));
		Table events = AppHarness.ui(() -> table("Num|Event|Tag|Type|Xpath|Text"));
		int row = session("Trace_0");
		tick(row, true);
		// Counters read "session events|sequence events|events"; ticking Trace_0 adds its 2
		// events.
		assertEquals("2|0|0", counters());
		// Picking the session row (null leaves its box as is) and ticking Sequence_1, twice over,
		// must add its event once.
		for (int i = 0; i < 2; i++) {
			pick(sessions, row, null);
			pick(sequences, 1, true);
		}
		pick(sequences, 0, true);
		// Ticking Sequence then gives 2: one event from each sequence, not 3.
		assertEquals("2|2|0", counters());
		pick(sequences, 1, false);
		assertEquals("2|1|0", counters());
		// Sequence_1 is selected so the events table lists its events; ticking event 0 twice must
		// count it once.
		for (int i = 0; i < 2; i++) {
			pick(sequences, 1, null);
			pick(events, 0, true);
		}
		assertEquals("2|1|1", counters());
		pick(events, 0, false);
		// Unticking each list in turn brings every counter back to 0.
		tick(row, false);
		pick(sequences, 0, false);
		assertEquals("0|0|0", counters());
	}

	/** A missing node is logged and passed, by a step or the semaphore; Stop stops the timer; the list's end ends the run. */
	@Test
	public void driverPassesAMissingNodeAndEndsWithTheList() throws Exception {
		UserSession_2 missing = read(dat);
		missing.setName("Missing");
		UIEvent first = missing.getAllEventsList().get(0);
		// No button[9] exists on the page, so the first replayed click cannot find its node.
		first.setXpath("/html[1]/body[1]/button[9]");
		// The altered copy is serialized under a new name so it loads as a separate session beside
		// Trace_0.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(save + "\\Missing.dat"))) {
			out.writeObject(missing);
		}
		load(save + "\\Missing.dat");
		tick(session("Missing"), true);
		// Expected log: the missing node is logged NOT FOUND and the run still goes on to event 2
		// and ends.
		String run = "Driver started: 2 events\n1/2 click BUTTON /html[1]/body[1]/button[9] NOT FOUND\n"
				+ "2/2 click BUTTON /html[1]/body[1]/button[2]\nDriver ended\n";

		setText("Timer (ms):", "2000");
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("NOT FOUND"), 10000);
		AppHarness.press(gui.shell, "Stop");
		// 3 s is longer than the 2000 ms timer, so if "2/2" is still absent, Stop halted the
		// timer.
		AppHarness.sleep(3000);
		assertTrue(log(), !log().contains("2/2"));
		AppHarness.press(gui.shell, "Step");
		AppHarness.waitFor(() -> log().contains("2/2"), 10000);
		AppHarness.press(gui.shell, "Step");
		AppHarness.waitFor(() -> log().contains("ended"), 10000);
		// A third Step after the end must add nothing: the log still equals `run` exactly.
		AppHarness.press(gui.shell, "Step");
		AppHarness.sleep(500);
		assertEquals(run, log());

		// With By Semaphore on, the next event waits for the page to go quiet instead of the
		// timer.
		AppHarness.press(gui.shell, "By Semaphore");
		AppHarness.waitForUi(() -> shows("IDLE"), 10000);
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("ended"), 20000);
		// The whole log equals `run` again, so a new run replaces the previous run's log.
		assertEquals(run, log());
		AppHarness.press(gui.shell, "By Semaphore");
		tick(session("Missing"), false);
	}

	/** Stop and Run again keep the timer's pace: the stopped run's timer clicks no more. */
	@Test
	public void runAfterStopKeepsTheTimersPace() {
		tick(session("Trace_0"), true);
		setText("Timer (ms):", "3000");
		AppHarness.press(gui.shell, "Run");
		// Run at t=0, Stop at t=1 s, Run again at t=2 s. The first run's timer would click at t=3
		// s, yet nothing shows at t=3.8 s. The new run's click is due at t=5 s, inside the next
		// wait.
		AppHarness.sleep(1000);
		AppHarness.press(gui.shell, "Stop");
		AppHarness.sleep(1000);
		AppHarness.press(gui.shell, "Run");
		AppHarness.sleep(1800);
		assertTrue(log(), !log().contains("2/2"));
		AppHarness.waitFor(() -> log().contains("2/2"), 5000);
		AppHarness.press(gui.shell, "Stop");
		tick(session("Trace_0"), false);
	}

	static UserSession_2 read(String file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (UserSession_2) in.readObject();
		}
	}

	/** Clicks a page button of the window until the click is heard. */
	static void ready(Shell shell, String id, java.util.function.BooleanSupplier heard) {
		// Up to 50 tries 300 ms apart, about 15 s, then fails.
		for (int i = 0; i < 50; i++) {
			view(shell, id);
			AppHarness.sleep(300);
			if (AppHarness.ui(() -> heard.getAsBoolean()))
				return;
		}
		throw new AssertionError("the page's events are not heard");
	}

	static void view(Shell shell, String id) {
		// Only the Start Session shell uses gui.browser; any other shell gets the recording
		// window's browser.
		AppHarness.ui(() -> (shell == gui.shell ? gui.browser : recSessionGui.browser).execute("document.getElementById('" + id + "').click()"));
	}

	/** Fills the fields as a user does: each change reaches the page with an event of its field. */
	static void fill(Browser browser, String values) {
		// radio names the id of the radio to check. Each node's checked or value is set, then a
		// bubbling change event is sent. The last field lives in the iframe's document.
		AppHarness.ui(() -> browser.execute("function fill(name, cb, radio, sel, ta, inner) { var d = document;"
				+ " [[d, 'name', name], [d, 'cb', cb], [d, radio, true], [d, 'sel', sel], [d, 'ta', ta], [frames[0].document, 'inner', inner]].forEach(function(f) {"
				+ " var n = f[0].getElementById(f[1]); if (n.type == 'checkbox' || n.type == 'radio') n.checked = f[2]; else n.value = f[2];"
				+ " n.dispatchEvent(new Event('change', {bubbles: true})); }); }\n"
				+ "fill(" + values + ");"));
	}

	static void load(String file) {
		// The file path goes into the Text that follows the "Session file or session list:" label.
		setText("Session file or session list:", file);
		AppHarness.press(gui.shell, "Load Session");
	}

	static int session(String name) {
		return AppHarness.ui(() -> {
			Table sessions = table("Session|Author|Events");
			for (int i = 0; i < sessions.getItemCount(); i++)
				if (sessions.getItem(i).getText(0).equals(name))
					return i;
			// -1 when no row has that name.
			return -1;
		});
	}

	static void tick(int row, boolean check) {
		pick(AppHarness.ui(() -> table("Session|Author|Events")), row, check);
	}

	/** A row picked, or its box ticked or unticked, as the table reports it. */
	static void pick(Table table, int index, Boolean check) {
		AppHarness.ui(() -> AppHarness.pick(table, index, check));
	}

	static String counters() {
		return AppHarness.ui(() -> labelAfter(gui.shell, "Session events:") + "|" + labelAfter(gui.shell, "Sequence events:") + "|"
				+ labelAfter(gui.shell, "Events:"));
	}

	static boolean shows(String label) {
		// True when any Label in the window carries exactly that text.
		return AppHarness.find(gui.shell, Label.class, label) != null;
	}

	static Control next(Shell shell, Class<? extends Control> type, String text, int d) {
		// Throws if no control has that text or if the offset runs past the parent's children.
		Control c = AppHarness.find(shell, type, text);
		List<Control> kids = Arrays.asList(c.getParent().getChildren());
		return kids.get(kids.indexOf(c) + d);
	}

	static String labelAfter(Shell shell, String text) {
		return ((Label) next(shell, Label.class, text, 1)).getText();
	}

	static void setText(String label, String value) {
		AppHarness.ui(() -> ((Text) next(gui.shell, Label.class, label, 1)).setText(value));
	}

	static Table table(String columns) {
		// Breadth-first walk: each Composite's children are appended to the list as it is scanned.
		// A Table matches when all its headers, joined by "|", equal `columns`; otherwise the
		// result is null.
		List<Control> all = new ArrayList<Control>(AppHarness.children(gui.shell));
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof Table) {
				List<String> names = new ArrayList<String>();
				for (TableColumn column : ((Table) all.get(i)).getColumns())
					names.add(column.getText());
				if (String.join("|", names).equals(columns))
					return (Table) all.get(i);
			}
			if (all.get(i) instanceof Composite)
				all.addAll(AppHarness.children((Composite) all.get(i)));
		}
		return null;
	}

	static ProgressBar progress() {
		// The progress bar is the control right after the Stop button, and the log is the one
		// after that.
		return (ProgressBar) next(gui.shell, Button.class, "Stop", 1);
	}

	/** The driver log, beside the progress bar. */
	static String log() {
		return AppHarness.ui(() -> ((Text) next(gui.shell, Button.class, "Stop", 2)).getText());
	}
}
