package EventMonitor;

import static org.junit.Assert.assertEquals;

import MozillaBrowser.MozBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.AppHarness;

/** The semaphore goes RED on a page load and on a user event, and GREEN once the page is quiet. */
public class SemaphoreTest {

	@BeforeClass
	public static void setUp() {
		AppHarness.start();
	}

	@AfterClass
	public static void tearDown() {
		AppHarness.quit();
	}

	/** Opens the page in a new browser with the JS debugger on; the semaphore's states, true for RED. */
	static List<Boolean> open(final Browser view, final String url) {
		// The listener adds to this list while the test thread reads it.
		final List<Boolean> red = Collections.synchronizedList(new ArrayList<Boolean>());
		AppHarness.ui(() -> {
			MozBrowser moz = new MozBrowser(view);
			moz.getMozDebugger().onOffJSDebugger();
			moz.addSemaphoreListener(isRed -> red.add(isRed));
			view.setUrl(url);
		});
		AppHarness.waitForPage(view, url);
		return red;
	}

	@Test
	public void redOnLoadAndOnEventThenGreen() throws Exception {
		// The click changes the DOM at once and runs a call 600 ms later, which keeps the page
		// busy until then.
		String url = AppHarness.page("p.html", "<!DOCTYPE html><html><body><button id='b' onclick=\"document.body.appendChild(document.createElement('p')); setTimeout(function() { document.title = 1 }, 600)\">B</button></body></html>");
		final Browser view = AppHarness.browser();
		final List<Boolean> red = open(view, url);
		// nothing clears the load's busy state on a quiet page but the 5 s timeout
		AppHarness.waitFor(() -> red.size() == 2, 15000);
		assertEquals(List.of(true, false), red);

		// Timed from the click, so the GREEN delay can be bounded from both sides.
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

	@Test
	public void greenWithinTheFallbackOnAPageThatIsNeverQuiet() throws Exception {
		// The interval calls tick every 300 ms, so the page is never quiet for long.
		String url = AppHarness.page("c.html", "<!DOCTYPE html><html><body><div id='t'></div><button id='b' onclick='tick()'>B</button><script>function tick() { document.getElementById('t').textContent = new Date() } setInterval(tick, 300)</script></body></html>");
		final Browser view = AppHarness.browser();
		try {
			final List<Boolean> red = open(view, url);
			// the clock's calls keep the quiet period from ever running out: the load's wait ends
			// at the 5 s fallback, and the next tick turns the semaphore RED again
			AppHarness.waitFor(() -> red.size() >= 3, 15000);
			long clicked = System.currentTimeMillis();
			AppHarness.ui(() -> view.execute("document.getElementById('b').click()"));
			AppHarness.waitFor(() -> red.size() >= 4, 15000);
			long green = System.currentTimeMillis() - clicked;
			// Only the first four states are checked; later ticks may add more.
			assertEquals(List.of(true, false, true, false), red.subList(0, 4));
			// 6500 ms allows 1.5 s beyond the 5 s fallback.
			assertEquals("GREEN after " + green + " ms", true, green < 6500);
		} finally {
			// the clock's calls reach every page's debugger hooks: its engine ends with its browser
			AppHarness.ui(() -> view.getShell().dispose());
		}
	}
}
