/*
 * Runs the recording window end to end in a real browser view. openRecTrace writes a page and an
 * iframe page into a temporary folder, starts the application at that page's URL, presses "REC
 * Trace" and waits for recSessionGui's window and its add button. Before each test, freshPage
 * stops any running session, turns Automatic Add off, reloads the page, and clicks until the event
 * table grows, which proves the recorder hears clicks. The window stays open across all tests, so
 * sequence names used in one test carry their suffixes into later ones. Controls are found by
 * button text, by group, or by a table's comma-joined headers, and cells are read on the UI thread
 * through AppHarness.ui. Saved sessions are read back from .dat files in the page folder.
 */
package UserSession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garriLor.Start;
import garriLor.recSessionGui;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.AppHarness;

/** REC Trace through Start's button, on a page with every kind of field, some in an iframe. */
public class RecSessionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the page files; read() also looks for saved sessions here, so the application saves
	 * them into this folder.
	 */
	static File dir;
	static String url;

	/**
	 * hello() writes "Hi " plus the name field into out, and change() sets the name field to
	 * "Changed". The form holds one field of each kind. out starts as "-", which freshPage waits
	 * for after a reload.
	 */
	static final String PAGE = "<!DOCTYPE html><html><head><script>\n"
			+ "function hello() { document.getElementById('out').innerHTML = 'Hi ' + document.getElementById('name').value; }\n"
			+ "function change() { document.getElementById('name').value = 'Changed'; }\n"
			+ "</script></head><body>\n"
			+ "<form><input type='text' id='name' value='Ann'><input type='password' value='pw1'><input type='hidden' value='h1'>"
			+ "<input type='checkbox' id='cb' checked><input type='radio' name='r' id='r1'><input type='radio' name='r' checked>"
			+ "<select id='sel'><option value='x'>X</option><option value='y' selected>Y</option></select>"
			+ "<textarea>notes</textarea><input type='submit' value='Go'></form>\n"
			+ "<button id='b1' title='Hello' onclick='hello()'>Hello</button><button id='b2' title='Change' onclick='change()'>Change</button>\n"
			+ "<div id='out'>-</div><iframe src='frame.html'></iframe></body></html>";
	/**
	 * The inner field's recorded xpath is relative to the frame's own document:
	 * /html[1]/body[1]/input[1].
	 */
	static final String FRAME = "<!DOCTYPE html><html><body><input type='text' id='inner' value='in1'>"
			+ "<button onclick=\"document.getElementById('inner').value = 'clicked'\">Inner</button></body></html>";

	@BeforeClass
	public static void openRecTrace() throws Exception {
		dir = tmp.newFolder("page");
		Files.write(new File(dir, "index.html").toPath(), PAGE.getBytes());
		Files.write(new File(dir, "frame.html").toPath(), FRAME.getBytes());
		url = new File(dir, "index.html").toURI().toString();
		AppHarness.start("/opt/xul", url, "Trace", dir.getPath(), "/usr/bin");
		AppHarness.press(Start.shell, "REC Trace");
		// The shell is a static set by the window once it opens; the add button is then looked up
		// on the UI thread until it exists.
		AppHarness.waitFor(() -> recSessionGui.shell != null, 20000);
		AppHarness.waitForUi(() -> addButton() != null, 20000);
	}

	@AfterClass
	public static void quit() {
		AppHarness.quit();
	}

	/** A fresh page whose clicks reach the recorder, no session running, Automatic Add off. */
	@Before
	public void freshPage() {
		AppHarness.ui(() -> {
			// An enabled Stop means an earlier test left a session running.
			if (button("Stop Session").getEnabled())
				AppHarness.press(button("Stop Session"));
			if (button("Automatic Add").getSelection())
				AppHarness.press(button("Automatic Add"));
			// out is set to "old" before the reload, so the wait below sees "-" only after the
			// page has loaded again.
			recSessionGui.browser.execute("document.getElementById('out').innerHTML = 'old'");
			recSessionGui.browser.setUrl(url);
		});
		// evaluate returns false while the page is loading and out's text once loading is
		// complete, so the condition holds only for a completed, fresh page.
		AppHarness.waitForUi(() -> "-".equals(recSessionGui.browser.evaluate("return document.readyState == 'complete' && document.getElementById('out').innerHTML")), 20000);
		// Up to 100 tries, 200 ms apart. These warm-up rows do not carry into the tests: the first
		// test expects zero rows right after Start Session.
		for (int i = 0; i < 100; i++) {
			int before = rows("Num,Name,Tag,Xpath").length;
			view("document.getElementById('b1').click()");
			AppHarness.sleep(200);
			if (rows("Num,Name,Tag,Xpath").length > before)
				return;
		}
		throw new AssertionError("the page's clicks are not recorded");
	}

	@Test
	public void startSessionLocksTheNameAndEachEventAddsARow() {
		press("Start Session");
		// Order is name field, Start, Stop, Add. Starting a session locks the name and Start, and
		// enables Stop and Add.
		assertEquals("false false true true", enabled("Start Session", "Stop Session"));
		assertEquals(0, rows("Num,Name,Tag,Xpath").length);
		click("b1");
		click("b2");
		String[][] events = rows("Num,Name,Tag,Xpath");
		assertArrayEquals(new String[] { "1", "click", "BUTTON", "/html[1]/body[1]/button[1]" }, events[0]);
		assertArrayEquals(new String[] { "2", "click", "BUTTON", "/html[1]/body[1]/button[2]" }, events[1]);
		// A recorded row turns green; the counter then shows the two events not yet added to a
		// sequence.
		assertEquals(recSessionGui.COLOR_GREEN, AppHarness.ui(() -> table("Num,Name,Tag,Xpath").getItem(1).getBackground()));
		assertEquals("2", counter());
	}

	@Test
	public void selectingAnEventListsTheFieldsAsTheEventStarted() {
		// Field state is changed before the session starts. The checkbox flips to unchecked, r1
		// becomes checked, the select becomes "x", and the iframe field gets "typed", which is how
		// the expected values below arise.
		view("var n = document.getElementById('name'); n.value = 'Zed'; n.dispatchEvent(new KeyboardEvent('keyup', {bubbles: true}));"
				+ "document.getElementById('cb').click(); document.getElementById('r1').click();"
				+ "var s = document.getElementById('sel'); s.value = 'x'; s.dispatchEvent(new Event('change', {bubbles: true}));"
				+ "var i = frames[0].document.getElementById('inner'); i.value = 'typed'; i.dispatchEvent(new KeyboardEvent('keyup', {bubbles: true}));");
		press("Start Session");
		click("b2");
		click("b1");
		String form = "/html[1]/body[1]/form[1]/";
		// SELECT and TEXTAREA report an empty type; the ninth entry is the iframe's field.
		String[] fields = { "INPUT|text|Zed|" + form + "input[1]", "INPUT|password|pw1|" + form + "input[2]",
				"INPUT|hidden|h1|" + form + "input[3]", "INPUT|checkbox|false|" + form + "input[4]",
				"INPUT|radio|true|" + form + "input[5]", "INPUT|radio|false|" + form + "input[6]", "SELECT||x|" + form + "select[1]",
				"TEXTAREA||notes|" + form + "textarea[1]", "INPUT|text|typed|/html[1]/body[1]/input[1]" };
		assertArrayEquals(fields, preconditions(0));
		// The first event, b2, ran change(), so only the name field differs in the second event's
		// preconditions.
		fields[0] = fields[0].replace("Zed", "Changed");
		assertArrayEquals(fields, preconditions(1));
	}

	@Test
	public void addClosesTheFinishedEventsIntoNamedSequences() {
		AppHarness.ui(() -> text(addButton()).setText("Step"));
		press("Start Session");
		// With no pending events, Add creates no sequence, so the sequence table stays empty.
		add();
		assertEquals(0, rows("Num,Name,Events").length);
		click("b1");
		// The argument contains a dot, so click() treats it as an expression rather than an id.
		click("frames[0].document.getElementsByTagName('button')[0]");
		add();
		click("b1");
		// Reusing "Step" gives Step_1 and then Step_2; the first Step holds both the b1 and the
		// iframe event, hence the count of 2.
		add();
		click("b1");
		add();
		AppHarness.ui(() -> text(addButton()).setText("Login"));
		click("b2");
		add();
		assertEquals("0", counter());
		// Automatic Add disables the add button. The assertions show that each new event closes
		// the pending one under a name made from the event name and the element's title, such as
		// "click-Hello", leaving the latest event pending; that is why the counter ends at 1.
		press("Automatic Add");
		assertFalse(AppHarness.ui(() -> addButton().getEnabled()));
		click("b1");
		assertEquals("click-Hello", AppHarness.ui(() -> text(addButton()).getText()));
		click("b2");
		click("b1");
		String[][] sequences = rows("Num,Name,Events");
		String[] expected = { "1 Step 2", "2 Step_1 1", "3 Step_2 1", "4 Login 1", "5 click-Hello 1", "6 click-Change 1" };
		assertEquals(expected.length, sequences.length);
		for (int i = 0; i < expected.length; i++) {
			// names other tests gave before carry their suffixes on
			if (i > 2)
				sequences[i][1] = sequences[i][1].replaceAll("_\\d+$", "");
			assertEquals(expected[i], String.join(" ", sequences[i]));
		}
		assertEquals("1", counter());
	}

	@Test
	public void stopSessionSavesTheSessionForTheEditor() throws Exception {
		// The session name field shares a group with Start Session; it names the saved file.
		AppHarness.ui(() -> text(button("Start Session")).setText("Saved"));
		AppHarness.ui(() -> recSessionGui.authorText.setText("Ann"));
		press("Start Session");
		click("b2");
		AppHarness.ui(() -> text(addButton()).setText("First"));
		add();
		click("b1");
		press("Stop Session");
		assertEquals("true true false false", enabled("Start Session", "Stop Session"));
		UserSession_2 saved = read("Saved");
		// Stop closed the pending b1 event under the field's name "First", which had already been
		// used, so it gets the suffix _1.
		assertEquals("[First, First_1]", saved.getAllSequences().toString());
		assertEquals("Saved", saved.getName());
		assertEquals("Ann", saved.getAuthor());
		UIEvent second = saved.getEventsList("First_1").get(0);
		assertEquals("click BUTTON /html[1]/body[1]/button[1] Hello", second.getName() + " " + second.getTag() + " " + second.getXpath() + " " + second.getText());
		// Eight form fields plus the iframe field. The name field reads "Changed" because b2's
		// change() ran first.
		assertEquals(9, second.getPreconditions().size());
		assertEquals("Changed", second.getPreconditions().get(0).getValue());
	}

	/** Names carry their suffixes on into the next session; Stop closes what is pending; rows keep their numbers under Automatic Add. */
	@Test
	public void sequenceNamesAndRowsPerSession() throws Exception {
		List<String> first = null;
		for (String session : new String[] { "One", "Two" }) {
			AppHarness.ui(() -> text(button("Start Session")).setText(session));
			AppHarness.ui(() -> text(addButton()).setText("Sequence"));
			press("Start Session");
			click("b1");
			// Trace for each session: b1 plus Add gives Sequence; under Automatic Add, b2, b1, b2
			// close click-Change and click-Hello and leave b2 pending; Add with an empty name adds
			// nothing, so there are 3 rows; Stop closes b2 as Last. That makes 4 events in all.
			add();
			press("Automatic Add");
			click("b2");
			click("b1");
			click("b2");
			press("Automatic Add");
			AppHarness.ui(() -> text(addButton()).setText(""));
			add();
			assertEquals(3, rows("Num,Name,Events").length);
			String[][] events = rows("Num,Name,Tag,Xpath");
			for (int i = 0; i < events.length; i++)
				assertEquals(String.valueOf(i + 1), events[i][0]);
			assertEquals(recSessionGui.COLOR_GREEN, AppHarness.ui(() -> table("Num,Name,Tag,Xpath").getItem(3).getBackground()));
			AppHarness.ui(() -> text(addButton()).setText("Last"));
			press("Stop Session");
			List<String> names = read(session).getAllSequences();
			String[] bases = { "Sequence", "click-Change", "click-Hello", "Last" };
			assertEquals(bases.length, names.size());
			for (int i = 0; i < bases.length; i++) {
				// Each name is its base, optionally followed by a numeric suffix.
				assertTrue(names.toString(), names.get(i).matches(Pattern.quote(bases[i]) + "(_\\d+)?"));
				// a name given in an earlier session gets the next suffix
				if (first != null)
					assertFalse(names.toString(), first.contains(names.get(i)));
			}
			first = names;
			assertEquals(4, read(session).getAllEventsList().size());
		}
	}

	/** Stop with the sequence name emptied still closes the pending events under the field's default name. */
	@Test
	public void stopWithNoSequenceNameKeepsTheEventsInASequence() throws Exception {
		AppHarness.ui(() -> text(button("Start Session")).setText("Unnamed"));
		press("Start Session");
		click("b1");
		AppHarness.ui(() -> text(addButton()).setText(""));
		press("Stop Session");
		String names = read("Unnamed").getAllSequences().toString();
		assertTrue(names, names.matches("\\[Sequence(_\\d+)?\\]"));
	}

	static UserSession_2 read(String session) throws Exception {
		// The path is built with a backslash separator.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.getPath() + "\\" + session + ".dat"))) {
			return (UserSession_2) in.readObject();
		}
	}

	/** Whether the session name, Start, Stop and Add are enabled. */
	static String enabled(String start, String stop) {
		return AppHarness.ui(() -> text(button(start)).getEnabled() + " " + button(start).getEnabled() + " "
				+ button(stop).getEnabled() + " " + addButton().getEnabled());
	}

	static void view(String script) {
		AppHarness.ui(() -> recSessionGui.browser.execute(script));
	}

	/** Clicks in the view (an id, or an expression giving the node) and waits for the event row to turn green. */
	static void click(String node) {
		int before = rows("Num,Name,Tag,Xpath").length;
		// An argument with a dot is used as an expression; otherwise it is looked up as an id.
		view((node.contains(".") ? node : "document.getElementById('" + node + "')") + ".click()");
		// A row only counts once the new last row is green, up to 10 seconds.
		AppHarness.waitForUi(() -> {
			Table events = table("Num,Name,Tag,Xpath");
			return events.getItemCount() > before
					&& events.getItem(events.getItemCount() - 1).getBackground().equals(recSessionGui.COLOR_GREEN);
		}, 10000);
	}

	static void press(String button) {
		AppHarness.ui(() -> AppHarness.press(button(button)));
	}

	static void add() {
		AppHarness.ui(() -> AppHarness.press(addButton()));
	}

	static String[] preconditions(int event) {
		AppHarness.ui(() -> {
			Table events = table("Num,Name,Tag,Xpath");
			events.setSelection(event);
			// setSelection alone sends no Selection event, so one is fired for the table's
			// listener, which fills the preconditions table.
			events.notifyListeners(SWT.Selection, new Event());
		});
		String[][] rows = rows("Num,Tag,Type,Value,Xpath");
		String[] out = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			assertEquals(String.valueOf(i + 1), rows[i][0]);
			// Drops the Num cell and its separator, e.g. "1|INPUT|text|Zed|…" becomes
			// "INPUT|text|Zed|…", after the check above that rows are numbered 1, 2, and so on.
			out[i] = String.join("|", rows[i]).substring(rows[i][0].length() + 1);
		}
		return out;
	}

	static Button button(String text) {
		for (Control c : controls())
			if (c instanceof Button && ((Button) c).getText().equals(text))
				return (Button) c;
		// null when no control has that text.
		return null;
	}

	/** Every control of the window, those of the expand bar's items included. */
	static List<Control> controls() {
		List<Control> all = new ArrayList<Control>();
		all.add(recSessionGui.shell);
		// Index loop because the list grows while it is walked; each composite's children and each
		// expand item's control are appended and visited in turn.
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ExpandBar)
				for (ExpandItem item : ((ExpandBar) all.get(i)).getItems())
					all.add(item.getControl());
			if (all.get(i) instanceof Composite)
				all.addAll(List.of(((Composite) all.get(i)).getChildren()));
		}
		return all;
	}

	/** The image button beside Automatic Add. */
	static Button addButton() {
		// The add button is the text-less button among Automatic Add's siblings.
		for (Control c : button("Automatic Add").getParent().getChildren())
			if (c instanceof Button && ((Button) c).getText().isEmpty())
				return (Button) c;
		return null;
	}

	/** The text field in the same group as the control. */
	static Text text(Control beside) {
		// First Text among the siblings; null if there is none.
		for (Control c : beside.getParent().getChildren())
			if (c instanceof Text)
				return (Text) c;
		return null;
	}

	static String counter() {
		return AppHarness.ui(() -> {
			// The counter is the label right after the "Events:" label in the Automatic Add group.
			Control[] group = button("Automatic Add").getParent().getChildren();
			for (int i = 0; i < group.length; i++)
				if (group[i] instanceof Label && ((Label) group[i]).getText().equals("Events:"))
					return ((Label) group[i + 1]).getText();
			return null;
		});
	}

	static Table table(String headers) {
		for (Control c : controls())
			if (c instanceof Table) {
				List<String> names = new ArrayList<String>();
				for (TableColumn column : ((Table) c).getColumns())
					names.add(column.getText());
				// The column titles must match exactly, joined by commas with no spaces.
				if (String.join(",", names).equals(headers))
					return (Table) c;
			}
		return null;
	}

	static String[][] rows(String headers) {
		return AppHarness.ui(() -> {
			Table table = table(headers);
			// One string per cell, sized from the table's item and column counts, read on the UI
			// thread.
			String[][] rows = new String[table.getItemCount()][table.getColumnCount()];
			for (int i = 0; i < rows.length; i++) {
				TableItem item = table.getItem(i);
				for (int j = 0; j < rows[i].length; j++)
					rows[i][j] = item.getText(j);
			}
			return rows;
		});
	}
}
