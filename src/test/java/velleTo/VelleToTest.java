/*
 * Checks the trace model without a browser: function calls are built from debugger frames and
 * scripts faked by AppHarness.fake, which answer only the named getters. call nests function
 * contexts, and sequence wraps each top-level call in its own Ajax engine event to form a named
 * event sequence. The tests cover script equality, finding runs of calls within sequences and call
 * trees, executed-line percentages, merging equal sequences into states with the graph and text
 * files written from them, and how sequence items are typed and ordered.
 */
package velleTo;

import static org.junit.Assert.assertEquals;
import static testutil.AppHarness.fake;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.jsdIValue;

import EventMonitor.Model.IEvent;
import EventMonitor.Model.Impl.AjaxEngineEvent;

public class VelleToTest {

	/**
	 * One file name for every fake script, so equality depends on names and sources only.
	 */
	private static final String PAGE = "http://127.0.0.1/page.html";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One call of the named function (body of five lines) with its nested calls. */
	static jsFunctionContext call(String name, jsFunctionContext... nested) {
		// Five lines, header, three calls and closing brace, matching the line extent of 5 given
		// below.
		String source = "function " + name + "() {\n a();\n b();\n c();\n}";
		jsdIScript script = fake(jsdIScript.class, "getFunctionName", name, "getFileName", PAGE, "getFunctionSource", source,
				"getLineExtent", 5L);
		// The this value is a Window object.
		jsFunctionContext call = new jsFunctionContext(fake(jsdIStackFrame.class, "getScript", script, "getThisValue",
				fake(jsdIValue.class, "getJsClassName", "Window")));
		for (jsFunctionContext n : nested)
			call.addjsCall(n);
		return call;
	}

	/** A sequence of timer events, one per call. */
	static velleTo_2 sequence(String name, jsFunctionContext... calls) {
		List<IEvent> events = new ArrayList<IEvent>();
		for (jsFunctionContext c : calls) {
			AjaxEngineEvent event = new AjaxEngineEvent(System.currentTimeMillis());
			event.addJsFunction(c);
			events.add(event);
		}
		return new velleTo_2(name, events);
	}

	@Test
	public void jsScriptEquality() {
		jsScript init = new jsScript("init", "function init() {\n}", PAGE, 2);
		// Named functions are equal on name and file even though the source and line count differ.
		assertEquals(init, new jsScript("init", "function init() {\n a();\n}", PAGE, 3));
		assertFalse(init.equals(new jsScript("init", "function init() {\n}", "http://127.0.0.1/lib.js", 2)));
		assertFalse(init.equals(new jsScript("start", "function init() {\n}", PAGE, 2)));
		// Anonymous functions are compared by source, so a different body makes them unequal.
		jsScript anonymous = new jsScript("anonymous", "function () {\n x();\n}", PAGE, 3);
		assertTrue(anonymous.isAnonymous());
		assertEquals(anonymous, new jsScript("anonymous", "function () {\n x();\n}", PAGE, 3));
		assertFalse(anonymous.equals(new jsScript("anonymous", "function () {\n y();\n}", PAGE, 3)));
		// An empty name marks top-level code; it is reported as "Eval" and equal to other such
		// code in the same file whatever its source.
		jsScript top = new jsScript("", "init();", PAGE, 1);
		assertTrue(top.isEval() && top.getFunctionName().equals("Eval"));
		assertEquals(top, new jsScript("", "go();", PAGE, 1));
	}

	@Test
	public void sequenceContainsCallRuns() {
		velleTo_2 gh = sequence("gh", call("g"), call("h"));
		velleTo_2 long1 = sequence("long", call("f"), call("g"), call("h"), call("g"), call("h"));
		// In f, g, h, g, h the run g, h starts at indexes 1 and 3; each start is reported as a
		// string.
		assertEquals(Arrays.asList("1", "3"), long1.contains(gh));
		assertEquals(Arrays.asList("0"), gh.contains(sequence("same", call("g"), call("h"))));
		// A longer sequence is never found in a shorter one, and order matters: h, g is not g, h.
		assertEquals(Arrays.asList(), gh.contains(long1));
		assertEquals(Arrays.asList(), gh.contains(sequence("hg", call("h"), call("g"))));
		// a run nested in a call: "<call index>-<offset among its nested calls>"
		assertEquals(Arrays.asList("0-0"), sequence("nested", call("p", call("g"), call("h"))).contains(gh));
		// Call 1 is p, and g, h start at offset 1 among its nested calls f, g, h.
		assertEquals(Arrays.asList("1-1"), sequence("deeper", call("f"), call("p", call("f"), call("g"), call("h"))).contains(gh));
	}

	@Test
	public void functionContextContainsAndPercentExecuted() {
		jsFunctionContext root = call("r", call("a"), call("b", call("c")));
		// The single-call form adds one level beyond the path of the match: c is call 0 of b,
		// which is call 1 of r, giving "0-1-0-0".
		assertEquals(Arrays.asList("0-1-0-0"), root.contains(call("c"), "0"));
		assertEquals(Arrays.asList("0-1-0"), root.contains(call("b", call("c")), "0"));
		// Nested calls count: b without c does not match b(c).
		assertEquals(Arrays.asList(), root.contains(call("b"), "0"));
		assertEquals(Arrays.asList("0-0"), root.contains(call("r", call("a"), call("b", call("c"))), "0"));
		// The list form reports where the run starts, r's nested call 1, without the extra level.
		assertEquals(Arrays.asList("0-1"), root.contains(Arrays.asList(call("b", call("c"))), "0"));

		// executed lines over the body's lines without header and closing brace
		root.setExecutedLines(new Vector<Long>(Arrays.asList(1L)));
		// The body has 5 lines, less header and closing brace leaves 3, and 1 of 3 executed gives
		// 33.33%.
		assertEquals("33.33%", root.getPercExecuted());
		root.setExecutedLines(new Vector<Long>(Arrays.asList(1L, 2L, 3L)));
		assertEquals("100%", root.getPercExecuted());
	}

