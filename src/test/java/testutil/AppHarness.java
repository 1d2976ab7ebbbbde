package testutil;

import garriLor.Start;
import garriLor.garriLor_2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program as its user does (garriLor_2.main on a thread that becomes the SWT UI thread)
 * and acts on its windows through Start.display.
 */
public class AppHarness {

	/**
	 * The program runs on its own thread, which becomes the UI thread. It is a daemon so a running
	 * event loop cannot keep the JVM alive after the tests.
	 */
	public static Thread start(final String... args) {
		Thread ui = new Thread(new Runnable() {
			public void run() {
				garriLor_2.main(args);
			}
		}, "ui");
		ui.setDaemon(true);
		ui.start();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// isDisposed keeps a display left by an earlier start from counting as ready.
				return Start.display != null && Start.shell != null && !Start.display.isDisposed();
			}
		}, 20000);
		return ui;
	}

	/**
	 * Blocks until the call has run on the UI thread. Any exception from it, checked or not, comes
	 * back wrapped in RuntimeException.
	 */
	public static <T> T ui(final Callable<T> call) {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		Start.display.syncExec(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null)
			throw new RuntimeException(error.get());
		return result.get();
	}

	public static void ui(final Runnable run) {
		Start.display.syncExec(run);
	}

	/** Polls the condition on the UI thread until it holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				// The condition is checked before the deadline, so even a timeout of 0 checks it
				// once.
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			sleep(100);
		}
	}

	public static void waitForUi(final BooleanSupplier condition, long timeoutMs) {
		// SWT widgets throw SWTException off the UI thread, so widget conditions must be checked
		// through ui.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ui(new Callable<Boolean>() {
					public Boolean call() {
						return condition.getAsBoolean();
					}
				});
			}
		}, timeoutMs);
	}

	/** Waits until the browser shows the URL and its engine has loaded it (its view forwards user events). */
	public static void waitForPage(final org.eclipse.swt.browser.Browser browser, final String url) {
		// Yields null until both hold. An evaluate that throws during loading is retried.
		waitForUi(() -> url.equals(browser.evaluate("return window.__gecko == 1 ? location.href : null")), 20000);
	}

	/** A shell with a browser of the kind the windows make, on the UI thread. */
	public static org.eclipse.swt.browser.Browser browser() {
		return ui(() -> {
			Shell shell = new Shell(Start.display);
			shell.setSize(800, 600);
			org.eclipse.swt.browser.Browser browser = new org.eclipse.swt.browser.Browser(shell, SWT.MOZILLA);
			browser.setSize(800, 600);
			shell.open();
			return browser;
		});
	}

	/** Writes the page to a new temp folder; its file URL. */
	public static String page(String name, String html) throws IOException {
		// Each page gets a fresh folder, so the same name can be reused across tests.
		File file = new File(Files.createTempDirectory("page").toFile(), name);
		Files.writeString(file.toPath(), html);
		return "file://" + file.getAbsolutePath();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The first control under the composite of that class whose text is text. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : children(parent)) {
			// A control without getText gives null, which never equals text.
			if (type.isInstance(child) && text.equals(textOf(child)))
				return type.cast(child);
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The composite's children; those of an ExpandBar are its items' controls. */
	public static java.util.List<Control> children(Composite parent) {
		java.util.List<Control> children = new java.util.ArrayList<Control>(java.util.Arrays.asList(parent.getChildren()));
		if (parent instanceof org.eclipse.swt.widgets.ExpandBar)
			for (org.eclipse.swt.widgets.ExpandItem item : ((org.eclipse.swt.widgets.ExpandBar) parent).getItems())
				children.add(item.getControl());
		return children;
	}

	private static String textOf(Control control) {
		// Any other control is read through a public getText found by reflection.
		if (control instanceof Button)
			return ((Button) control).getText();
		try {
			return (String) control.getClass().getMethod("getText").invoke(control);
		} catch (Exception e) {
			return null;
		}
	}

	/** A press as the windows listen for it: mouse down, toggle, mouse up, selection. */
	public static void press(Button button) {
		Event down = new Event();
		down.button = 1;
		button.notifyListeners(SWT.MouseDown, down);
		// A mouse-down listener may close the window, for example when no browser can be made.
		// Nothing more is sent to a disposed button.
		if (button.isDisposed())
			return;
		// Only toggle, check and radio buttons change selection, as the platform does before the
		// selection event.
		if ((button.getStyle() & (SWT.TOGGLE | SWT.CHECK | SWT.RADIO)) != 0)
			button.setSelection(!button.getSelection());
		Event up = new Event();
		up.button = 1;
		button.notifyListeners(SWT.MouseUp, up);
		if (!button.isDisposed())
			button.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button of that text in the shell, on the UI thread. */
	public static void press(final Shell shell, final String text) {
		ui(new Runnable() {
			public void run() {
				Button button = find(shell, Button.class, text);
				if (button == null)
					throw new AssertionError("no button " + text);
				press(button);
			}
		});
	}

	/** Serves the folder on a loopback port; the base URL ends with a slash. */
	public static HttpServer serve(final File folder) throws IOException {
		// Port 0 lets the system choose a free port; baseUrl reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
			String type = file.getName().endsWith(".js") ? "text/javascript" : file.getName().endsWith(".css") ? "text/css" : "text/html";
			exchange.getResponseHeaders().set("Content-Type", type);
			// as a file server gives it: an hour old, so a browser may serve it from its cache
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1)));
			// The length is sent up front: 9 bytes for "not found" on a 404.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String baseUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Closes the program's windows. */
	public static void quit() {
		// Does nothing when the program never started or has already ended.
		if (Start.display == null || Start.display.isDisposed())
			return;
		try {
			ui(new Runnable() {
				public void run() {
					// Closing every shell lets main's event loop end.
					for (Shell shell : Start.display.getShells())
						shell.dispose();
				}
			});
		} catch (Exception e) {
		}
	}

	/** A row picked, or its box ticked (check) or unticked, as the table reports it. */
	public static void pick(Table table, int index, Boolean check) {
		Event e = new Event();
		e.item = table.getItem(index);
		// A tick or untick sets detail to SWT.CHECK, as SWT reports a box change. A null check
		// selects the row instead.
		if (check != null) {
			table.getItem(index).setChecked(check);
			e.detail = SWT.CHECK;
		} else
			table.setSelection(index);
		table.notifyListeners(SWT.Selection, e);
	}

	public static void pick(Tree tree, TreeItem item) {
		Event e = new Event();
		e.item = item;
		tree.setSelection(item);
		tree.notifyListeners(SWT.Selection, e);
	}

	/** Whether this process still holds the file open (Linux: a link of /proc/self/fd names it). */
	public static boolean heldOpen(String path) {
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(new File(path).getAbsoluteFile().toPath()))
					return true;
			} catch (IOException e) {
			}
		return false;
	}

	/** A test double of a debugger object: answers the named getters. */
	public static <T> T fake(Class<T> type, Object... answers) {
		final Map<String, Object> map = new HashMap<String, Object>();
		// Answers alternate method name and value, so their count must be even.
		for (int i = 0; i < answers.length; i += 2)
			map.put((String) answers[i], answers[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
						: method.getName().equals("equals") ? proxy == args[0] : map.get(method.getName())));
	}
}
