/*
 * Opens one page of scripts under a MozBrowser with its JS debugger on, then clicks its buttons
 * and checks what a debugger observer receives. The first test records raw callbacks as strings:
 * calls, returns with their executed-line vectors and any errors, and the idle notice. The other
 * tests use ExecutionContext as the observer. It nests each call under the calling function's
 * context and lists all calls in order on the parent event set through setParent. The page,
 * browser and debugger are shared by every test; `heard` is cleared before each test and the
 * observer is removed after it.
 */
package EventMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalbeFen.IjsFunctionCallListener;
import DalbeFen.jsError;

import EventMonitor.Model.IAjaxEventListener;
import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.AjaxEngineEvent;

import MozillaBrowser.MozBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.browser.Browser;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.interfaces.jsdIStackFrame;

import testutil.AppHarness;
import velleTo.jsFunctionContext;

/**
 * The debugger's execution context (jsExecutionContext: calls, returns with their executed and error
 * lines) and the ExecutionContext that groups a call tree under an Ajax engine event.
 */
public class ExecutionContextTest {

	private static Browser view;
	private static MozBrowser moz;
	private static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void open() throws Exception {
		// The scripts' line layout matters: the executed-line lists asserted below are counted
		// from it.
		String url = AppHarness.page("p.html", "<!DOCTYPE html><html><head><script>\nfunction total(n) {\n  var s = 0;\n  for (var i = 1; i <= n; i++)\n"
				+ "    s = add(s, i);\n  return s;\n}\nfunction add(a, b) {\n  return a + b;\n}\nfunction broken() {\n  var x = 1;\n  missing(x);\n}\n"
				+ "function fact(n) {\n  return n <= 1 ? 1 : n * fact(n - 1);\n}\n</script></head><body><button id='go' onclick='total(2)'>Go</button>"
				+ "<button id='err' onclick='broken()'>E</button><button id='fact' onclick='fact(3)'>F</button></body></html>");
		AppHarness.start();
		view = AppHarness.browser();
		moz = AppHarness.ui(() -> new MozBrowser(view));
		AppHarness.ui(() -> view.setUrl(url));
		AppHarness.waitForPage(view, url);
		// The debugger is switched on only after the page has loaded.
		AppHarness.ui(() -> moz.getMozDebugger().onOffJSDebugger());
	}

	@AfterClass
	public static void close() {
		AppHarness.quit();
	}

	/**
	 * Set by each test and removed after it, so observers of earlier tests add no entries.
	 */
	private IjsFunctionCallListener observer;

	@Before
	public void clear() {
		heard.clear();
	}

	@After
	public void removeObserver() {
		moz.getMozDebugger().removejsObserver(observer);
	}

	@Test
	public void callsReturnWithTheirExecutedAndErrorLines() {
		moz.getMozDebugger().addjsObserver(observer = new IjsFunctionCallListener() {
			public void notifyNewFunctionCall(jsdIStackFrame frame) {
				heard.add("call " + frame.getScript().getFunctionName());
			}

			public void notifyReturnFromFunction(jsdIStackFrame frame, Vector executedLines, Vector lineErrors) {
				String errors = "";
				// A null error vector counts as no errors.
				for (Object error : lineErrors == null ? List.of() : lineErrors)
					errors += " " + ((jsError) error).getType() + " " + ((jsError) error).getLine() + " " + ((jsError) error).getMessage();
				heard.add("return " + frame.getScript().getFunctionName() + " " + executedLines + errors);
			}

			public void notifyNoPendingFunctions() {
				heard.add("idle");
			}
		});
		click("go", 8);
		// total(2) calls add twice; onclick wraps total. After the outermost return the observer
		// hears "idle".
		assertEquals(List.of("call onclick", "call total", "call add", "return add [1]", "call add", "return add [1]",
				"return total [1, 2, 3, 4]", "return onclick [0]", "idle"), heard);
		heard.clear();
		click("err", 5);
		assertEquals(List.of("call onclick", "call broken",
				"return broken [1, 2] EXCEPTION 2 ReferenceError: \"missing\" is not defined.", "return onclick [0]", "idle"), heard);
	}

