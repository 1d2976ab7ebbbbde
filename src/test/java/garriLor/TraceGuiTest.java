/*
 * Drives the Explore window of one running program against two pages written to temp files, with
 * the debugger switched on once for the whole class. Each test starts from page1 with an empty
 * event table, clicks page elements through script, and waits on the UI thread for the rows the
 * tracer adds. The helpers find tables by the title of their first column and read cells, colours
 * and selections through AppHarness.ui, because SWT widgets may only be touched on the UI thread.
 * Tests that switch the debugger or the Ajax filter off switch them back on, so later tests still
 * get rows.
 */
package garriLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import EventMonitor.Model.IEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.AppHarness;
import velleTo.jsFunctionContext;

/** The Explore window on a page of functions, handlers, a link, a form, a timer and a script error. */
public class TraceGuiTest {

	/**
	 * Exact source of total, used both in page1 and to find the source view later; total(3) runs
	 * the loop for i = 1, 2, 3, so it calls add three times.
	 */
	private static final String TOTAL = "function total(n) {\n  var s = 0;\n  for (var i = 1; i <= n; i++)\n    s = add(s, i);\n  return s;\n}";
	private static String page1, page2;

	/** One program per test class: SWT makes one display in a process. The debugger stays on. */
	@BeforeClass
	public static void openExplore() throws Exception {
		// page2 is written first because page1 links to its URL; the onclick on b2 gives the
		// tracer a user event to record on that page.
		page2 = AppHarness.page("p2.html", "<!DOCTYPE html><html><head><title>Two</title></head><body><p><b id='b2' onclick='this.title=1'>B</b></p></body></html>");
		page1 = AppHarness.page("p1.html", "<!DOCTYPE html><html><head><title>One</title><script>\n" + TOTAL
				+ "\nfunction add(a, b) {\n  return a + b;\n}\nfunction broken() {\n  var x = 1;\n  missing(x);\n}\n</script></head><body>\n"
				+ "<button id='go' onclick='total(3)'>Go</button><button id='err' onclick='broken()'>Err</button>"
				+ "<button id='tm' onclick='setTimeout(function tick() { add(1, 2); }, 100)'>Tm</button><a href='" + page2 + "'>Two</a>\n"
				+ "</body></html>");
		// Arguments in the order main reads them: runtime path, start URL, trace name, save
		// folder, dot folder; page1 is the URL Explore opens.
		AppHarness.start("/x", page1, "Trace", "/tmp", "/usr/bin");
		AppHarness.press(Start.shell, "Explore");
		// The page must be loaded by the engine before the debugger toggle, or its events would
		// not reach the tracer.
		AppHarness.waitForPage(TraceGui.browser, page1);
		// The toggle starts off, so this press turns the debugger on for every test.
		AppHarness.press(TraceGui.shell, "jsDEBUGGER");
	}

	@Before
	public void showPage1() {
		// Navigates only when a test left another page, avoiding a reload of page1 before each
		// test.
		if (!AppHarness.ui(() -> TraceGui.browser.getUrl()).equals(page1))
			AppHarness.ui(() -> TraceGui.browser.setUrl(page1));
		AppHarness.waitForPage(TraceGui.browser, page1);
		// Empties the event table so the row counts each test waits for start at zero.
		AppHarness.press(TraceGui.shell, "Clear");
	}

	@AfterClass
	public static void tearDown() {
		AppHarness.quit();
	}

	@Test
	public void browserShowsPageAndNavigationBarWorks() {
		// The URL field is the Text whose content is the current page's URL.
		final Text url = AppHarness.ui(() -> AppHarness.find(TraceGui.shell, Text.class, page1));
		AppHarness.ui(() -> {
			url.setText(page2);
			// Enter is sent as a KeyDown with a carriage return, the way the navigation bar's
			// listener detects it.
			Event enter = new Event();
			enter.character = SWT.CR;
			url.notifyListeners(SWT.KeyDown, enter);
		});
		AppHarness.waitForPage(TraceGui.browser, page2);
		assertEquals("Two", AppHarness.ui(() -> TraceGui.browser.evaluate("return document.title")));
		// back, forward, stop and reload follow the URL field in the navigation bar
		Control[] bar = AppHarness.ui(() -> url.getParent().getChildren());
		// bar[2] is back, returning to page1.
		press((Button) bar[2]);
		AppHarness.waitForPage(TraceGui.browser, page1);
		// bar[3] is forward, going to page2 again.
		press((Button) bar[3]);
		AppHarness.waitForPage(TraceGui.browser, page2);
		// bar[4] is stop; with page2 already loaded it leaves the page as it is.
		press((Button) bar[4]);
		// The marker lives only in this document, so its absence after reload (bar[5]) shows that
		// a new document was loaded.
		AppHarness.ui(() -> TraceGui.browser.execute("window.before = 1"));
		press((Button) bar[5]);
		AppHarness.waitForUi(() -> TraceGui.browser.evaluate("return window.before") == null, 10000);
		AppHarness.waitForPage(TraceGui.browser, page2);
		// the reloaded page is the one traced
		click("b2");
		AppHarness.waitForUi(() -> rows("Num").size() == 1, 10000);
		// Columns after Num: source "User", event type, element text and the XPath of b2.
		assertArrayEquals(new String[] { "User", "click", "B", "/html[1]/body[1]/p[1]/b[1]" }, tail(rows("Num").get(0)));
	}

