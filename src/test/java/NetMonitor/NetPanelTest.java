/*
 * Serves a temporary folder over loopback and checks the Explore window's netMONITOR panel on it.
 * The folder holds a page that loads a script, a stylesheet and an image, plus data.txt for an
 * XHR. The class starts the program once, opens Explore on the page and turns the JS debugger on.
 * Before each test the monitor is on, Show Request/Update is off and the panel is cleared. Tables
 * are found by the first headers of their columns and read as rows of cells joined by "|". The
 * status table starts with "Calls", "State" and the timing table with "Calls", "Start Time"; the
 * tests compare their rows after reloads, clicks and toggles.
 */
package NetMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EventMonitor.Model.IEvent;

import garriLor.Start;
import garriLor.TraceGui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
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

import com.sun.net.httpserver.HttpServer;

import testutil.AppHarness;

/** The Explore window's netMONITOR panel on a page served from loopback. */
public class NetPanelTest {

	private static HttpServer server;
	private static String url;

	/** One program per test class: SWT makes one display in a process. */
	@BeforeClass
	public static void openExplore() throws Exception {
		File dir = Files.createTempDirectory("net").toFile();
		Files.writeString(new File(dir, "index.html").toPath(), "<!DOCTYPE html><html><head><script src='app.js'></script><link rel='stylesheet' href='app.css'></head><body>"
				+ "<button id='get' onclick=\"load('data.txt')\">get</button>"
				+ "<button id='bad' onclick=\"load('missing.txt')\">bad</button><p id='out'></p><img src='app.png'></body></html>");
		// load() sends an asynchronous GET and writes the answer's status into #out. missing.txt
		// is absent, so that call gets a 404.
		Files.writeString(new File(dir, "app.js").toPath(), "function load(url) {\n var x = new XMLHttpRequest();\n"
				+ " x.open('GET', url, true);\n x.onload = function() { document.getElementById('out').innerHTML = x.status; };\n"
				+ " x.send(null);\n}\n");
		Files.writeString(new File(dir, "data.txt").toPath(), "data");
		Files.writeString(new File(dir, "app.css").toPath(), "p { color: red; }");
		Files.writeString(new File(dir, "app.png").toPath(), "png");
		server = AppHarness.serve(dir);
		url = AppHarness.baseUrl(server) + "index.html";
		AppHarness.start("/opt/xul", url, "Net", dir.getPath(), "/usr/bin");
		AppHarness.press(Start.shell, "Explore");
		AppHarness.waitForPage(TraceGui.browser, url);
		AppHarness.press(TraceGui.shell, "jsDEBUGGER");
	}

	/** The monitor on, overwriting, its tables and list cleared. */
	@Before
	public void monitorOn() {
		// A toggle is pressed only when its state differs from the wanted one: netMONITOR on, Show
		// Request/Update off. If Show Request/Update is on, true != false, so it is pressed.
		for (String toggle : new String[] { "netMONITOR", "Show Request/Update" }) {
			boolean on = AppHarness.ui(() -> AppHarness.find(TraceGui.shell, Button.class, toggle).getSelection());
			if (on != toggle.equals("netMONITOR"))
				AppHarness.press(TraceGui.shell, toggle);
		}
		pressNetClear();
	}

	@AfterClass
	public static void tearDown() {
		AppHarness.quit();
		server.stop(0);
	}

	/** The tables of the Explore window whose column headers start with these. */
	private static void tables(Composite parent, List<Table> found, String... columns) {
		for (Control child : AppHarness.children(parent)) {
			// Matches on a header prefix, so tables with fewer columns than asked are skipped
			// before any index is read.
			if (child instanceof Table && ((Table) child).getColumnCount() >= columns.length) {
				boolean same = true;
				for (int i = 0; i < columns.length; i++)
					same &= ((Table) child).getColumn(i).getText().equals(columns[i]);
				if (same)
					found.add((Table) child);
			}
			if (child instanceof Composite)
				tables((Composite) child, found, columns);
		}
	}

	private static Table table(String... columns) {
		List<Table> found = new ArrayList<Table>();
		tables(TraceGui.shell, found, columns);
		// The first match in tree order; throws if there is none.
		return found.get(0);
	}