	@Test
	public void functionOnOneOrTwoLinesHasOneExecutableLine() {
		for (String source : new String[] { "function f() { a(); }", "function f() { a();\n}" }) {
			jsdIScript script = fake(jsdIScript.class, "getFunctionName", "f", "getFileName", PAGE, "getFunctionSource", source);
			jsFunctionContext call = new jsFunctionContext(fake(jsdIStackFrame.class, "getScript", script, "getThisValue", fake(jsdIValue.class)));
			call.setExecutedLines(new Vector<Long>(Arrays.asList(0L)));
			assertEquals(source, "100%", call.getPercExecuted());
		}
	}

	@Test
	public void equalScriptsHashAlikeAndSequencesEqualNoOtherType() {
		// named functions are equal on name and file, whatever their source
		assertEquals(new jsScript("init", "function init() {\n}", PAGE, 2).hashCode(),
				new jsScript("init", "function init() {\n a();\n}", PAGE, 3).hashCode());
		velleTo_2 f = sequence("f", call("f"));
		// equals is false for null and for an object of another type.
		assertFalse(f.equals(null));
		assertFalse(f.equals("f"));
	}

	@Test
	public void eventManagerMergesEqualSequencesIntoStatesAndWritesGraph() throws Exception {
		jsEventManager manager = new jsEventManager();
		// Sequence_1 and Sequence_3 both hold one call of f, as do 2 and 4 with g, so five
		// sequences become three states.
		manager.addjsEvent(sequence("Sequence_1", call("f")));
		manager.addjsEvent(sequence("Sequence_2", call("g")));
		manager.addjsEvent(sequence("Sequence_3", call("f")));
		manager.addjsEvent(sequence("Sequence_4", call("g")));
		manager.addjsEvent(sequence("Sequence_5", call("h")));
		assertEquals(3, manager.getJsEvents().size());
		// A merged sequence is listed among the equal events of the state it joined.
		assertEquals("Sequence_3", manager.getJsEvents().get(0).getEqualEvents().get(0).getName());

		String dir = tmp.getRoot().getPath() + File.separator;
		manager.reportEFG(dir);
		manager.reportEFGNodes(dir);
		// Each transition appears once: 1 to 2 happens twice, since 3 and 4 merge into 1 and 2,
		// but is written once, and APP_LOAD leads to the first state.
		assertEquals("digraph State_diagram_sessione {\nrankdir=UD;\nnode [shape = circle];\n"
				+ "\"APP_LOAD\"->\"Sequence_1\"[label=\"\"];\n\"Sequence_2\"->\"Sequence_1\"[label=\"\"];\n"
				+ "\"Sequence_1\"->\"Sequence_2\"[label=\"\"];\n\"Sequence_2\"->\"Sequence_5\"[label=\"\"];\n\n}\n",
				new String(Files.readAllBytes(new File(dir + "EventFlowGraph.dot").toPath())));
		assertEquals("EVENT CLASSIFICATION:\n\n- EVENTS CLUSTERED AS Sequence_1 :\nSequence_1\nSequence_3\n"
				+ "\n- EVENTS CLUSTERED AS Sequence_2 :\nSequence_2\nSequence_4\n\n- EVENTS CLUSTERED AS Sequence_5 :\nSequence_5\n",
				new String(Files.readAllBytes(new File(dir + "EventFlowGraph.txt").toPath())));
	}

	@Test
	public void sequenceItemTypesAndOrdering() {
		// A string names a party, matched regardless of case, while a function context stands for
		// the Ajax engine; the pairs pick each item type.
		Object ae = call("f"), other = call("g");
		Object[][] pairs = { { "USER", "WINDOW" }, { "WINDOW", "USER" }, { "Window", ae }, { ae, "window" },
				{ "WINDOW", "SERVER" }, { "SERVER", "WINDOW" }, { ae, "SERVER" }, { "SERVER", ae }, { ae, other },
				{ "XMLHttpRequest", ae }, { "USER", "SERVER" } };
		int[] types = { sequenceItem.USER_WINDOW, sequenceItem.WINDOW_USER, sequenceItem.WINDOW_AE, sequenceItem.AE_WINDOW,
				sequenceItem.WINDOW_SERVER, sequenceItem.SERVER_WINDOW, sequenceItem.AE_SERVER, sequenceItem.SERVER_AE,
				sequenceItem.AE_AE, sequenceItem.AE_AE, sequenceItem.AE_AE };
		TreeSet<sequenceItem> ordered = new TreeSet<sequenceItem>();
		for (int i = 0; i < pairs.length; i++) {
			// Timestamps fall as i rises, so the ascending check shows the TreeSet orders by
			// timestamp; the size check shows none was dropped as a duplicate.
			sequenceItem item = new sequenceItem(100 - i, ae, pairs[i][0], pairs[i][1]);
			assertEquals("pair " + i, types[i], item.getType());
			ordered.add(item);
		}
		long last = 0;
		for (sequenceItem item : ordered) {
			assertTrue(item.getTimestamp() > last);
			last = item.getTimestamp();
		}
		assertEquals(pairs.length, ordered.size());

		sequenceItem ret = new sequenceItem(1, ae, ae, "WINDOW");
		ret.setText("return from f");
		assertEquals("return from f", ret.getText());
		ret.setExecTime(12.34567);
		// The exec time is appended in milliseconds with three decimals: 12.34567 becomes 12.346
		// ms.
		assertEquals("return from f 12.346 ms", ret.getText());
	}
}