	@Test
	public void callTreeGroupedUnderAnAjaxEngineEventFromStartToEnd() {
		final List<IEvent> ended = Collections.synchronizedList(new ArrayList<IEvent>());
		// One-element arrays let the anonymous listener set values that the test reads afterwards.
		final IEvent[] started = new IEvent[1];
		final ExecutionContext[] context = new ExecutionContext[1];
		// On start a fresh AjaxEngineEvent becomes the context's parent, so the calls that follow
		// are attached to it. On end the parent is reset to null.
		context[0] = new ExecutionContext(new IAjaxEventListener() {
			public void ajaxEventStarted() {
				heard.add("start");
				started[0] = new AjaxEngineEvent(System.currentTimeMillis());
				context[0].setParent(started[0]);
			}

			public void ajaxEventTerminated(IEvent event) {
				heard.add("end");
				ended.add(event);
				context[0].setParent(null);
			}
		});
		moz.getMozDebugger().addjsObserver(observer = context[0]);
		click("go", 2);
		assertEquals(List.of("start", "end"), heard);
		// The event passed to the end callback is the same object made at the start.
		assertEquals(started[0], ended.get(0));
		List<String> calls = new ArrayList<String>();
		for (jsFunctionContext call : started[0].getJsCalls())
			calls.add(call.getFunctionName());
		assertEquals(List.of("onclick", "total", "add", "add"), calls);
		jsFunctionContext onclick = started[0].getJsCalls()[0];
		// getJsCalls lists every call flat in call order, while getFunctionCalls holds only direct
		// callees: onclick → total → add, add.
		assertEquals(List.of(started[0].getJsCalls()[1]), onclick.getFunctionCalls());
		jsFunctionContext total = onclick.getFunctionCalls().get(0);
		assertEquals(List.of(started[0].getJsCalls()[2], started[0].getJsCalls()[3]), total.getFunctionCalls());
		assertEquals(List.of(1L, 2L, 3L, 4L), total.getExecutedLines());
	}

	@Test
	public void recursiveCallsNestAndEndInStackOrder() {
		final IEvent event = new AjaxEngineEvent(System.currentTimeMillis());
		final ExecutionContext context = new ExecutionContext(new IAjaxEventListener() {
			public void ajaxEventStarted() {
			}

			public void ajaxEventTerminated(IEvent ended) {
				heard.add("end");
			}
		});
		// The parent is set directly, so the start callback is never needed; the test only waits
		// for "end".
		context.setParent(event);
		moz.getMozDebugger().addjsObserver(observer = context);
		click("fact", 1);
		jsFunctionContext[] calls = event.getJsCalls();
		// The digits and space before each name are stripped, leaving the names alone.
		assertEquals("[onclick, fact, fact, fact]", java.util.Arrays.toString(calls).replaceAll("\\d+ ", ""));
		for (int i = 0; i < 3; i++) {
			assertEquals(List.of(calls[i + 1]), calls[i].getFunctionCalls());
			// fact(3) → fact(2) → fact(1): each inner call ends before its caller and ran only its
			// single line.
			assertTrue(calls[i + 1].getEndTime() < calls[i].getEndTime());
			assertEquals(List.of(1L), calls[i + 1].getExecutedLines());
		}
		assertTrue(calls[3].getFunctionCalls().isEmpty());
	}

	private static void click(String id, int heardThen) {
		AppHarness.ui(() -> view.execute("document.getElementById('" + id + "').click()"));
		AppHarness.waitFor(() -> heard.size() >= heardThen, 10000);
		// No count is asserted here; the pause lets late callbacks arrive before the test reads
		// `heard`.
		AppHarness.sleep(300);
	}
}
