package EventMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.UserEvent;

import MozillaBrowser.MozBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.junit.After;
import org.junit.Test;

import testutil.AppHarness;

/** EventReq's rules: which user events become events, with which handler body, text and xpath. */
public class EventReqTest {

	/**
	 * Filled from the listener's callbacks and read by the waits in the test thread.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private Browser view;

	@After
	public void tearDown() {
		AppHarness.quit();
	}

	@Test
	public void ownHandlerLinkAncestorHandlerAndSubmit() throws Exception {
		String url = AppHarness.page("p.html", "<!DOCTYPE html><html><body><button id='own' title='Save' onclick='f(1)'>B</button>"
				+ "<input id='inp' type='button' value='Val' onclick='f(4)'><div onclick='f(2)'><span id='child'>c</span></div>"
				+ "<ul onclick='f(3)'><li>1</li><li>2</li><li id='third'>3</li></ul><a id='link' href='#top'>Go <b>bold</b> on</a>"
				+ "<p id='none'>x</p><form action='#sent'><input id='send' type='submit' value='Send'></form>"
				+ "<script>function f(n) { return n; }</script></body></html>");
		AppHarness.start();
		view = AppHarness.browser();
		AppHarness.ui(() -> {
			MozBrowser moz = new MozBrowser(view);
			moz.getMozDebugger().onOffJSDebugger();
			moz.addEventListener(new IUserEventListener() {
				public void notifyEventStarted(UserEvent e) {
					heard.add("start " + e.getName() + " " + e.getTag() + " " + e.getType() + " " + e.getXpath() + " [" + e.getText() + "] " + e.getAction());
				}

				public void notifyEventTerminated(UserEvent e) {
					heard.add("end " + e.getName() + " " + e.getTag());
				}
			});
			view.setUrl(url);
		});
		AppHarness.waitForPage(view, url);

		// the target's own handler: its body, the title as text
		click("own", 2);
		// A non-input reports "***" as its type and its title as its text.
		assertTrue(heard.get(0), heard.get(0).startsWith("start click BUTTON *** /html[1]/body[1]/button[1] [Save] function onclick(event) {"));
		assertTrue(heard.get(0).contains("f(1)"));
		assertEquals("end click BUTTON", heard.get(1));
		// an input: its type and value
		click("inp", 4);
		assertTrue(heard.get(2), heard.get(2).startsWith("start click INPUT button /html[1]/body[1]/input[1] [Val] function onclick(event) {"));
		// a link without handler: empty body, "A" and its own text pieces
		click("link", 6);
		// Worked: the link's own text nodes "Go " and " on" joined by "-" after its tag give "Go -
		// on". The bold text is not included.
		assertEquals("start click A *** /html[1]/body[1]/a[1] [A-Go - on] ", heard.get(4));
		assertEquals("end click A", heard.get(5));
		// an element without a handler of its own or above is no event
		click("none", 6);
		// a handler on an ancestor: the target's xpath, the ancestor's body; position among same-named siblings; it ends
		click("child", 8);
		assertTrue(heard.get(6), heard.get(6).startsWith("start click SPAN *** /html[1]/body[1]/div[1]/span[1] [] function onclick(event) {"));
		assertTrue(heard.get(6).contains("f(2)"));
		assertEquals("end click SPAN", heard.get(7));
		click("third", 10);
		// li[3]: the third li among its siblings.
		assertTrue(heard.get(8), heard.get(8).startsWith("start click LI *** /html[1]/body[1]/ul[1]/li[3] []"));
		assertTrue(heard.get(8).contains("f(3)"));
		assertEquals("end click LI", heard.get(9));
		// a submit without handler
		click("send", 12);
		// The submit is reported on the FORM, not on the button.
		assertEquals("start submit FORM *** /html[1]/body[1]/form[1] [] ", heard.get(10));
		assertEquals("end submit FORM", heard.get(11));
	}

	private void click(String id, int heardThen) {
		AppHarness.ui(() -> view.execute("document.getElementById('" + id + "').click()"));
		AppHarness.waitFor(() -> heard.size() >= heardThen, 10000);
		// After the wait, the extra 300 ms lets any surplus entries arrive, so the exact size
		// check catches them.
		AppHarness.sleep(300);
		assertEquals(heard.toString(), heardThen, heard.size());
	}
}