	@Test
	public void debuggerAddsEventRowsAndAjaxEngineRows() {
		click("go");
		// A user event row has a green background.
		AppHarness.waitForUi(() -> rows("Num").size() == 1 && colour("Num", 0).equals(new RGB(0, 255, 0)), 10000);
		assertArrayEquals(new String[] { "User", "click", "BUTTON", "/html[1]/body[1]/button[1]" }, tail(rows("Num").get(0)));
		click("tm");
		// The tm click adds its user row, then the timer adds a third row coloured blue for the
		// Ajax engine.
		AppHarness.waitForUi(() -> rows("Num").size() == 3 && colour("Num", 2).equals(new RGB(0, 160, 224)), 10000);
		// An Ajax engine row has no event type, element or path.
		assertArrayEquals(new String[] { "AE", "", "", "" }, tail(rows("Num").get(2)));
		// numbered on from the first row
		int first = Integer.parseInt(rows("Num").get(0)[0]);
		assertEquals(String.valueOf(first + 2), rows("Num").get(2)[0]);
		// Row 1 is the user click on tm, so it is green like row 0.
		assertEquals(new RGB(0, 255, 0), AppHarness.ui(() -> colour("Num", 1)));

		AppHarness.press(TraceGui.shell, "Hide Ajax Engine Events");
		// After the filter is switched on, the table shows no rows, including the user click on
		// go.
		assertEquals(0, rows("Num").size());
		click("tm");
		// Gives the 100 ms timer time to fire; its Ajax row must not appear, only the click row.
		AppHarness.sleep(1500);
		assertEquals(1, rows("Num").size());
		assertEquals("click", rows("Num").get(0)[2]);
		// Switches the filter back off so later tests see Ajax rows.
		AppHarness.press(TraceGui.shell, "Hide Ajax Engine Events");
		AppHarness.press(TraceGui.shell, "Clear");
		assertEquals(0, rows("Num").size());
	}

	@Test
	public void selectingEventListsCallsAndSelectingCallShowsDetails() {
		click("go");
		AppHarness.waitForUi(() -> rows("Num").size() == 1, 10000);
		select("Num", 0);
		List<String> names = new ArrayList<String>();
		for (String[] row : rows("Function Name"))
			names.add(row[0]);
		// The handler itself comes first, then total, then its three add calls in order.
		assertEquals(List.of("onclick", "total", "add", "add", "add"), names);
		select("Function Name", 1);
		// Selecting total shows its source in a StyledText with exactly that text.
		assertNotNull(AppHarness.ui(() -> AppHarness.find(TraceGui.shell, StyledText.class, TOTAL)));
		List<String[]> details = rows("Param");
		assertArrayEquals(new String[] { "File name", page1 }, details.get(0));
		// Row 7 counts the calls total made: add three times; row 8 counts network calls, none
		// here.
		assertArrayEquals(new String[] { "Function calls", "3" }, details.get(7));
		assertArrayEquals(new String[] { "Net calls", "0" }, details.get(8));
	}

