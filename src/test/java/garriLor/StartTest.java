package garriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import testutil.AppHarness;

/**
 * Each test starts the program through garriLor_2.main, and the next test may start it again in
 * the same JVM.
 */
public class StartTest {

	@After
	public void tearDown() {
		AppHarness.quit();
	}

	@Test
	public void parametersWindowShowsArgumentsAndCloses() {
		// Arguments in order: runtime path, URL, trace name, save directory and dot path. The
		// fifth appears in no field and is kept in garriLor_2.dotText.
		Thread ui = AppHarness.start("/opt/xul", "http://127.0.0.1:1/page.html", "MyTrace", "/tmp/save", "/usr/bin");
		String[] shown = AppHarness.ui(new Callable<String[]>() {
			public String[] call() {
				return new String[] { Start.shell.getText(), Start.xulText.getText(), Start.urlText.getText(),
						Start.traceText.getText(), Start.saveDirectoryPathText.getText(), Start.authorText.getText() };
			}
		});
		assertEquals("Parameters", shown[0]);
		assertEquals("/opt/xul", shown[1]);
		assertEquals("http://127.0.0.1:1/page.html", shown[2]);
		assertEquals("MyTrace", shown[3]);
		assertEquals("/tmp/save", shown[4]);
		// No argument sets the author field, so it always starts as User.
		assertEquals("User", shown[5]);
		assertEquals("/usr/bin", garriLor_2.dotText);

		// Quit ends the JVM (System.exit), so the test closes the windows instead
		AppHarness.quit();
		// The UI thread leaves main once its windows are gone. Only then is the display disposed.
		AppHarness.waitFor(() -> !ui.isAlive(), 10000);
		assertTrue(Start.display.isDisposed());
	}

	/** Without a browser engine each window closes at once instead of offering controls that need it. */
	@Test
	public void windowsCloseWhenNoBrowserCanBeMade() {
		AppHarness.start("/opt/xul", "http://127.0.0.1:1/page.html", "MyTrace", "/tmp/save", "/usr/bin");
		// as when the runtime path is wrong: no engine can be loaded
		org.eclipse.swt.internal.webkit.WebKitGTK.LibraryLoaded = false;
		try {
			for (String button : new String[] { "Explore", "REC Trace", "Start Session" })
				AppHarness.press(Start.shell, button);
		} finally {
			// The flag is static and shared by the whole JVM. It is restored even if a press
			// throws, so later tests can load the engine again.
			org.eclipse.swt.internal.webkit.WebKitGTK.LibraryLoaded = true;
		}
		assertTrue(AppHarness.ui(() -> TraceGui.shell.isDisposed() && recSessionGui.shell.isDisposed() && gui.shell.isDisposed()));
		// the next test's program starts after this one has ended
		AppHarness.quit();
		AppHarness.waitFor(() -> Start.display.isDisposed(), 10000);
	}

	@Test
	public void parametersWindowWithoutArgumentsShowsDefaults() {
		// main keeps values of an earlier start in the same JVM: a new user starts with none
		garriLor_2.xulText = garriLor_2.urlText = garriLor_2.traceText = garriLor_2.saveDir = garriLor_2.dotText = null;
		AppHarness.start();
		String[] shown = AppHarness.ui(new Callable<String[]>() {
			public String[] call() {
				return new String[] { Start.xulText.getText(), Start.urlText.getText(), Start.traceText.getText(),
						Start.saveDirectoryPathText.getText() };
			}
		});
		// The defaults are Windows paths on every platform.
		assertEquals("C:\\XULRunner", shown[0]);
		assertEquals("http:\\\\localhost", shown[1]);
		assertEquals("Trace", shown[2]);
		assertEquals("C:\\", shown[3]);
		assertEquals("C:\\Program Files\\Graphviz2.22\\bin", garriLor_2.dotText);
	}
}
