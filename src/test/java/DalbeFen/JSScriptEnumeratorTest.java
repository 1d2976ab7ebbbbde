/*
 * Unit tests for JSScriptEnumerator that feed it fake scripts and stack frames, then check
 * per-file script counts, line totals and coverage percentages. Scripts are registered with
 * enumerateScript and executed lines reported through notifyReturnFromFunction before the getters
 * are queried. The helpers build fakes whose line extent follows from their source and turn the
 * enumerator's per-file rows into maps keyed by file name.
 */
package DalbeFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testutil.AppHarness.fake;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.mozilla.interfaces.jsdIScript;
import org.mozilla.interfaces.jsdIStackFrame;

import velleTo.jsScript;

public class JSScriptEnumeratorTest {

	private static final String PAGE = "http://127.0.0.1/page.html", LIB = "http://127.0.0.1/lib.js";

	static jsdIScript script(String name, String file, String source) {
		// The line extent is the number of newline-separated pieces of the source, so "function
		// f() {\n}" reports 2.
		return fake(jsdIScript.class, "getFunctionName", name, "getFileName", file, "getFunctionSource", source,
				"getLineExtent", (long) source.split("\n").length);
	}

	static jsdIStackFrame frame(jsdIScript script) {
		return fake(jsdIStackFrame.class, "getScript", script);
	}

	private static Vector<Long> lines(long... numbers) {
		Vector<Long> lines = new Vector<Long>();
		for (long n : numbers)
			lines.add(n);
		return lines;
	}

	/**
	 * Keys each row by its first column, the file name; a repeated file name keeps its last row.
	 */
	private static Map<String, String> rows(List<String[]> rows, int column) {
		Map<String, String> map = new HashMap<String, String>();
		for (String[] row : rows)
			map.put(row[0], row[column]);
		return map;
	}

	@Test
	public void countsScriptsOncePerFileAndFiltersHandlers() {
		JSScriptEnumerator e = new JSScriptEnumerator();
		e.enumerateScript(script("init", PAGE, "function init() {\n a();\n}"));
		e.enumerateScript(script("init", PAGE, "function init() {\n b();\n c();\n}")); // same function: once
		e.enumerateScript(script("anonymous", PAGE, "function () {\n x();\n}"));
		e.enumerateScript(script("anonymous", PAGE, "function () {\n y();\n}")); // told apart by source
		e.enumerateScript(script("", PAGE, "init();"));
		e.enumerateScript(script("onclick", PAGE, "function onclick(event) {\n go();\n}"));
		e.enumerateScript(script("onClick", LIB, "function onClick() {\n}"));
		e.enumerateScript(script("f", LIB, "function f() {\n}"));
		e.enumerateScript(script("f", "x-jsd:interpreter", "function f() {\n}"));
		e.enumerateScript(script("g", "file:///C:/XULRunner/components/g.js", "function g() {\n}"));

		// Five PAGE scripts (init once, both anonymous bodies, top-level code, onclick) plus two
		// LIB scripts make 7; the interpreter and components scripts are not counted.
		assertEquals(7, e.getTotalAllScripts());
		assertNull(e.getAllScripts("x-jsd:interpreter"));
		assertEquals("5", rows(e.getAllScriptFiles(), 1).get(PAGE));
		assertEquals("2", rows(e.getAllScriptFiles(), 1).get(LIB));
		assertEquals(2, e.getAllScriptFiles().size());
		assertEquals("", e.getAllScriptFiles().get(0)[2]);
		// The first init's 3 lines count, not the 4-line duplicate, plus 3 and 3 for the anonymous
		// functions, 1 for top-level code and 3 for onclick, giving 13.
		assertEquals(3 + 3 + 3 + 1 + 3, e.getAllLinesOfFile(PAGE));
		// top-level code is one "Eval" script of its file
		assertEquals("Eval", e.getAllScripts(PAGE).get(3).getFunctionName());

		// the filter leaves out functions named "on" + an event, case-sensitively
		assertEquals(6, e.getTotalAllScriptsFiltered());
		assertEquals(6, e.getTotalAllScriptsListFiltered().size());
		// Only PAGE's onclick is removed, so PAGE falls from 5 to 4 while LIB keeps onClick.
		assertEquals(4, e.getAllScriptsFiltered(PAGE));
		assertEquals(4, e.getAllScriptsWithFilter(PAGE).size());
		assertEquals("4", rows(e.getAllScriptFilesFiltered(), 1).get(PAGE));
		assertEquals("2", rows(e.getAllScriptFilesFiltered(), 1).get(LIB));
		// Without onclick's 3 lines PAGE has 10.
		assertEquals(3 + 3 + 3 + 1, e.getAllLinesOfFileFiltered(PAGE));
	}

	@Test
	public void mergesExecutedLinesAndGivesPercentages() {
		JSScriptEnumerator e = new JSScriptEnumerator();
		jsdIScript init = script("init", PAGE, "function init() {\n a();\n b();\n c();\n}");
		jsdIScript onclick = script("onclick", PAGE, "function onclick(event) {\n init();\n}");
		e.enumerateScript(init);
		e.enumerateScript(onclick);
		e.enumerateScript(script("a", PAGE, "function a() {\n}"));
		e.enumerateScript(script("b", PAGE, "function b() {\n}"));

		e.notifyReturnFromFunction(frame(init), lines(1, 2, 2), null);
		e.notifyReturnFromFunction(frame(script("init", PAGE, "function init() {\n a();\n b();\n c();\n}")), lines(2, 3), null);
		e.notifyReturnFromFunction(frame(onclick), lines(1), null);
		// a script that returns before it was enumerated is counted among all scripts too
		e.notifyReturnFromFunction(frame(script("lib", LIB, "function lib() {\n}")), lines(1), null);
		e.notifyReturnFromFunction(frame(script("h", "x-jsd:interpreter", "function h() {\n}")), lines(1), null);

		// init, onclick and lib count as executed, the interpreter script does not; filtering then
		// drops onclick, leaving 2.
		assertEquals(3, e.getTotalExecutedScripts());
		assertEquals(2, e.getTotalExecutedScriptsFiltered());
		assertEquals(3, e.getTotalExecutedScriptsList().size());
		assertEquals(2, e.getTotalExecutedScriptsListFiltered().size());
		assertEquals(1, e.getAllExecutedScriptsFiltered(PAGE));
		assertEquals(Arrays.asList(new jsScript("init", "", PAGE, 0)), e.getAllExecutedScriptsWithFilter(PAGE));
		assertEquals(3 + 1, e.getAllExecutedLinesOfFile(PAGE));
		assertEquals(3, e.getAllExecutedLinesOfFileFiltered(PAGE));
		// init, onclick, a, b and the late lib make 5.
		assertEquals(5, e.getTotalAllScripts());
		assertNull(e.getAllExecutedScripts("x-jsd:interpreter"));

		Map<String, String> counts = rows(e.getAllExecutedScriptFiles(), 1), percents = rows(e.getAllExecutedScriptFiles(), 2);
		// PAGE ran 2 of its 4 scripts, giving 50.0; LIB ran its only script, giving 100.0.
		assertArrayEquals(new String[] { "2", "50.0" }, new String[] { counts.get(PAGE), percents.get(PAGE) });
		assertArrayEquals(new String[] { "1", "100.0" }, new String[] { counts.get(LIB), percents.get(LIB) });
	}
}