	@Test
	public void profilerCountsCallsAndDebuggerPausesAndResumes() {
		// Turns the profiler on; the profiler test that follows switches it off again.
		AppHarness.press(TraceGui.shell, "jsPROFILER");
		click("go");
		AppHarness.waitForUi(() -> rows("Num").size() == 1, 10000);
		select("Num", 0);
		// Row 2 is the first add call; the profiler counts all three add calls under it.
		select("Function Name", 2);
		List<String[]> details = rows("Param");
		assertArrayEquals(new String[] { "Num. calls", "3" }, details.get(1));
		assertArrayEquals(new String[] { "Max recurse depth", "1" }, details.get(2));
		assertTrue(Double.parseDouble(details.get(5)[1]) > 0);
		AppHarness.press(TraceGui.shell, "Clear PROFILER");
		// Selecting again refreshes the details, which now show the cleared count.
		select("Function Name", 2);
		assertArrayEquals(new String[] { "Num. calls", "0" }, rows("Param").get(1));

		// This press turns the debugger off: a click after 1.5 s still leaves only one row.
		AppHarness.press(TraceGui.shell, "jsDEBUGGER");
		click("go");
		AppHarness.sleep(1500);
		assertEquals(1, rows("Num").size());
		// Turning the debugger back on lets the next click add a second row.
		AppHarness.press(TraceGui.shell, "jsDEBUGGER");
		click("go");
		AppHarness.waitForUi(() -> rows("Num").size() == 2, 10000);
	}

	@Test
	public void profilerSwitchedOffCountsNoMoreCalls() {
		Button profiler = AppHarness.ui(() -> AppHarness.find(TraceGui.shell, Button.class, "jsPROFILER"));
		// Other tests may leave the profiler on or off; pressing first when it is off makes the
		// second press always end with it off.
		if (!AppHarness.ui(() -> profiler.getSelection()))
			press(profiler);
		press(profiler);
		AppHarness.press(TraceGui.shell, "Clear PROFILER");
		click("go");
		AppHarness.waitForUi(() -> rows("Num").size() == 1, 10000);
		select("Num", 0);
		select("Function Name", 2);
		assertArrayEquals(new String[] { "Num. calls", "0" }, rows("Param").get(1));
	}

	@Test
	public void scriptErrorReachesErrorHookAndItsLineIsRecorded() {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// The error hook prints to System.err; it is captured here and restored in finally, even
		// when waiting fails.
		System.setErr(new PrintStream(err, true));
		try {
			click("err");
			AppHarness.waitForUi(() -> rows("Num").size() == 1, 10000);
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString(), err.toString().contains("EXCEPTION: ReferenceError: \"missing\" is not defined."));
		IEvent event = AppHarness.ui(() -> (IEvent) table("Num").getItem(0).getData());
		// Call 0 is the onclick handler, so call 1 is broken.
		jsFunctionContext broken = event.getJsCalls()[1];
		assertEquals("broken", broken.getFunctionName());
		assertEquals(List.of(2L), broken.getErrorLines());
		assertTrue(broken.getErrors().get(0).getMessage().contains("missing"));
	}

	/**
	 * Drops the Num column, whose values depend on events recorded earlier.
	 */
	private static String[] tail(String[] row) {
		return java.util.Arrays.copyOfRange(row, 1, row.length);
	}

	private static void click(String id) {
		// Clicks through the page's own DOM so the engine raises a real click event that the
		// tracer sees.
		AppHarness.ui(() -> TraceGui.browser.execute("document.getElementById('" + id + "').click()"));
	}

	private static void press(Button button) {
		AppHarness.ui(() -> AppHarness.press(button));
	}

	/** The table of the Explore window whose first column has that title. */
	private static Table table(String column) {
		return find(TraceGui.shell, column);
	}

	/**
	 * Searches nested composites depth first, with ExpandBar item controls included by
	 * AppHarness.children; null when no table matches.
	 */
	private static Table find(Composite parent, String column) {
		for (Control child : AppHarness.children(parent)) {
			if (child instanceof Table && ((Table) child).getColumn(0).getText().equals(column))
				return (Table) child;
			if (child instanceof Composite && find((Composite) child, column) != null)
				return find((Composite) child, column);
		}
		return null;
	}

	private static List<String[]> rows(String column) {
		// Copies every cell's text on the UI thread so the test can read it afterwards on its own
		// thread.
		return AppHarness.ui(() -> {
			List<String[]> rows = new ArrayList<String[]>();
			Table table = table(column);
			for (TableItem item : table.getItems()) {
				String[] row = new String[table.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = item.getText(i);
				rows.add(row);
			}
			return rows;
		});
	}

	private static RGB colour(String column, int row) {
		// Background colour of one row, read on the UI thread.
		return AppHarness.ui(() -> table(column).getItem(row).getBackground().getRGB());
	}

	/** Selects the row as a user does: the table tells its selection listeners. */
	private static void select(String column, int row) {
		AppHarness.ui(() -> {
			Table table = table(column);
			// setSelection alone does not notify listeners, so the Selection event is sent by hand
			// with the item set.
			table.setSelection(row);
			Event event = new Event();
			event.item = table.getItem(row);
			table.notifyListeners(SWT.Selection, event);
		});
	}
}
