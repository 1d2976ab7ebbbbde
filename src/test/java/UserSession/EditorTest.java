package UserSession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import EventMonitor.Model.Impl.UserEvent;
import garriLor.Start;
import testutil.AppHarness;

/**
 * The Session Editor as its user drives it: files chosen by typing in its own file dialogs, cells
 * clicked as its tables listen for them, edits typed as real keys.
 */
public class EditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display;
	private Shell shell;

	@After
	public void tearDown() {
		// The display belongs to the editor thread, so the shell is disposed on that thread.
		if (display != null && !display.isDisposed())
			display.asyncExec(() -> shell.dispose());
	}

	@Test
	public void opensEditsSavesAndAddsBlankEvent() throws Exception {
		// A session recorded through the program's own classes while its Parameters window lives
		// (a UserEvent takes its actor from the Author field).
		AppHarness.start();
		UserSession_2 recorded = AppHarness.ui(new Callable<UserSession_2>() {
			public UserSession_2 call() {
				UserEvent click = new UserEvent(1L, "click", "BUTTON", "button", "click", "Go", "/HTML[1]/BODY[1]/BUTTON[1]");
				List<UIPrecondition> pre = new ArrayList<UIPrecondition>();
				pre.add(new UIPrecondition("/HTML[1]/BODY[1]/INPUT[1]", "INPUT", "text", "abc"));
				pre.add(new UIPrecondition("/HTML[1]/BODY[1]/INPUT[2]", "INPUT", "checkbox", "true"));
				click.setPreconditions(pre);
				UserSession_2 session = new UserSession_2("Rec", Start.authorText.getText());
				session.addUserEvent("seq", click);
				return session;
			}
		});
		AppHarness.quit();
		// The Editor is started only after the recording app's display is gone.
		AppHarness.waitFor(() -> Start.display.isDisposed(), 10000);
		File rec = write(recorded, "rec.dat");
		UserSession_2 plain = new UserSession_2("Plain", "Bob");
		List<UIEvent> events = new ArrayList<UIEvent>();
		events.add(new UIEvent("keyup", "/HTML[1]/BODY[1]/INPUT[1]", "INPUT", "text", "keyup", ""));
		plain.setEventList(events);
		File plainFile = write(plain, "plain.dat");

		// Daemon, so an editor UI thread that never returns does not keep the JVM alive.
		final Thread ui = new Thread(() -> Editor.main(new String[0]), "editor");
		ui.setDaemon(true);
		ui.start();
		// findDisplay stays null until Editor.main has created its display on that thread.
		AppHarness.waitFor(() -> Display.findDisplay(ui) != null, 20000);
		display = Display.findDisplay(ui);
		AppHarness.waitFor(() -> on(() -> display.getShells().length == 1 && display.getShells()[0].isVisible()), 20000);
		shell = on(() -> display.getShells()[0]);
		// Tables are indexed in child order, counting only tables that have columns.
		final Table sessions = table(0), eventTable = table(1), preconditions = table(2);

		choose("Load Session", rec);
		// Each Load appends one row to the sessions table. Its third column is 1 because the
		// session holds one event.
		assertArrayEquals(new String[] { "Rec", "User", "1" }, row(sessions, 0, 3));
		click(sessions, 0, 0);
		assertArrayEquals(new String[] { "1", "click", "BUTTON", "button", "/HTML[1]/BODY[1]/BUTTON[1]", "click", "Go" },
				row(eventTable, 0, 7));
		assertEquals(2, (int) on(() -> preconditions.getItemCount()));
		assertArrayEquals(new String[] { "2", "INPUT", "checkbox", "true", "/HTML[1]/BODY[1]/INPUT[2]" }, row(preconditions, 1, 5));
		// "+" adds nothing to a recorded session: it has no default sequence
		on(() -> { AppHarness.press(AppHarness.find(shell, Button.class, "+")); return null; });
		assertEquals(1, (int) on(() -> eventTable.getItemCount()));

		// edit an event name and a precondition value in place, then save
		click(eventTable, 0, 1);
		type("press\r");
		click(preconditions, 0, 3);
		type("xyz\r");
		assertEquals("press", on(() -> eventTable.getItem(0).getText(1)));
		File saved = new File(tmp.getRoot(), "saved.dat");
		choose("Save Session", saved);
		AppHarness.waitFor(() -> saved.length() > 0, 5000);
		// The saved file must not stay held open after Save.
		assertFalse(AppHarness.heldOpen(saved.getPath()));
		// This edit comes after Save. The reload below must still show "press", not "later".
		click(eventTable, 0, 1);
		type("later\r");

		// the saved file reopens with the edits made before Save
		choose("Load Session", saved);
		// The second Load lands in row 1, after the first file's row.
		assertArrayEquals(new String[] { "Rec", "User", "1" }, row(sessions, 1, 3));
		click(sessions, 1, 0);
		assertEquals("press", on(() -> eventTable.getItem(0).getText(1)));
		assertArrayEquals(new String[] { "1", "INPUT", "text", "xyz", "/HTML[1]/BODY[1]/INPUT[1]" }, row(preconditions, 0, 5));

		// "+" adds a blank event to a session with the default sequence
		choose("Load Session", plainFile);
		click(sessions, 2, 0);
		on(() -> { AppHarness.press(AppHarness.find(shell, Button.class, "+")); return null; });
		assertEquals(2, (int) on(() -> eventTable.getItemCount()));
		// The blank event takes the next number, 2, and every other cell is empty.
		assertArrayEquals(new String[] { "2", "", "", "", "", "", "" }, row(eventTable, 1, 7));
		assertEquals(0, (int) on(() -> preconditions.getItemCount()));
	}

	private File write(UserSession_2 session, String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(session);
		out.close();
		return file;
	}

	/** Runs on the UI thread; fails rather than waits for ever when a dialog stayed open. */
	@SuppressWarnings("unchecked")
	private <T> T on(final Callable<T> call) {
		// Holds either the call's value or the exception it threw. An exception is rethrown on the
		// test thread.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final CountDownLatch done = new CountDownLatch(1);
		display.asyncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				result.set(e);
			}
			done.countDown();
		});
		try {
			// After 10 s the test fails rather than hangs.
			if (!done.await(10, TimeUnit.SECONDS))
				throw new AssertionError("UI thread busy: is a dialog still open?");
		} catch (InterruptedException e) {
		}
		if (result.get() instanceof Exception)
			throw new RuntimeException((Exception) result.get());
		return (T) result.get();
	}

	private Table table(final int index) {
		return on(() -> {
			List<Table> tables = new ArrayList<Table>();
			for (Control child : shell.getChildren())
				if (child instanceof Table && ((Table) child).getColumnCount() > 0)
					tables.add((Table) child);
			return tables.get(index);
		});
	}

	private String[] row(final Table table, final int index, final int columns) {
		// Waits for the row to exist, since a Load fills the table after its dialog closes.
		AppHarness.waitFor(() -> on(() -> table.getItemCount() > index), 5000);
		return on(() -> {
			String[] cells = new String[columns];
			for (int i = 0; i < columns; i++)
				cells[i] = table.getItem(index).getText(i);
			return cells;
		});
	}

	/** Presses the button as the Editor listens for it (mouse down); Load and Save block in a dialog. */
	private void press(final String text) {
		// asyncExec, because Load and Save block the UI thread in a dialog and syncExec would
		// block this thread with it.
		display.asyncExec(() -> AppHarness.press(AppHarness.find(shell, Button.class, text)));
		AppHarness.sleep(1000);
	}

	/** Presses a button that opens a file dialog and chooses the file there by typing, as a user does. */
	private void choose(String button, File file) {
		press(button);
		// Ctrl+L opens the location field of the Open dialog; Ctrl+A selects the Save dialog's name
		post(SWT.KeyDown, SWT.CTRL, '\0');
		type(button.startsWith("Load") ? "l" : "a");
		post(SWT.KeyUp, SWT.CTRL, '\0');
		type(file.getPath());
		// Gives the dialog time to take the typed path before Enter.
		AppHarness.sleep(800);
		type("\r");
		AppHarness.sleep(1000);
	}

	/** A click on a cell as the table reports it: mouse down at the cell, then the row selected. */
	private void click(final Table table, final int index, final int column) {
		AppHarness.waitFor(() -> on(() -> table.getItemCount() > index), 5000);
		display.syncExec(() -> {
			Rectangle cell = table.getItem(index).getBounds(column);
			Event down = new Event();
			down.button = 1;
			// 4 pixels in from the cell's left edge and at its vertical middle: a cell at y=20, 18
			// high, gets y=29.
			down.x = cell.x + 4;
			down.y = cell.y + cell.height / 2;
			// Mouse down comes first, then the selection, in that order.
			table.notifyListeners(SWT.MouseDown, down);
			table.setSelection(index);
			Event selection = new Event();
			selection.item = table.getItem(index);
			table.notifyListeners(SWT.Selection, selection);
		});
		AppHarness.sleep(300);
	}

	private void type(String text) {
		for (char c : text.toCharArray()) {
			// Only '\r' carries a key code (CR); every other key is sent as its character with key
			// code 0.
			int code = c == '\r' ? SWT.CR : 0;
			post(SWT.KeyDown, code, c);
			post(SWT.KeyUp, code, c);
		}
		AppHarness.sleep(400);
	}

	private void post(int type, int keyCode, char character) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = character;
		display.post(e); // keys from this thread: the UI thread may sit in a native file dialog
		AppHarness.sleep(5);
	}
}
