/*
 * Drives the running program end to end through its SWT widgets. A class-wide setup serves a small
 * site over HTTP, starts the program on its page, opens the session window and waits for the
 * page's own timer to fire. Each test presses buttons by their labels, clicks page elements
 * through the embedded browser, and then checks widget contents and the files written under the
 * save folder. Helpers walk the control tree from gui.shell or SessionGui.shell, matching tables
 * by their column headers and neighbouring controls by position in a parent. Every test shares one
 * page, one window and one save folder, so sessions recorded by earlier tests stay listed in the
 * shared tables.
 */
package garriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.AppHarness.pick;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import testutil.AppHarness;

/**
 * The Start Session window's jobs, through Start's "Start Session" button, on a page with handlers
 * calling functions, an XHR, a timer and a script error. One program per class (one SWT display).
 */
public class GuiTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Serves the site folder for the whole class; close stops it with no delay.
	 */
	static HttpServer server;
	/**
	 * save is the folder the program writes sessions and reports under, and tests read their files
	 * from it; base is the server URL, joined directly with file names such as "index.html".
	 */
	static String save, base;

	@BeforeClass
	public static void open() throws Exception {
		File site = tmp.newFolder("site");
		// The lib.js script URL carries an escaped ampersand so that the coverage XML later has to
		// escape a module URL. Of the four page buttons, add calls a function, load sends an XHR,
		// bad throws after writing, and plain runs an inline handler that calls no named function.
		Files.writeString(new File(site, "index.html").toPath(), "<!DOCTYPE html><html><head><script src=\"app.js\"></script><script src=\"lib.js?v=1&amp;w=2\"></script></head><body>"
				+ "<input type=\"button\" id=\"add\" value=\"Add\" onclick=\"add()\"><input type=\"button\" id=\"load\" value=\"Load\" onclick=\"load()\">"
				+ "<input type=\"button\" id=\"bad\" value=\"Bad\" onclick=\"bad()\"><input type=\"button\" id=\"plain\" value=\"Plain\" onclick=\"this.title=1\">"
				+ "<div id=\"out\">start</div></body></html>");
		// The coverage tests expect 7 scripts in this file; the 300 ms timer writes "tick" into
		// the out element, which setup waits for.
		Files.writeString(new File(site, "app.js").toPath(), "function show(text) {\n document.getElementById('out').innerHTML = text;\n}\n"
				+ "function add() {\n show('added');\n}\n"
				+ "function load() {\n var x = new XMLHttpRequest();\n x.onload = function done() { show(x.responseText); };\n"
				+ " x.open('GET', 'data.txt');\n x.send();\n}\n"
				+ "function bad() {\n show('bad');\n missing();\n}\n"
				+ "setTimeout(function tick() { show('tick'); }, 300);\n");
		Files.writeString(new File(site, "lib.js").toPath(), "function lib() {\n}\n");
		Files.writeString(new File(site, "data.txt").toPath(), "server data");
		server = AppHarness.serve(site);
		base = AppHarness.baseUrl(server);
		save = tmp.newFolder("save").getPath();
		// save is handed to the program as its output folder, which is why the session files
		// appear under it.
		AppHarness.start("none", base + "index.html", "Trace", save, "stubs/graphviz");
		// The Start window's button is pressed only once it exists, and the session window may
		// take up to 20 s to appear.
		AppHarness.waitForUi(() -> AppHarness.find(Start.shell, Button.class, "Start Session") != null, 10000);
		AppHarness.press(Start.shell, "Start Session");
		AppHarness.waitFor(() -> gui.shell != null, 20000);
		AppHarness.waitForPage(gui.browser, base + "index.html");
		// the page's own timer has run before any session starts
		AppHarness.waitForUi(() -> "tick".equals(gui.browser.evaluate("return document.getElementById('out').innerHTML")), 10000);
		AppHarness.sleep(1000);
	}

	@AfterClass
	public static void close() {
		// The program quits before the server stops, so its browser is not left with a dead page.
		AppHarness.quit();
		server.stop(0);
	}

	/**
	 * Appends each column header followed by "|", so columns Num and Tag give "Num|Tag|"; a
	 * control that is not a table gives "", which never matches.
	 */
	static String headers(Widget w) {
		StringBuilder out = new StringBuilder();
		if (w instanceof Table)
			for (TableColumn c : ((Table) w).getColumns())
				out.append(c.getText()).append("|");
		return out.toString();
	}

	/** The tables under parent whose column headers are these, in creation order. */
	static List<Table> tables(Composite parent, String columns, List<Table> out) {
		for (Control child : AppHarness.children(parent)) {
			if (child instanceof Table && headers(child).equals(columns + "|"))
				out.add((Table) child);
			if (child instanceof Composite)
				tables((Composite) child, columns, out);
		}
		return out;
	}

	/**
	 * Takes the first match; with no match, get(0) throws IndexOutOfBoundsException.
	 */
	static Table table(Composite parent, String columns) {
		return tables(parent, columns, new ArrayList<Table>()).get(0);
	}

	/**
	 * Collects trees depth first; tests index the result (0 for an event's calls, 1 for a
	 * sequence's calls), so that order rests on the window's layout.
	 */
	static List<Tree> trees(Composite parent, List<Tree> out) {
		for (Control child : AppHarness.children(parent)) {
			if (child instanceof Tree)
				out.add((Tree) child);
			if (child instanceof Composite)
				trees((Composite) child, out);
		}
		return out;
	}

	/** Rows of a table as "a|b|c" lines. */
	static String rows(Table table) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < table.getItemCount(); i++) {
			for (int c = 0; c < table.getColumnCount(); c++)
				out.append(c > 0 ? "|" : "").append(table.getItem(i).getText(c));
			out.append("\n");
		}
		return out.toString();
	}

	/** Clicks an element of the page, then waits until the page is quiet again. */
	static void click(String id) {
		// The id is placed inside single quotes in the script, so an id containing a quote would
		// break it.
		AppHarness.ui(() -> gui.browser.execute("document.getElementById('" + id + "').click()"));
		// The program has to show BUSY within 5 s before IDLE is awaited; waiting on IDLE alone
		// could pass before the event is even handled.
		AppHarness.waitForUi(() -> shows("BUSY"), 5000);
		AppHarness.waitForUi(() -> shows("IDLE"), 10000);
	}

	static boolean shows(String label) {
		return AppHarness.find(gui.shell, Label.class, label) != null;
	}

	/** The control next to the control of that class and text, offset by d in its parent. */
	static <T extends Control> Control next(Class<T> type, String text, int d) {
		Control c = AppHarness.find(gui.shell, type, text);
		List<Control> kids = Arrays.asList(c.getParent().getChildren());
		return kids.get(kids.indexOf(c) + d);
	}

	static String labelAfter(String text) {
		return ((Label) next(Label.class, text, 1)).getText();
	}

	/**
	 * Casts the target to Text, so the offset must land on a text box.
	 */
	static void setText(Class<? extends Control> type, String text, int d, String value) {
		AppHarness.ui(() -> ((Text) next(type, text, d)).setText(value));
	}

	/**
	 * Returns the first ProgressBar found depth first, or null. A composite that holds one is
	 * searched twice, once to test and once to return it.
	 */
	static ProgressBar progress(Composite parent) {
		for (Control child : AppHarness.children(parent)) {
			if (child instanceof ProgressBar)
				return (ProgressBar) child;
			if (child instanceof Composite && progress((Composite) child) != null)
				return progress((Composite) child);
		}
		return null;
	}

	/** The driver log, beside the progress bar. */
	static String log() {
		return AppHarness.ui(() -> {
			// The log is the Text control that directly follows the progress bar in the same
			// parent.
			List<Control> kids = Arrays.asList(progress(gui.shell).getParent().getChildren());
			return ((Text) kids.get(kids.indexOf(progress(gui.shell)) + 1)).getText();
		});
	}

	/**
	 * Returns the index of the first item whose given column equals text, or -1 when none does.
	 */
	static int row(Table table, int column, String text) {
		for (int i = 0; i < table.getItemCount(); i++)
			if (table.getItem(i).getText(column).equals(text))
				return i;
		return -1;
	}

	static String calls() {
		// The "Calls:" label is looked for among the siblings of the "Add" button; the method
		// returns null when no label there starts with "Calls:".
		for (Control c : AppHarness.children((Composite) AppHarness.find(gui.shell, Button.class, "Add").getParent()))
			if (c instanceof Label && ((Label) c).getText().startsWith("Calls:"))
				return ((Label) c).getText();
		return null;
	}

	static void startSession(String name) {
		AppHarness.ui(() -> gui.setSessionName(name));
		AppHarness.press(gui.shell, "Start Session");
	}

	static void addSequence(String name) {
		AppHarness.ui(() -> gui.setSequenceName(name));
		AppHarness.press(gui.shell, "Add");
	}

	static String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	static String session(String name, String file) {
		// Joins the parts with backslashes. session(name, "") yields the session folder itself,
		// ending in a backslash.
		return save + "\\" + name + "\\" + file;
	}

	@Test
	public void sessionRecordsSequencesTagsAndReports() throws Exception {
		startSession("Shop");
		AppHarness.waitForUi(() -> SessionGui.shell.isVisible() && SessionGui.shell.getText().contains("Shop"), 10000);
		assertTrue(new File(session("Shop", "")).isDirectory());

		// Writes the tag name into the text box just before the "Add Tag" button.
		setText(Button.class, "Add Tag", -1, "login");
		AppHarness.press(gui.shell, "Add Tag");
		// Ticks the new login row so that it marks the next sequence added.
		AppHarness.ui(() -> pick(table(gui.shell, "Num|Tag"), row(table(gui.shell, "Num|Tag"), 1, "login"), true));
		click("add");
		assertEquals("Calls: 1", AppHarness.ui(() -> calls()));
		// The sequence-name box is found by its proposed default, "Sequence_0", and renamed to
		// Buy.
		AppHarness.ui(() -> AppHarness.find(gui.shell, Text.class, "Sequence_0").setText("Buy"));
		AppHarness.press(gui.shell, "Add");
		// Row values: number 0, name Buy, 1 call, 1 under Tags, and login in the unheaded fifth
		// column.
		assertEquals("0|Buy|1|1|login\n", AppHarness.ui(() -> rows(table(gui.shell, "Num|Name|Calls|Tags|"))));
		assertEquals("0|Buy|1|1|login\n", AppHarness.ui(() -> rows(table(SessionGui.shell, "Num|Name|Calls|Tags|"))));
		// Adding a sequence resets the counter to "Calls: 0" and unticks the tag it used.
		assertTrue(AppHarness.ui(() -> shows("Calls: 0") && !table(gui.shell, "Num|Tag").getItem(row(table(gui.shell, "Num|Tag"), 1, "login")).getChecked()));
		// Sequence_1.jpg is the end image of sequence 0, as the summary checked below states.
		assertTrue(new File(session("Shop", "Sequence_1.jpg")).length() > 0);
		assertTrue(read(session("Shop", "EventFlowGraph.dot")).contains("\"APP_LOAD\"->\"Buy\""));
		assertTrue(read(session("Shop", "EventFlowGraph.txt")).contains("- EVENTS CLUSTERED AS Buy :"));
		assertTrue(new File(session("Shop", "EventFlowGraph.jpg")).length() > 0);

		// Automatic Add closes the events so far at each new event and names the next sequence after it.
		AppHarness.press(gui.shell, "Automatic Add");
		click("add");
		// One click of the Add button proposes "click-Add", built from the event name and the
		// button's text.
		assertEquals("click-Add", AppHarness.ui(() -> gui.getSequenceName()));
		click("load");
		// The load click closes the events so far as the sequence at row 1, under the name
		// proposed before it.
		assertEquals("click-Add", AppHarness.ui(() -> table(gui.shell, "Num|Name|Calls|Tags|").getItem(1).getText(1)));
		AppHarness.press(gui.shell, "Automatic Add");

		// Stop Session writes the summary, the coverage files and the replay file that the rest of
		// this test reads.
		AppHarness.press(gui.shell, "Stop Session");
		String summary = read(session("Shop", "Summary.txt"));
		// Sequence 0 runs from image Sequence_0 to Sequence_1 and holds the single click on the
		// first input.
		assertTrue(summary, summary.startsWith("SESSION Shop\nSEQUENCE 0\nName: Buy\nStart image: Sequence_0.jpg\n"
				+ "End image: Sequence_1.jpg\nUser events: 1\n click INPUT button /html[1]/body[1]/input[1]\n"));
		assertTrue(summary, summary.contains("SEQUENCE 1\nName: click-Add\nStart image: Sequence_1.jpg\nEnd image: Sequence_2.jpg\nUser events: 1\n"));
		String coverage = read(session("Shop", "jsCoverage.txt"));
		assertTrue(coverage, coverage.startsWith("Global coverage;\njsFound;jsExecuted\n")
				&& coverage.contains("Module " + base + "app.js;\n") && coverage.contains("Summary;\n"));
		// "Found:7" matches the seven scripts app.js is expected to yield; the executed count is
		// left open.
		assertTrue(coverage, coverage.contains(base + "app.js;Found:7;Executed:"));
		assertTrue(read(session("Shop", "jsCoverage.xml")).contains("<Name>" + base + "app.js</Name>"));
		// a module's URL with a query string is escaped: the file parses and gives it back
		String modules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(session("Shop", "jsCoverage.xml"))).getDocumentElement().getTextContent();
		assertTrue(modules, modules.contains(base + "lib.js?v=1&w=2"));
		assertTrue(read(session("Shop", "Buy(3Level).xml")).contains("<testo>call add</testo>"));
		assertTrue(read(session("Shop", "click-Add(Module).xml")).contains("<Name>click-Add</Name>"));
		// the next name proposed: numbered by the sessions run in this window
		assertTrue(AppHarness.ui(() -> ((Text) next(Label.class, "Session name:", 1)).getText()).matches("Shop_[1-5]"));
		// The session is kept for replay too, its last sequence closed by Stop: listed, and saved in its folder.
		assertTrue(AppHarness.ui(() -> rows(table(gui.shell, "Session|Author|Events"))).contains("Shop|User|3\n"));
		assertTrue(new File(session("Shop", "UserSession.dat")).length() > 0);
		// Checks that the program does not keep the replay file open after Stop.
		assertFalse(AppHarness.heldOpen(session("Shop", "UserSession.dat")));
	}

	@Test
	public void coverageListsScriptsReportsDeltasAndMovesData() throws Exception {
		// One click makes sure some scripts have executed before the views are compared.
		click("add");
		AppHarness.press(gui.shell, "All Scripts");
		// In the All view a row reads file|count| with the percentage column empty, as the app.js
		// row shows.
		String all = AppHarness.ui(() -> rows(table(gui.shell, "File|Scripts|%")));
		assertTrue(all, all.contains(base + "app.js|7|\n") && all.contains(base + "index.html|"));
		// Sums the Scripts column of every row; the Total label must show the same number.
		int total = 0;
		for (String line : all.split("\n"))
			total += Integer.parseInt(line.split("\\|")[1]);
		assertEquals(String.valueOf(total), AppHarness.ui(() -> labelAfter("Total:")));
		// A file lists its functions; a function shows its source.
		int handlers = AppHarness.ui(() -> {
			Table files = table(gui.shell, "File|Scripts|%");
			pick(files, row(files, 0, base + "index.html"), null);
			int n = 0;
			for (String name : rows(table(gui.shell, "Function")).split("\n"))
				n += name.equals("onclick") ? 1 : 0;
			pick(files, row(files, 0, base + "app.js"), null);
			return n;
		});
		assertTrue(handlers > 0);
		String functions = AppHarness.ui(() -> rows(table(gui.shell, "Function")));
		for (String name : new String[] { "show", "add", "load", "done", "bad", "tick" })
			assertTrue(functions, functions.contains(name + "\n"));
		AppHarness.ui(() -> pick(table(gui.shell, "Function"), row(table(gui.shell, "Function"), 0, "add"), null));
		// The StyledText is found by that exact source, so equality confirms that selecting add
		// displays its body.
		assertEquals("function add() {\n show('added');\n}", AppHarness.ui(() -> AppHarness.find(gui.shell, StyledText.class, "function add() {\n show('added');\n}").getText()));

		AppHarness.press(gui.shell, "Executed Scripts");
		String executed = AppHarness.ui(() -> rows(table(gui.shell, "File|Scripts|%")));
		// Splits at "app.js|" and takes the next field, so a row "…app.js|4|…" gives 4; the
		// percentage is then expected as the Java double text of ran / 7.0 * 100.
		int ran = Integer.parseInt(executed.split(base + "app.js\\|")[1].split("\\|")[0]);
		assertTrue(executed, executed.contains(base + "app.js|" + ran + "|" + (ran / 7.0 * 100) + "\n"));
		// The handler filter leaves the page's handlers out of the total.
		AppHarness.press(gui.shell, "Filter Handlers");
		AppHarness.press(gui.shell, "All Scripts");
		// With the filter on, the total drops by exactly the onclick handlers counted above.
		assertEquals(String.valueOf(total - handlers), AppHarness.ui(() -> labelAfter("Total:")));
		// The second press turns the filter off for later tests.
		AppHarness.press(gui.shell, "Filter Handlers");

		AppHarness.press(gui.shell, "Report");
		// The report goes to the save root, with five companion files named by suffix.
		assertTrue(read(save + "\\jsCoverageDelta.txt").startsWith("Global coverage;\njsFound;jsExecuted\n"));
		for (String part : new String[] { "Filtered", "AddedList", "Executed_AddedList", "AddedList_Filtered", "Executed_AddedList_Filtered" })
			assertTrue(part, new File(save + "\\jsCoverageDelta_" + part + ".txt").isFile());
		// Each added script is listed as " name(url)" followed by its source.
		assertTrue(read(save + "\\jsCoverageDelta_AddedList.txt").contains(" add(" + base + "app.js)\nfunction add() {"));

		AppHarness.press(gui.shell, "Export");
		// Clear empties the list and the total; Import must then restore exactly the rows read
		// before Export.
		AppHarness.press(gui.shell, "Clear");
		AppHarness.press(gui.shell, "All Scripts");
		assertEquals("", AppHarness.ui(() -> rows(table(gui.shell, "File|Scripts|%"))));
		assertEquals("0", AppHarness.ui(() -> labelAfter("Total:")));
		AppHarness.press(gui.shell, "Import");
		AppHarness.press(gui.shell, "All Scripts");
		assertEquals(all, AppHarness.ui(() -> rows(table(gui.shell, "File|Scripts|%"))));
	}

	static RGB colour(TreeItem item) {
		// Returns the item's background as RGB, for comparing row highlighting.
		return item.getBackground().getRGB();
	}

	static String names(TreeItem[] items) {
		// Joins the first-column texts, each followed by a space, e.g. "add load ".
		StringBuilder out = new StringBuilder();
		for (TreeItem item : items)
			out.append(item.getText(0)).append(" ");
		return out.toString();
	}

	@Test
	public void sessionMonitorShowsSequencesEventsAndCalls() throws Exception {
		startSession("Monitor");
		// The ticked t1 tag marks Pair, the first sequence added.
		setText(Button.class, "Add Tag", -1, "t1");
		AppHarness.press(gui.shell, "Add Tag");
		AppHarness.ui(() -> pick(table(gui.shell, "Num|Tag"), row(table(gui.shell, "Num|Tag"), 1, "t1"), true));
		click("add");
		click("add");
		addSequence("Pair");
		// The plain button's handler calls no named function, so Plain records no calls.
		click("plain");
		addSequence("Plain");
		click("add");
		click("add");
		click("load");
		// the answer's handler runs as an Ajax Engine event of its own
		AppHarness.waitForUi(() -> "Calls: 4".equals(calls()), 10000);
		click("bad");
		addSequence("Mixed");

		Table sequences = AppHarness.ui(() -> table(SessionGui.shell, "Num|Name|Calls|Tags|"));
		// Row 2 is Mixed, after Pair (0) and Plain (1).
		AppHarness.ui(() -> pick(sequences, 2, null));
		Tree calls = AppHarness.ui(() -> trees(SessionGui.shell, new ArrayList<Tree>()).get(1));
		assertEquals("add add load done bad ", AppHarness.ui(() -> names(calls.getItems())));
		// The call to bad, which threw, is shown in red.
		assertEquals(new RGB(255, 0, 0), AppHarness.ui(() -> colour(calls.getItem(4))));
		// Mixed holds Pair's calls at its start: a child sequence whose tags are similar tags
		// (Plain, without calls, is no child).
		assertEquals("0|Pair|t1\n", AppHarness.ui(() -> rows(table(SessionGui.shell, "Path|Name|Tags"))));
		assertEquals("t1\n", AppHarness.ui(() -> rows(table(SessionGui.shell, "Similar Tags"))));
		assertEquals("", AppHarness.ui(() -> rows(table(SessionGui.shell, "Tags"))));
		String users = AppHarness.ui(() -> rows(table(SessionGui.shell, "Num|Actor|Name|Tag|Xpath|Text|Action")));
		// Event numbers start at 1, and the Bad click is the fourth user event of Mixed.
		assertTrue(users, users.startsWith("1|User|click|INPUT|/html[1]/body[1]/input[1]|Add|") && users.contains("\n4|User|click|INPUT|/html[1]/body[1]/input[3]|Bad|"));
		// start and end screenshots and the graph, scaled to the image buttons
		assertEquals(3, (int) AppHarness.ui(() -> images(SessionGui.shell)));

		// An event lists its call tree.
		Table events = AppHarness.ui(() -> table(SessionGui.shell, "Num|Actor|Name|Tag|Xpath"));
		// Selects the Load click by its XPath in column 4.
		AppHarness.ui(() -> pick(events, row(events, 4, "/html[1]/body[1]/input[2]"), null));
		Tree eventCalls = AppHarness.ui(() -> trees(SessionGui.shell, new ArrayList<Tree>()).get(0));
		// The event's top item is its onclick handler, and that handler's child is the load call.
		assertEquals("onclick load ", AppHarness.ui(() -> names(eventCalls.getItems()) + names(eventCalls.getItem(0).getItems())));

		// A call shows its net calls, body, executed lines, errors and details.
		AppHarness.ui(() -> pick(sequences, 2, null));
		// Item 2 is the load call; its network table lists the XHR for data.txt.
		AppHarness.ui(() -> pick(calls, calls.getItem(2)));
		Table net = AppHarness.ui(() -> table(SessionGui.shell, "URI|Type|Method|Req.Time|Status|Res.Time"));
		assertTrue(AppHarness.ui(() -> rows(net)).startsWith(base + "data.txt|XHR|GET|"));
		assertEquals(new RGB(0, 160, 224), AppHarness.ui(() -> net.getItem(0).getBackground().getRGB()));
		// Item 4 is the call to bad, which shows its source, its executed share and the
		// ReferenceError.
		AppHarness.ui(() -> pick(calls, calls.getItem(4)));
		assertTrue(AppHarness.ui(() -> AppHarness.find(SessionGui.shell, StyledText.class, "function bad() {\n show('bad');\n missing();\n}") != null));
		assertTrue(AppHarness.ui(() -> AppHarness.find(SessionGui.shell, Label.class, "(100%)") != null));
		assertEquals("2|EXCEPTION|ReferenceError: \"missing\" is not defined.\n", AppHarness.ui(() -> rows(table(SessionGui.shell, "Line|Type|Message"))));
		assertTrue(AppHarness.ui(() -> rows(table(SessionGui.shell, "Param|Value."))).startsWith("File name|" + base + "app.js\n"));

		// The diagram is written into the session folder under the sequence name with "(3Level)".
		AppHarness.press(SessionGui.shell, "Create XML sequence diagram");
		String diagram = read(session("Monitor", "Mixed(3Level).xml"));
		assertTrue(diagram, diagram.contains("<testo>call load</testo>") && diagram.contains("<testo>load request (XHR - GET)</testo>"));
		AppHarness.press(gui.shell, "Stop Session");
	}

	static int images(Composite parent) {
		int n = 0;
		for (Control child : AppHarness.children(parent)) {
			if (child instanceof Button && ((Button) child).getImage() != null && ((Button) child).getImage().getBounds().width == 190)
				n++;
			if (child instanceof Composite)
				n += images((Composite) child);
		}
		return n;
	}

	/** Records a session of the given clicks as one sequence; its replay file. */
	static String record(String name, String... ids) {
		// Clicks each id in order, closes them all as a sequence named All, and stops so that the
		// replay file is written.
		startSession(name);
		for (String id : ids)
			click(id);
		addSequence("All");
		AppHarness.press(gui.shell, "Stop Session");
		return session(name, "UserSession.dat");
	}

	@Test
	public void driverPanelLoadsSessionsAndTicksRunLists() throws Exception {
		startSession("Rec");
		click("add");
		addSequence("One");
		click("add");
		click("load");
		addSequence("Two");
		AppHarness.press(gui.shell, "Stop Session");
		Table sessions = AppHarness.ui(() -> table(gui.shell, "Session|Author|Events"));
		// own is the index of the last row, which is the session just stopped.
		int own = AppHarness.ui(() -> sessions.getItemCount() - 1);
		assertEquals("Rec|User|3", AppHarness.ui(() -> rows(sessions).split("\n")[own]));

		String dat = session("Rec", "UserSession.dat");
		// Two copies of the replay file, plus a list file naming them without the .dat extension.
		Files.copy(new File(dat).toPath(), new File(save + "\\A.dat").toPath());
		Files.copy(new File(dat).toPath(), new File(save + "\\B.dat").toPath());
		Files.writeString(new File(save + "\\list.txt").toPath(), "A\nB\n");
		setText(Label.class, "Session file or session list:", 1, dat);
		// Loading the file adds one row and loading the list adds two more, so the count goes from
		// own + 1 to own + 4.
		AppHarness.press(gui.shell, "Load Session");
		setText(Label.class, "Session file or session list:", 1, save + "\\list.txt");
		AppHarness.press(gui.shell, "Load Session List");
		assertEquals(own + 4, (int) AppHarness.ui(() -> sessions.getItemCount()));
		assertTrue(AppHarness.ui(() -> rows(sessions)).endsWith("Rec|User|3\nRec|User|3\nRec|User|3\nRec|User|3\n"));

		Table sequences = AppHarness.ui(() -> table(gui.shell, "Num|Sequence|Events"));
		Table events = AppHarness.ui(() -> table(gui.shell, "Num|Event|Tag|Type|Xpath|Text"));
		// Row own + 1 is the first loaded copy; its sequences are One with 1 event and Two with 2.
		AppHarness.ui(() -> pick(sessions, own + 1, null));
		assertEquals("1|One|1\n2|Two|2\n", AppHarness.ui(() -> rows(sequences)));
		AppHarness.ui(() -> pick(sequences, 1, null));
		assertEquals("1|click|INPUT|button|/html[1]/body[1]/input[1]|Add\n2|click|INPUT|button|/html[1]/body[1]/input[2]|Load\n",
				AppHarness.ui(() -> rows(events)));

		// Ticks fill the three run lists and their counters; unticks and the clear buttons empty them.
		AppHarness.ui(() -> pick(sessions, own + 1, true));
		AppHarness.ui(() -> pick(sessions, own + 2, true));
		assertEquals("6", AppHarness.ui(() -> labelAfter("Session events:")));
		AppHarness.ui(() -> pick(sessions, own + 1, false));
		assertEquals("3", AppHarness.ui(() -> labelAfter("Session events:")));
		// Ticking Two (2 events) and One (1 event) gives 3; a single ticked event gives 1.
		AppHarness.ui(() -> pick(sequences, 1, true));
		AppHarness.ui(() -> pick(sequences, 0, true));
		AppHarness.ui(() -> pick(events, 1, true));
		assertEquals("3|1", AppHarness.ui(() -> labelAfter("Sequence events:") + "|" + labelAfter("Events:")));
		AppHarness.press(gui.shell, "Clear Sequences");
		AppHarness.press(gui.shell, "Clear Events");
		assertEquals("0|0|false|false", AppHarness.ui(() -> labelAfter("Sequence events:") + "|" + labelAfter("Events:") + "|"
				+ sequences.getItem(1).getChecked() + "|" + events.getItem(1).getChecked()));
		// Unticks the remaining session so later tests start with none ticked.
		AppHarness.ui(() -> pick(sessions, own + 2, false));
	}

	@Test
	public void driverRunsChosenListByTimerSemaphoreAndStep() throws Exception {
		// Records the three clicks as a session named Run, with one sequence.
		record("Run", "add", "load", "bad");
		Table sessions = AppHarness.ui(() -> table(gui.shell, "Session|Author|Events"));
		Table sequences = AppHarness.ui(() -> table(gui.shell, "Num|Sequence|Events"));
		AppHarness.ui(() -> pick(sessions, row(sessions, 0, "Run"), null));
		// Ticks Run's only sequence as the list to replay.
		AppHarness.ui(() -> pick(sequences, 0, true));
		AppHarness.ui(() -> AppHarness.find(gui.shell, Combo.class, "Sessions").select(1));
		// The replayed events run 200 ms apart.
		setText(Label.class, "Timer (ms):", 1, "200");
		// The exception line is expected before the "3/3" line of the event that raised it.
		String done = "1/3 click INPUT /html[1]/body[1]/input[1]\n2/3 click INPUT /html[1]/body[1]/input[2]\n"
				+ "EXCEPTION: ReferenceError: \"missing\" is not defined.\n3/3 click INPUT /html[1]/body[1]/input[3]\n";

		// The replayed events are recorded as a user's.
		startSession("Replay");
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("Driver ended"), 10000);
		// The script error of the third event is logged as it runs.
		assertTrue(log(), log().contains(done));
		assertEquals("3/3", AppHarness.ui(() -> progress(gui.shell).getSelection() + "/" + progress(gui.shell).getMaximum()));
		AppHarness.waitForUi(() -> shows("IDLE"), 10000);
		// substring(7) drops the "Calls: " prefix, so "Calls: 5" gives 5; the Replay session must
		// have recorded at least three calls.
		assertTrue(AppHarness.ui(() -> calls()), AppHarness.ui(() -> Integer.parseInt(calls().substring(7)) >= 3));
		AppHarness.press(gui.shell, "Stop Session");

		// Switches to semaphore mode for one run, and the second press switches it off; the log
		// must match the timed run.
		AppHarness.press(gui.shell, "By Semaphore");
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("Driver ended"), 10000);
		assertTrue(log(), log().contains(done));
		AppHarness.press(gui.shell, "By Semaphore");

		// A long timer: the first event runs at once, Step runs the next, Stop ends the run.
		setText(Label.class, "Timer (ms):", 1, "60000");
		AppHarness.press(gui.shell, "Run");
		AppHarness.waitFor(() -> log().contains("1/3"), 10000);
		AppHarness.press(gui.shell, "Step");
		AppHarness.waitFor(() -> log().contains("2/3"), 10000);
		AppHarness.press(gui.shell, "Stop");
		// Gives a third event time to appear before checking that Stop prevented it.
		AppHarness.sleep(1000);
		assertTrue(log(), !log().contains("3/3"));
		// Unticks the sequence so later tests start with no run list.
		AppHarness.press(gui.shell, "Clear Sequences");
	}
}
