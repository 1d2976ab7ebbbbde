package EventMonitor;

import static org.junit.Assert.assertEquals;

import MozillaBrowser.MozBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.junit.After;
import org.junit.Test;

import testutil.AppHarness;

/** The semaphore goes RED on a page load and on a user event, and GREEN once the page is quiet. */
public class SemaphoreTest {

	@After
	public void tearDown() {
		AppHarness.quit();
	}

	@Test
	public void redOnLoadAndOnEventThenGreen() throws Exception {
		String url = AppHarness.page("p.html", "<!DOCTYPE html><html><body><button id='b' onclick=\"document.body.appendChild(document.createElement('p')); setTimeout(function() { document.title = 1 }, 600)\">B</button></body></html>");
		AppHarness.start();
		final Browser view = AppHarness.browser();
		final List<Boolean> red = Collections.synchronizedList(new ArrayList<Boolean>());
		AppHarness.ui(() -> {
			MozBrowser moz = new MozBrowser(view);
			moz.getMozDebugger().onOffJSDebugger();
			moz.addSemaphoreListener(isRed -> red.add(isRed));
			view.setUrl(url);
		});
		AppHarness.waitForPage(view, url);
		// nothing clears the load's busy state on a quiet page but the 5 s timeout
		AppHarness.waitFor(() -> red.size() == 2, 15000);
		assertEquals(List.of(true, false), red);

		long clicked = System.currentTimeMillis();
		AppHarness.ui(() -> view.execute("document.getElementById('b').click()"));
		AppHarness.waitFor(() -> red.size() == 4, 15000);
		assertEquals(List.of(true, false, true, false), red);
		// the event's end ends the busy state: GREEN after the quiet second, well before the timeout
		long green = System.currentTimeMillis() - clicked;
		assertEquals("GREEN after " + green + " ms", true, green < 4000);
		// GREEN follows a full quiet second after the last busy moment, the call 600 ms after the click
		assertEquals("GREEN after " + green + " ms", true, green > 1600);
	}
}