	/** Each row's cells joined by "|". */
	private static List<String> rows(final String... columns) {
		return rows(0, columns);
	}

	/**
	 * `which` picks among several matches in tree order. The request headers are match 0 and the
	 * response headers match 1.
	 */
	private static List<String> rows(final int which, final String... columns) {
		return AppHarness.ui(new Callable<List<String>>() {
			public List<String> call() {
				List<String> rows = new ArrayList<String>();
				List<Table> found = new ArrayList<Table>();
				tables(TraceGui.shell, found, columns);
				Table table = found.get(which);
				for (TableItem item : table.getItems()) {
					String row = item.getText(0);
					for (int i = 1; i < table.getColumnCount(); i++)
						row += "|" + item.getText(i);
					rows.add(row);
				}
				return rows;
			}
		});
	}
	private static List<String> status() {
		return rows("Calls", "State");
	}

	private static List<String> timing() {
		return rows("Calls", "Start Time");
	}

	/** The user clicks a button of the page in the view. */
	private static void click(String id) {
		AppHarness.ui(() -> TraceGui.browser.execute("document.getElementById('" + id + "').click()"));
	}

	/** The user enters the address in the URL field. */
	private static void reload() {
		AppHarness.ui(() -> {
			Text field = AppHarness.find(TraceGui.shell, Text.class, url);
			// A KeyDown carrying CR, sent to the Text that shows the address, stands for the user
			// pressing Enter.
			Event enter = new Event();
			enter.character = SWT.CR;
			field.notifyListeners(SWT.KeyDown, enter);
		});
	}

	/** The Clear button of the Network Monitor panel. */
	private static void pressNetClear() {
		// The search starts from the status table's grandparent, so the Clear found is the panel's
		// own.
		AppHarness.ui(() -> AppHarness.press(AppHarness.find(table("Calls", "State").getParent().getParent(), Button.class, "Clear")));
	}

	private static void select(final Table table, final int index) {
		AppHarness.ui(() -> {
			// setSelection alone sends no Selection event in SWT, so listeners are notified by
			// hand with the row's item.
			table.setSelection(index);
			Event selection = new Event();
			selection.item = table.getItem(index);
			table.notifyListeners(SWT.Selection, selection);
		});
	}

	private static void waitForRows(final String... expected) {
		// "URL/" becomes the server's base address, and the whole row list is compared as its
		// toString.
		final String want = Arrays.asList(expected).toString().replace("URL/", AppHarness.baseUrl(server));
		AppHarness.waitFor(() -> status().toString().equals(want), 15000);
	}

	@Test
	public void statusAndTimingRowsFollowEachCall() {
		reload();
		// A reload gives one COMPLETED row for each of the four files, numbered in request order.
		waitForRows("1|COMPLETED|URL/index.html|GET|200", "2|COMPLETED|URL/app.js|GET|200", "3|COMPLETED|URL/app.css|GET|200",
				"4|COMPLETED|URL/app.png|GET|200");
		List<String> times = timing();
		assertEquals(4, times.size());
		// A timing row is: call number, two clock times and a duration in ms.
		assertTrue(times.get(1), times.get(1).matches("2\\|[0-9:]+\\|[0-9:]+\\|\\d+ ms"));

		// Show Request/Update: the request and its update get a row each.
		AppHarness.press(TraceGui.shell, "Show Request/Update");
		// Pressing the toggle empties both tables.
		assertEquals(0, status().size() + timing().size());
		click("get");
		// Numbering goes on at 5 because the list was not cleared. In this mode the request row
		// (PENDING, no status) and its update both stay.
		waitForRows("5|PENDING|URL/data.txt|GET|", "5|COMPLETED|URL/data.txt|GET|200");
		assertEquals(2, timing().size());
		assertTrue(timing().get(0).endsWith("||"));

		// Clear empties the tables and the list: numbers start again. The same file asked for again is
		// answered too, though its Last-Modified lets a browser cache it.
		pressNetClear();
		assertEquals(0, status().size() + timing().size());
		click("get");
		// After Clear, numbering restarts at 1.
		waitForRows("1|PENDING|URL/data.txt|GET|", "1|COMPLETED|URL/data.txt|GET|200");

		// Back to overwriting: one row per call.
		AppHarness.press(TraceGui.shell, "Show Request/Update");
		click("bad");
		// A 404 answer is shown as WARNING; overwriting keeps one row for the call.
		waitForRows("2|WARNING|URL/missing.txt|GET|404");
		assertEquals(1, timing().size());

		AppHarness.press(TraceGui.shell, "netMONITOR");
		click("get");
		// With the monitor off, a click adds no row even after 1.5 s.
		AppHarness.sleep(1500);
		waitForRows("2|WARNING|URL/missing.txt|GET|404");
	}

