/*
 * Checks controller rules directly on objects the running window created, fetched from the gui
 * instance by reflection instead of driving them by clicks. Setup starts the program on a local
 * file page, waits until the window's "Stop" button exists, starts a session and reads the
 * eventController and MozillaBrowser fields. Each test calls controller, enumerator or manager
 * methods on the UI thread through AppHarness.ui, feeding synthetic UserEvents and proxy scripts,
 * then reads the files or table rows that result. All tests share that one session and its tables,
 * so assertions look only at the last rows.
 */
package garriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DalbeFen.JSScriptEnumerator;

import EventMonitor.EventController;
import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.MozBrowser;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.interfaces.jsdIScript;

import testutil.AppHarness;
import velleTo.velleToManager;

/**
 * Rules of the Start Session window's controllers, on the objects the window made: coverage points,
 * tag selection, sequence naming and the session reports.
 */
public class SessionRulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static EventController controller;
	static MozBrowser mozBrowser;
	static String dir;

	@BeforeClass
	public static void open() throws Exception {
		dir = tmp.getRoot().getPath();
		File page = tmp.newFile("page.html");
		Files.writeString(page.toPath(), "<!DOCTYPE html><html><body>rules</body></html>");
		// The temporary root is also the program's save folder, so the reports below land in dir.
		AppHarness.start("none", page.toURI().toString(), "Rules", dir, "stubs/graphviz");
		AppHarness.waitForUi(() -> AppHarness.find(Start.shell, Button.class, "Start Session") != null, 10000);
		AppHarness.press(Start.shell, "Start Session");
		AppHarness.waitFor(() -> gui.shell != null, 20000);
		// The window is whole once its last panel is built.
		AppHarness.waitForUi(() -> AppHarness.find(gui.shell, Button.class, "Stop") != null, 20000);
		AppHarness.press(gui.shell, "Start Session");
		controller = (EventController) field("eventController");
		mozBrowser = (MozBrowser) field("MozillaBrowser");
	}

	@AfterClass
	public static void close() {
		AppHarness.quit();
	}

	static Object field(String name) throws Exception {
		// Reads a private field of the window instance Start.newgui; renaming that field breaks
		// this lookup.
		Field f = gui.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Start.newgui);
	}

	static jsdIScript script(String file, String name) {
		// Proxy that answers only the four getters; any other method returns null, which throws
		// NullPointerException if that method returns a primitive.
		return (jsdIScript) Proxy.newProxyInstance(jsdIScript.class.getClassLoader(), new Class[] { jsdIScript.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getFileName": return file;
					case "getFunctionName": return name;
					case "getFunctionSource": return "function " + name + "() {}";
					case "getLineExtent": return 1L;
					default: return null;
					}
				});
	}

	static UserEvent event(String text) {
		// A click on the first button with the given text; its end time is set just after its
		// start.
		UserEvent e = new UserEvent(System.nanoTime(), "click", "BUTTON", "submit", "", text, "/html[1]/body[1]/button[1]");
		e.setEndTime(System.nanoTime());
		return e;
	}

	static String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	/** The rows of the window's sequence table, as "name|tags". */
	static List<String> sequenceRows() {
		List<String> rows = new ArrayList<String>();
		// Column 1 is the name and column 4 the unheaded fifth column that holds the tag names.
		for (TableItem item : table("Num|Name|Calls|Tags|").getItems())
			rows.add(item.getText(1) + "|" + item.getText(4));
		return rows;
	}

	static Table table(String column) {
		return GuiTest.table(gui.shell, column);
	}

	@Test
	public void coveragePointsPadNewModulesAndDeltaReportsSplitRows() throws Exception {
		String report = AppHarness.ui(() -> {
			JSScriptEnumerator enumerator = new JSScriptEnumerator();
			// A fresh enumerator is attached and coverage cleared, so only the scripts below are
			// counted.
			mozBrowser.getMozDebugger().setJsEnumerator(enumerator);
			controller.clearJSCoverage();
			// Trace: point 1 has found 1 (f); points 2 and 3 have found 3 (f, g, h); nothing runs,
			// so executed stays 0.
			enumerator.enumerateScript(script("a.js", "f"));
			controller.notifyEventStarted(event("1"));
			enumerator.enumerateScript(script("b.js", "g"));
			enumerator.enumerateScript(script("b.js", "h"));
			controller.notifyEventStarted(event("2"));
			controller.reportCoverageWithDelta(dir + "/cov.txt");
			controller.notifyEventStarted(event("3"));
			controller.reportCoverageWithDelta(dir + "/delta.txt");
			return read(dir + "/delta.txt");
		});
		// A blank line follows rows 2 and 3, where the two reports were taken.
		assertTrue(report, report.startsWith("Global coverage;\njsFound;jsExecuted\n1;0\n3;0\n\n3;0\n\n"));
		// b.js, first seen at the second point, is padded with one zero row for the first.
		assertTrue(report, report.contains("Module b.js;\njsFound;jsExecuted\n0;0\n2;0\n\n2;0\n\n"));
		assertTrue(report, report.contains("Module a.js;\njsFound;jsExecuted\n1;0\n1;0\n\n1;0\n\n"));
		// Each report lists only the scripts added since the one before.
		String added = read(dir + "/cov_AddedList.txt");
		assertTrue(added, added.contains(" f(a.js)\n") && added.contains("3 ") && added.contains(" g(b.js)\n") && added.contains(" h(b.js)\n"));
		assertFalse(read(dir + "/delta_AddedList.txt").contains("(a.js)"));
		assertTrue(new File(dir + "/delta_Executed_AddedList_Filtered.txt").isFile());
	}

	@Test
	public void tickedTagsMarkOnlyTheNextSequenceAdded() throws Exception {
		List<String> rows = AppHarness.ui(() -> {
			// The duplicate login is not added twice, which is why the tag table ends with 2 rows.
			controller.addTag("login");
			controller.addTag("login");
			controller.addTag("cart");
			// Ticks login and cart, then unticks login, leaving only cart ticked.
			controller.addCurrentTag(0);
			controller.addCurrentTag(1);
			controller.removeCurrentTag(0);
			// Without events nothing is added and the ticked tags stay for the next sequence.
			controller.addNewSequence("Empty");
			UserEvent e = event("a");
			controller.notifyEventStarted(e);
			controller.notifyEventTerminated(e);
			// Cart takes the ticked cart tag; Plain, added after it, gets no tags.
			controller.addNewSequence("Cart");
			e = event("b");
			controller.notifyEventStarted(e);
			controller.notifyEventTerminated(e);
			controller.addNewSequence("Plain");
			List<String> out = sequenceRows();
			out.add(String.valueOf(table("Num|Tag").getItemCount()));
			return out;
		});
		assertEquals(Arrays.asList("Cart|cart", "Plain|", "2"), rows.subList(rows.size() - 3, rows.size()));
	}

	@Test
	public void sequencesWithTheSameNameAreNumberedAndReported() throws Exception {
		String path = dir + "/naming/";
		new File(path).mkdir();
		String summary = AppHarness.ui(() -> {
			// A separate manager writing into the naming folder gets three sequences with the same
			// name, each holding one event and tag "t".
			velleToManager manager = new velleToManager(path);
			for (String text : new String[] { "x", "y", "z" })
				manager.addNewVelleTo("Login", new ArrayList<IEvent>(Arrays.asList(event(text))), new ArrayList<String>(Arrays.asList("t")));
			manager.setSessionName("S");
			manager.reportSessionSummary();
			return read(path + "Summary.txt");
		});
		assertTrue(summary, summary.startsWith("SESSION S\nSEQUENCE 0\nName: Login\nStart image: Sequence_0.jpg\nEnd image: Sequence_1.jpg\nUser events: 1\n click BUTTON submit /html[1]/body[1]/button[1]\n"));
		// Repeats of a name are numbered by their order: Login, Login_1, Login_2.
		assertTrue(summary, summary.contains("SEQUENCE 1\nName: Login_1\n") && summary.contains("SEQUENCE 2\nName: Login_2\n"));
		String diagram = read(path + "Login_2(3Level).xml");
		assertTrue(diagram, diagram.contains("<Name>Login_2</Name>") && diagram.contains("<string>t</string>"));
		assertTrue(diagram, diagram.contains("<testo>BUTTON</testo>") && diagram.contains("<testo>return from BUTTON "));
		assertTrue(new File(path + "Login_1(Module).xml").isFile());
		assertTrue(read(path + "EventFlowGraph.txt").contains("- EVENTS CLUSTERED AS Login :"));
	}

	/** Under Automatic Add, Stop Session closes the sequence of the last event. */
	@Test
	public void stopSessionClosesTheLastAutomaticSequence() throws Exception {
		List<String> rows = AppHarness.ui(() -> {
			// Each new event under Automatic Add closes the sequence before it, so after b only
			// the sequence for b is still open.
			controller.setAutomaticAdd(true);
			for (String text : new String[] { "a", "b" }) {
				UserEvent e = event(text);
				controller.notifyEventStarted(e);
				controller.notifyEventTerminated(e);
			}
			controller.setAutomaticAdd(false);
			AppHarness.press(AppHarness.find(gui.shell, Button.class, "Stop Session"));
			List<String> out = sequenceRows();
			// A new session is started again so that the other tests keep a running session.
			AppHarness.press(AppHarness.find(gui.shell, Button.class, "Start Session"));
			return out;
		});
		// The name "click-b" is made from the event name and the text of b.
		assertEquals("click-b|", rows.get(rows.size() - 1));
	}
}
