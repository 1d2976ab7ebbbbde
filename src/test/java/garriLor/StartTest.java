package garriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import testutil.AppHarness;

public class StartTest {

	@After
	public void tearDown() {
		AppHarness.quit();
	}

	@Test
	public void parametersWindowShowsArgumentsAndQuitCloses() {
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
		assertEquals("User", shown[5]);
		assertEquals("/usr/bin", garriLor_2.dotText);

		AppHarness.press(Start.shell, "Quit");
		AppHarness.waitFor(() -> !ui.isAlive(), 10000);
		assertTrue(Start.display.isDisposed());
	}
}