	@Test
	public void selectingRowListsItsHeaders() {
		reload();
		waitForRows("1|COMPLETED|URL/index.html|GET|200", "2|COMPLETED|URL/app.js|GET|200", "3|COMPLETED|URL/app.css|GET|200",
				"4|COMPLETED|URL/app.png|GET|200");
		select(AppHarness.ui(() -> table("Calls", "State")), 1);
		// Host and port cut from url after its first seven characters, up to the page path.
		String host = url.substring(7, url.indexOf("/index.html"));
		assertTrue(rows("Headers").contains("Host|" + host));
		assertTrue(responseHeaders().contains("Content-type|text/javascript"));
		select(AppHarness.ui(() -> table("Calls", "State")), 0);
		// Selecting another row must replace the header list, not append to it: exactly one Host
		// row.
		assertEquals(1, rows("Headers").stream().filter(row -> row.startsWith("Host|")).count());
		assertTrue(responseHeaders().contains("Content-type|text/html"));
	}

	@Test
	public void xhrOfClickIsListedForItsEventAndCall() {
		AppHarness.press(TraceGui.shell, "Clear");
		click("get");
		String data = url.replace("index.html", "data.txt");
		Table events = waitForClick("button[1]");
		// The XHR is asynchronous: its answer comes after the click's event has ended.
		AppHarness.waitFor(() -> waitForClick("button[1]") != null && rows("URI").toString().contains("|200|"), 15000);
		assertFalse(AppHarness.ui(() -> ((IEvent) events.getSelection()[0].getData()).hasWarnings()));
		List<String> calls = rows("URI");
		assertEquals(1, calls.size());
		// One XHR row: URI, type, method, duration, status and a +offset in ms.
		assertTrue(calls.get(0), calls.get(0).matches(Pattern.quote(data) + "\\|XHR\\|GET\\|[0-9,]+ ms\\|200\\|\\+[0-9,]+ ms"));
		assertEquals(new RGB(0, 160, 224), AppHarness.ui(() -> table("URI").getItem(0).getBackground().getRGB()));
		// The JS call that sent it lists it too.
		int load = rows("Function Name").stream().map(row -> row.split("\\|")[0]).collect(Collectors.toList()).indexOf("load");
		select(AppHarness.ui(() -> table("Function Name")), load);
		assertEquals(calls, rows("URI"));

		// A failed call marks its event as warned.
		click("bad");
		waitForClick("button[2]");
		// The 404 comes after the click event, so the test waits for that event's warning flag.
		AppHarness.waitFor(() -> AppHarness.ui(() -> ((IEvent) events.getSelection()[0].getData()).hasWarnings()), 15000);
		waitForClick("button[2]");
		assertTrue(rows("URI").get(0).contains("|404|"));
	}

	/** Selects the row of the click on that button once it is there (its XHR's answer comes later, as an AE row). */
	private static Table waitForClick(final String button) {
		final Table events = AppHarness.ui(() -> table("Num", "Actor"));
		// The loop keeps the last matching row, so a repeated click on the same button selects its
		// newest event.
		final int[] row = { -1 };
		AppHarness.waitFor(() -> {
			List<String> rows = rows("Num", "Actor");
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i).endsWith("|click|BUTTON|/html[1]/body[1]/" + button))
					row[0] = i;
			return row[0] >= 0;
		}, 15000);
		select(events, row[0]);
		return events;
	}

	private static List<String> responseHeaders() {
		return rows(1, "Headers");
	}
}
