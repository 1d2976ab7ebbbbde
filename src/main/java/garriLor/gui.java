/*
 * Builds the Start Session window and keeps its widgets in static fields that controllers fill
 * through the static methods at the end. The constructor sizes the shell from the primary monitor,
 * sets the XULRunner path, opens the shell and calls createBrowser, which makes the Mozilla
 * browser and wires MozBrowser, SessionManager, EventController and jsDController to it; when that
 * fails the shell is disposed and no panel is built. createExpandBar then adds the Session,
 * Coverage and Driver panels, whose buttons forward to those controllers. Except setSemaphore, the
 * static methods touch widgets directly, so under SWT they must run on the UI thread.
 */
package garriLor;

import DalbeFen.jsDController;

import Driver.DriverController;

import EventMonitor.EventController;

import MozillaBrowser.MozBrowser;

import UserSession.SessionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The Start Session window: the browser on the left, on the right the session, coverage and driver
 * panels. The widgets are static so the controllers can fill them through the static methods below;
 * each new instance replaces them.
 */
public class gui {

	public static Shell shell;
	/**
	 * Null until a gui constructor sets it from Start's shell.
	 */
	public static Display display = null;
	private Composite controlsContainer;
	private Composite sequenceComposite;

	/**
	 * Filled only by the static add methods; listeners hand row positions (for tags, the number in
	 * the first column) back to the controllers, so rows must stay in the order the controllers
	 * added them.
	 */
	private static Table sequenceTable;
	private static Table tagsTable;
	private static Table scriptFilesTable;
	private static Table scriptsTable;
	private static Table sessionsTable;
	private static Table sessionSequencesTable;
	private static Table sessionEventsTable;

	/**
	 * Shared style of the tables: one selected row at a time, highlighted across all columns.
	 */
	private static int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL;

	private Button StartSessionBtn;
	private Button StopSessionBtn;
	private Button addSequenceBtn;

	/**
	 * Layout units set once in the constructor; z is the height of most labels, text fields and
	 * small buttons in the panels, while their x positions are fixed pixels.
	 */
	private final int x;
	private final int w;
	private final int y;
	private final int z;

	public static final Color COLOR_RED = new Color(display, 255, 0, 0);
	public static final Color COLOR_GREEN = new Color(display, 0, 255, 0);
	public static final Color COLOR_YELLOW = new Color(display, 255, 255, 35);
	public static final Color CYAN = new Color(display, 0, 160, 224);
	public static final Color COLOR_WHITE = new Color(display, 255, 255, 255);
	public static final Color COLOR_GRAY = new Color(display, 120, 120, 120);
	public static final Color COLOR_LIGHTGRAY = new Color(display, 180, 180, 180);

	private static Label numEventsLbl;
	private static Label semaphoreLbl;
	private static Label totalJsLbl;
	private static Label numSelSessionsLbl;
	private static Label numSelSequencesLbl;
	private static Label numSelEventsLbl;
	private static Text sessionNameText;
	private static Text sequenceNameText;
	private static StyledText jsBodyViewer;
	private static Text driverLogText;
	private static ProgressBar progressBar;
	private Text indirizzo;

	/**
	 * Public so DriverController can evaluate its replay script here; null until a createBrowser
	 * succeeds.
	 */
	public static Browser browser = null;
	private MozBrowser MozillaBrowser;
	private SessionManager sessionManager;
	private EventController eventController;
	private jsDController jsController;
	/**
	 * Created by the first Start Session and reused by every later one.
	 */
	private SessionGui sessionGui = null;

	public gui() {
		// Same layout units as TraceGui and recSessionGui, from the primary monitor's client area.
		Rectangle bounds = Start.display.getPrimaryMonitor().getClientArea();
		w = bounds.width;
		// Worked example: a 1920x1080 client area gives x = 1280, y = 1080 and z = 27, so the
		// shell below is 3 * 1280 / 2 = 1920 wide, the full width.
		x = bounds.width * 2 / 3;
		y = bounds.height;
		z = y / 40;

		// The new shell uses the Display of Start's shell, so both windows run on one UI thread.
		display = Start.shell.getDisplay();
		shell = new Shell(display);
		shell.setImage(SWTResourceManager.getImage("img/internet.png"));
		SWTResourceManager.registerResourceUser(shell);
		// setBounds on the next line replaces this size with 3x/2 by y.
		shell.setSize(1280, 890);
		shell.setBounds(0, 0, 3 * x / 2, y);
		shell.setText("garriLor");

		shell.addShellListener(new ShellListener() {

			public void shellActivated(ShellEvent e) {}

			// Closing this window ends the whole process through System.exit, not only this
			// window.
			public void shellClosed(ShellEvent e) {
				System.exit(0);
			}

			public void shellDeactivated(ShellEvent e) {}

			public void shellDeiconified(ShellEvent e) {}

			public void shellIconified(ShellEvent e) {}
		});

		// Set before createBrowser, so the Mozilla browser made there uses the XULRunner location
		// typed in Start.
		String xulrunnerpath = Start.xulText.getText();
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath", xulrunnerpath);

		controlsContainer = new Composite(shell, SWT.NONE);
		// Placed at 810 pixels, just right of the 800-pixel-wide browser, whatever the monitor
		// size.
		controlsContainer.setBounds(810, 0, 440, 730);

		shell.open();
		createBrowser();
		// createBrowser disposes the shell when no browser could be made; adding panels to a
		// disposed shell would throw, so construction stops here.
		if (shell.isDisposed())
			return;
		createNavigatorBar();
		createExpandBar();
	}

	/**
	 * Toolbar above the panels: back, forward, stop and reload buttons and a URL field, all acting
	 * on the static browser.
	 */
	private void createNavigatorBar() {
		Composite NavControls = new Composite(controlsContainer, SWT.NONE);
		NavControls.setBounds(0, 0, controlsContainer.getSize().x, 50);
		NavControls.setBackground(COLOR_LIGHTGRAY);

		Label url = new Label(NavControls, SWT.NONE);
		url.setText("URL:");
		url.setBounds(170, 5, 40, 15);
		url.setBackground(COLOR_LIGHTGRAY);

		indirizzo = new Text(NavControls, SWT.BORDER);
		indirizzo.setBounds(170, 22, 268, 23);
		indirizzo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only Enter navigates, to the text exactly as typed.
				switch (e.character) {
				case SWT.CR:
					browser.setUrl(indirizzo.getText());
					break;
				}
			}
		});

		Button back = new Button(NavControls, SWT.NONE);
		back.setBounds(5, 5, 40, 40);
		back.setBackground(COLOR_LIGHTGRAY);
		back.setImage(SWTResourceManager.getImage("img/back.png"));
		// Like the other buttons in the window, this acts on mouse press through a MouseListener,
		// so it does not respond to keyboard activation.
		back.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				browser.back();
			}
		});

		Button forward = new Button(NavControls, SWT.NONE);
		forward.setImage(SWTResourceManager.getImage("img/forward.png"));
		forward.setBounds(45, 5, 40, 40);
		forward.setBackground(COLOR_LIGHTGRAY);
		forward.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				browser.forward();
			}
		});

		Button stop = new Button(NavControls, SWT.NONE);
		stop.setImage(SWTResourceManager.getImage("img/stop.png"));
		stop.setBounds(85, 5, 40, 40);
		stop.setBackground(COLOR_LIGHTGRAY);
		stop.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				browser.stop();
			}
		});

		Button reload = new Button(NavControls, SWT.NONE);
		reload.setImage(SWTResourceManager.getImage("img/refresh.png"));
		reload.setBounds(125, 5, 40, 40);
		reload.setBackground(COLOR_LIGHTGRAY);
		reload.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				browser.refresh();
			}
		});

		// The field starts with the same URL createBrowser loaded.
		indirizzo.setText(Start.urlText.getText());
	}

	/**
	 * MozBrowser must exist before the controllers: EventController is built on it and the
	 * SessionManager, jsDController on it alone.
	 */
	protected void createBrowser() {
		try {
			browser = new Browser(shell, SWT.MOZILLA);
			browser.setBounds(0, 0, 800, 730);
			browser.setSize(800, 730);
			browser.getHorizontalBar();
		} catch (SWTError e) {
			System.out.println("Could not instantiate Browser: " + e.getMessage());
			// Without a browser no session can be run: the window closes, so no control is left
			// to use the null browser and controllers.
			shell.dispose();
			return;
		}

		browser.setUrl(Start.urlText.getText());

		// MozBrowser joins the browser's semaphore, event capture, JS debugger and network
		// monitor.
		MozillaBrowser = new MozBrowser(browser);
		sessionManager = new SessionManager();
		eventController = new EventController(MozillaBrowser, sessionManager);
		jsController = new jsDController(MozillaBrowser);
		// JS tracing, with profile data for the call details, and the network monitor are on for
		// the whole life of the window.
		jsController.onOffJSDebugger();
		jsController.setJsProfiler(true);
		// startStopMonitor toggles, so this single call switches the network monitor on; a second
		// call would switch it off.
		MozillaBrowser.startStopMonitor();
	}

	/**
	 * Stacks the three panels in a scrolling ExpandBar under the 50-pixel navigation bar.
	 */
	private void createExpandBar() {
		ExpandBar bar = new ExpandBar(controlsContainer, SWT.V_SCROLL);
		bar.setBounds(0, 50, controlsContainer.getSize().x, 680);

		ExpandItem item0 = new ExpandItem(bar, SWT.NONE, 0);
		item0.setText("Session");
		Composite composite = createControlTabitem0(bar);
		// The item is as tall as the panel's preferred size, which for a composite without a
		// layout reaches the bottom of its lowest child.
		item0.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setControl(composite);
		item0.setImage(SWTResourceManager.getImage("img/session.png"));

		ExpandItem item1 = new ExpandItem(bar, SWT.NONE, 1);
		item1.setText("Coverage");
		composite = createControlTabitem1(bar);
		item1.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item1.setControl(composite);
		item1.setImage(SWTResourceManager.getImage("img/js.png"));

		ExpandItem item2 = new ExpandItem(bar, SWT.NONE, 2);
		item2.setText("Driver");
		composite = createControlTabitem2(bar);
		item2.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item2.setControl(composite);
		item2.setImage(SWTResourceManager.getImage("img/process.png"));

		item0.setExpanded(true);
	}

	/**
	 * Session panel: start and stop recording, name and add sequences, pick tags. w1 is the table
	 * width: the bar is as wide as controlsContainer, 440, so w1 = 400.
	 */
	private Composite createControlTabitem0(ExpandBar tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		int w1 = tabFolder.getSize().x - 40;

		StartSessionBtn = new Button(composite, SWT.TOGGLE);
		StartSessionBtn.setText("Start Session");
		StartSessionBtn.setBounds(10, 10, 100, 40);
		StartSessionBtn.addMouseListener(new MouseAdapter() {
			// Starting a session locks the session name and enables Stop and the sequence controls
			// until Stop is pressed.
			public void mouseDown(MouseEvent arg0) {
				sessionNameText.setEnabled(false);
				StartSessionBtn.setEnabled(false);
				StopSessionBtn.setEnabled(true);
				sequenceComposite.setEnabled(true);

				// Clears the previous session's rows, since addSequenceItem only appends.
				sequenceTable.removeAll();

				eventController.startSession(sessionNameText.getText());
				// Both controllers get the same session name; SessionManager also gets Start's
				// author text.
				sessionManager.startNewSession(sessionNameText.getText(), Start.authorText.getText());

				// One Session Monitor serves every session: it is cleared and handed the new
				// session's sequence manager.
				if (sessionGui == null)
					sessionGui = new SessionGui(eventController.getSequenceManager());
				else {
					sessionGui.restart();
					sessionGui.setSequenceManager(eventController.getSequenceManager());
				}
				SessionGui.setWindowTitle("Session Monitor - " + sessionNameText.getText());
			}
		});

		StopSessionBtn = new Button(composite, SWT.NONE);
		StopSessionBtn.setText("Stop Session");
		StopSessionBtn.setBounds(120, 10, 100, 40);
		StopSessionBtn.setEnabled(false);
		StopSessionBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				sequenceComposite.setEnabled(false);
				// Taken before endSession and the save run, so the session is stored under the
				// name it was recorded with; separators are backslashes, e.g. save directory
				// C:\out and name s1 give C:\out\s1\.
				String sessionPath = Start.saveDirectoryPathText.getText() + "\\" + sessionNameText.getText() + "\\";

				// endSession writes the reports and proposes the next session name in the field.
				eventController.endSession();
				// The session is ended before it is written to the path.
				sessionManager.endSession();
				sessionManager.saveToFile(sessionPath);

				StopSessionBtn.setEnabled(false);
				StartSessionBtn.setEnabled(true);
				// The toggle is set unpressed again, ready for the next session.
				StartSessionBtn.setSelection(false);
				sessionNameText.setEnabled(true);
			}
		});

		// Starts as IDLE on green, the same look setSemaphore(false) gives.
		semaphoreLbl = new Label(composite, SWT.CENTER);
		semaphoreLbl.setText("IDLE");
		semaphoreLbl.setBackground(COLOR_GREEN);
		semaphoreLbl.setBounds(300, 10, 80, 40);

		Label sessname = new Label(composite, SWT.NONE);
		sessname.setText("Session name:");
		sessname.setBounds(10, 60, 105, z);

		sessionNameText = new Text(composite, SWT.BORDER);
		sessionNameText.setBounds(120, 60, 190, z);
		// The session name starts as the trace name entered in Start.
		sessionNameText.setText(Start.traceText.getText());

		sequenceComposite = new Composite(composite, SWT.NONE);
		sequenceComposite.setBounds(0, 60 + z, 400, 90);
		// Sequence controls stay disabled until Start Session enables them, and again after Stop.
		sequenceComposite.setEnabled(false);

		Label name = new Label(sequenceComposite, SWT.NONE);
		name.setText("Sequence name:");
		name.setBounds(10, 10, 105, z);

		sequenceNameText = new Text(sequenceComposite, SWT.BORDER);
		sequenceNameText.setBounds(120, 10, 190, z);
		sequenceNameText.setText("Sequence_0");

		numEventsLbl = new Label(sequenceComposite, SWT.NONE);
		numEventsLbl.setText("Calls: 0");
		numEventsLbl.setBounds(10, 20 + z, 100, z);

		final Button autoAddBtn = new Button(sequenceComposite, SWT.CHECK);
		autoAddBtn.setText("Automatic Add");
		autoAddBtn.setBounds(120, 20 + z, 150, z);
		autoAddBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// mouseDown fires before the box flips, so an unchecked box means this click
				// turns automatic add on and the manual add button off.
				Button b = (Button) arg0.widget;
				if (!b.getSelection()) {
					eventController.setAutomaticAdd(true);
					addSequenceBtn.setEnabled(false);
				} else {
					eventController.setAutomaticAdd(false);
					addSequenceBtn.setEnabled(true);
				}
			}
		});

		addSequenceBtn = new Button(sequenceComposite, SWT.NONE);
		addSequenceBtn.setText("Add");
		addSequenceBtn.setImage(SWTResourceManager.getImage("img/add.png"));
		addSequenceBtn.setBounds(320, 5, 70, 60);
		addSequenceBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// Adds a sequence under the name typed now; reachable only while automatic add is
				// off, since the check box disables this button.
				eventController.addNewSequence(sequenceNameText.getText());
			}
		});

		// Below the session name row and the 90-pixel sequence composite: with z = 27, top = 177
		// and the table starts at 204.
		int top = 60 + z + 90;
		Label sequences = new Label(composite, SWT.NONE);
		sequences.setText("Sequences:");
		sequences.setBounds(10, top, 100, z);

		sequenceTable = new Table(composite, style);
		sequenceTable.setBounds(10, top + z, w1, 150);
		sequenceTable.setLinesVisible(true);
		sequenceTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(sequenceTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(40);
		column = new TableColumn(sequenceTable, SWT.LEFT, 1);
		column.setText("Name");
		column.setWidth(120);
		column = new TableColumn(sequenceTable, SWT.LEFT, 2);
		column.setText("Calls");
		column.setWidth(50);
		column = new TableColumn(sequenceTable, SWT.LEFT, 3);
		column.setText("Tags");
		column.setWidth(50);
		column = new TableColumn(sequenceTable, SWT.LEFT, 4);
		column.setText("");
		column.setWidth(130);

		// Skips the 150-pixel table plus a 10-pixel gap; with z = 27 the tag row is at 177 + 27 +
		// 160 = 364.
		top = top + z + 160;
		Label tags = new Label(composite, SWT.NONE);
		tags.setText("Tag:");
		tags.setBounds(10, top, 40, z);

		final Text tagText = new Text(composite, SWT.BORDER);
		tagText.setBounds(50, top, 200, z);

		Button addTagBtn = new Button(composite, SWT.NONE);
		addTagBtn.setText("Add Tag");
		addTagBtn.setBounds(260, top, 80, z);
		addTagBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				eventController.addTag(tagText.getText());
			}
		});

		// A ticked tag marks the sequences added next.
		tagsTable = new Table(composite, style | SWT.CHECK);
		tagsTable.setBounds(10, top + z + 5, w1, 120);
		tagsTable.setLinesVisible(true);
		tagsTable.setHeaderVisible(true);
		column = new TableColumn(tagsTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(60);
		column = new TableColumn(tagsTable, SWT.LEFT, 1);
		column.setText("Tag");
		column.setWidth(300);
		tagsTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Only checkbox changes reach the controller; selecting a row alone does nothing.
				if (e.detail == SWT.CHECK) {
					TableItem item = (TableItem) e.item;
					// The row number is the tag's index in the controller.
					int index = Integer.parseInt(item.getText(0));
					if (item.getChecked())
						eventController.addCurrentTag(index);
					else
						eventController.removeCurrentTag(index);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		return composite;
	}

	/**
	 * Coverage panel: lists script files with their script counts and percentages, shows a chosen
	 * function's body, and writes, exports or imports coverage files.
	 */
	private Composite createControlTabitem1(ExpandBar tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		int w1 = tabFolder.getSize().x - 40;

		Button allScriptsBtn = new Button(composite, SWT.NONE);
		allScriptsBtn.setText("All Scripts");
		allScriptsBtn.setBounds(10, 5, 100, z);
		allScriptsBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Both tables and the body are emptied first because the add methods only append
				// and the controller refills them.
				scriptFilesTable.removeAll();
				scriptsTable.removeAll();
				jsBodyViewer.setText("");
				jsController.reportAlljs();
			}
		});

		Button executedScriptsBtn = new Button(composite, SWT.NONE);
		executedScriptsBtn.setText("Executed Scripts");
		executedScriptsBtn.setBounds(120, 5, 120, z);
		executedScriptsBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				scriptFilesTable.removeAll();
				scriptsTable.removeAll();
				jsBodyViewer.setText("");
				jsController.reportExecutedjs();
			}
		});

		// Each press flips the controller's filter: event handlers are left out of the counts.
		Button filterBtn = new Button(composite, SWT.CHECK);
		filterBtn.setText("Filter Handlers");
		filterBtn.setBounds(250, 5, 140, z);
		filterBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				jsController.setFilter();
			}
		});

		scriptFilesTable = new Table(composite, style);
		scriptFilesTable.setBounds(10, 10 + z, w1, 120);
		scriptFilesTable.setLinesVisible(true);
		scriptFilesTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(scriptFilesTable, SWT.LEFT, 0);
		column.setText("File");
		column.setWidth(250);
		column = new TableColumn(scriptFilesTable, SWT.LEFT, 1);
		column.setText("Scripts");
		column.setWidth(60);
		column = new TableColumn(scriptFilesTable, SWT.LEFT, 2);
		column.setText("%");
		column.setWidth(70);
		scriptFilesTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Only the function list and body depend on the chosen file, so the file table
				// itself is kept.
				scriptsTable.removeAll();
				jsBodyViewer.setText("");
				// Files are found by row position, in the order the controller listed them.
				jsController.changeSelectedJS(scriptFilesTable.getSelectionIndex());
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Label total = new Label(composite, SWT.NONE);
		total.setText("Total:");
		total.setBounds(10, 135 + z, 40, z);

		totalJsLbl = new Label(composite, SWT.NONE);
		totalJsLbl.setText("");
		totalJsLbl.setBounds(50, 135 + z, 100, z);

		// Below the Total row, which sits at 135 + z; with z = 27, top = 194.
		int top = 140 + 2 * z;
		scriptsTable = new Table(composite, style);
		scriptsTable.setBounds(10, top, w1, 100);
		scriptsTable.setLinesVisible(true);
		scriptsTable.setHeaderVisible(true);
		column = new TableColumn(scriptsTable, SWT.LEFT, 0);
		column.setText("Function");
		column.setWidth(380);
		scriptsTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				jsBodyViewer.setText("");
				// The function is picked by row position, as listed for the selected file.
				jsController.changeBody(scriptsTable.getSelectionIndex());
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		top = top + 105;
		jsBodyViewer = new StyledText(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		jsBodyViewer.setBounds(10, top, w1, 120);

		top = top + 125;
		Label report = new Label(composite, SWT.NONE);
		report.setText("Coverage report file:");
		report.setBounds(10, top, 200, z);

		// The five companion files are named after the path with a suffix before its last '.'.
		final Text reportFileText = new Text(composite, SWT.BORDER);
		reportFileText.setBounds(10, top + z, 300, z);
		// Defaults to jsCoverageDelta.txt in Start's save directory, joined with a backslash.
		reportFileText.setText(Start.saveDirectoryPathText.getText() + "\\" + "jsCoverageDelta.txt");

		Button reportBtn = new Button(composite, SWT.NONE);
		reportBtn.setText("Report");
		reportBtn.setBounds(320, top + z, 70, z);
		reportBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// The report goes through EventController, not jsDController.
				eventController.reportCoverageWithDelta(reportFileText.getText());
			}
		});

		top = top + 2 * z + 5;
		Label data = new Label(composite, SWT.NONE);
		data.setText("Coverage data file:");
		data.setBounds(10, top, 200, z);

		final Text dataFileText = new Text(composite, SWT.BORDER);
		dataFileText.setBounds(10, top + z, 240, z);
		dataFileText.setText(Start.saveDirectoryPathText.getText() + "\\" + "jsCoverage.dat");

		Button exportBtn = new Button(composite, SWT.NONE);
		exportBtn.setText("Export");
		exportBtn.setBounds(260, top + z, 60, z);
		exportBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Export and Import read the same field, so an exported file can be imported back
				// without retyping the path.
				jsController.exportJSScriptEnumerator(dataFileText.getText());
			}
		});

		Button importBtn = new Button(composite, SWT.NONE);
		importBtn.setText("Import");
		importBtn.setBounds(330, top + z, 60, z);
		importBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				jsController.importJSScriptEnumerator(dataFileText.getText());
			}
		});

		top = top + 2 * z + 10;
		Button clearBtn = new Button(composite, SWT.NONE);
		clearBtn.setText("Clear");
		clearBtn.setBounds(10, top, 70, z);
		clearBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Both the scripts gathered by the debugger and the coverage points taken so far
				// are dropped.
				scriptFilesTable.removeAll();
				scriptsTable.removeAll();
				jsBodyViewer.setText("");
				totalJsLbl.setText("");
				jsController.clearJSCoverage();
				eventController.clearJSCoverage();
			}
		});

		return composite;
	}

	/**
	 * Driver panel: loads recorded sessions, lets the user tick sessions, sequences or events to
	 * run, chooses timer or semaphore pacing, and shows progress and a log.
	 */
	private Composite createControlTabitem2(ExpandBar tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		int w1 = tabFolder.getSize().x - 40;

		Label file = new Label(composite, SWT.NONE);
		file.setText("Session file or session list:");
		file.setBounds(10, 5, 200, z);

		final Text sessionFileText = new Text(composite, SWT.BORDER);
		sessionFileText.setBounds(10, 5 + z, 200, z);

		Button browseBtn = new Button(composite, SWT.PUSH);
		browseBtn.setImage(SWTResourceManager.getImage("img/browse1.png"));
		browseBtn.setBounds(215, 5, 40, 40);
		browseBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				dlg.setText("Open session or session list");
				// open returns null when the dialog is cancelled, leaving the field as it was.
				String name = dlg.open();
				if (name != null)
					sessionFileText.setText(name);
			}
		});

		Button loadSessionBtn = new Button(composite, SWT.NONE);
		loadSessionBtn.setText("Load Session");
		loadSessionBtn.setBounds(265, 5, 125, z);
		loadSessionBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				sessionManager.loadSessionFromFile(sessionFileText.getText());
			}
		});

		// A list is a text file of session names; each session is read from <name>.dat beside it.
		Button loadListBtn = new Button(composite, SWT.NONE);
		loadListBtn.setText("Load Session List");
		loadListBtn.setBounds(265, 10 + z, 125, z);
		loadListBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				sessionManager.loadSessionListFromFile(sessionFileText.getText());
			}
		});

		int top = 15 + 2 * z;
		sessionsTable = new Table(composite, style | SWT.CHECK);
		sessionsTable.setBounds(10, top, w1, 90);
		sessionsTable.setLinesVisible(true);
		sessionsTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(sessionsTable, SWT.LEFT, 0);
		column.setText("Session");
		column.setWidth(150);
		column = new TableColumn(sessionsTable, SWT.LEFT, 1);
		column.setText("Author");
		column.setWidth(120);
		column = new TableColumn(sessionsTable, SWT.LEFT, 2);
		column.setText("Events");
		column.setWidth(60);
		sessionsTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The row position comes from the event's item, not the selection, because ticking
				// a box need not select its row.
				int index = sessionsTable.indexOf((TableItem) e.item);
				// A tick adds or drops the session in the run list; any other selection shows its
				// sequences.
				if (e.detail == SWT.CHECK) {
					if (((TableItem) e.item).getChecked())
						sessionManager.addSessionToRun(index);
					else
						sessionManager.removeSessionToRun(index);
				} else {
					// Picking a session refills its sequences; the events follow a sequence.
					sessionSequencesTable.removeAll();
					sessionEventsTable.removeAll();
					sessionManager.selectSession(index);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		top = top + 95;
		sessionSequencesTable = new Table(composite, style | SWT.CHECK);
		sessionSequencesTable.setBounds(10, top, w1, 90);
		sessionSequencesTable.setLinesVisible(true);
		sessionSequencesTable.setHeaderVisible(true);
		column = new TableColumn(sessionSequencesTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(60);
		column = new TableColumn(sessionSequencesTable, SWT.LEFT, 1);
		column.setText("Sequence");
		column.setWidth(200);
		column = new TableColumn(sessionSequencesTable, SWT.LEFT, 2);
		column.setText("Events");
		column.setWidth(60);
		sessionSequencesTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				int index = sessionSequencesTable.indexOf((TableItem) e.item);
				// Same split as the sessions table, one level down: ticks change the run list,
				// selection shows the sequence's events.
				if (e.detail == SWT.CHECK) {
					if (((TableItem) e.item).getChecked())
						sessionManager.addSequenceToRun(index);
					else
						sessionManager.removeSequenceToRun(index);
				} else {
					sessionEventsTable.removeAll();
					sessionManager.selectSequence(index);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		top = top + 95;
		sessionEventsTable = new Table(composite, style | SWT.CHECK);
		sessionEventsTable.setBounds(10, top, w1, 110);
		sessionEventsTable.setLinesVisible(true);
		sessionEventsTable.setHeaderVisible(true);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(45);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 1);
		column.setText("Event");
		column.setWidth(55);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 2);
		column.setText("Tag");
		column.setWidth(55);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 3);
		column.setText("Type");
		column.setWidth(55);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 4);
		column.setText("Xpath");
		column.setWidth(150);
		column = new TableColumn(sessionEventsTable, SWT.LEFT, 5);
		column.setText("Text");
		column.setWidth(80);
		sessionEventsTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Only ticks act here; an event row has nothing further to show.
				if (e.detail == SWT.CHECK) {
					int index = sessionEventsTable.indexOf((TableItem) e.item);
					if (((TableItem) e.item).getChecked())
						sessionManager.addEventToRun(index);
					else
						sessionManager.removeEventToRun(index);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		top = top + 115;
		Label sessionsEvents = new Label(composite, SWT.NONE);
		sessionsEvents.setText("Session events:");
		sessionsEvents.setBounds(10, top, 105, z);
		numSelSessionsLbl = new Label(composite, SWT.NONE);
		numSelSessionsLbl.setText("0");
		numSelSessionsLbl.setBounds(115, top, 25, z);

		Label sequencesEvents = new Label(composite, SWT.NONE);
		sequencesEvents.setText("Sequence events:");
		sequencesEvents.setBounds(145, top, 115, z);
		numSelSequencesLbl = new Label(composite, SWT.NONE);
		numSelSequencesLbl.setText("0");
		numSelSequencesLbl.setBounds(260, top, 25, z);

		Label events = new Label(composite, SWT.NONE);
		events.setText("Events:");
		events.setBounds(295, top, 50, z);
		numSelEventsLbl = new Label(composite, SWT.NONE);
		numSelEventsLbl.setText("0");
		numSelEventsLbl.setBounds(345, top, 40, z);

		top = top + z;
		Button clearSequencesBtn = new Button(composite, SWT.NONE);
		clearSequencesBtn.setText("Clear Sequences");
		clearSequencesBtn.setBounds(140, top, 120, z);
		clearSequencesBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// setChecked fires no selection event, so the controller is cleared by the call
				// after the loop rather than through the table listener.
				for (TableItem item : sessionSequencesTable.getItems())
					item.setChecked(false);
				sessionManager.clearSelectedSequence();
			}
		});

		Button clearEventsBtn = new Button(composite, SWT.NONE);
		clearEventsBtn.setText("Clear Events");
		clearEventsBtn.setBounds(270, top, 120, z);
		clearEventsBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// As for sequences, unticking rows in code does not notify the listener, so the
				// controller is cleared directly.
				for (TableItem item : sessionEventsTable.getItems())
					item.setChecked(false);
				sessionManager.clearSelectedEvents();
			}
		});

		top = top + z + 10;
		// The list to run, by its index in SessionManager.startDriver.
		final Combo runListCombo = new Combo(composite, SWT.READ_ONLY);
		runListCombo.setItems(new String[] { "Sessions", "Sequences", "Events" });
		// Sessions is preselected, so with the read-only style getSelectionIndex always gives 0, 1
		// or 2 at Run.
		runListCombo.select(0);
		runListCombo.setBounds(10, top, 120, 35);

		Label timer = new Label(composite, SWT.NONE);
		timer.setText("Timer (ms):");
		timer.setBounds(135, top + 5, 70, z);

		final Text timerText = new Text(composite, SWT.BORDER);
		timerText.setBounds(205, top + 5, 55, z);
		// Starts with Start's current driver timer, so an unchanged field keeps it.
		timerText.setText(String.valueOf(Start.getDriverTimer()));

		final Button bySemaphoreBtn = new Button(composite, SWT.CHECK);
		bySemaphoreBtn.setText("By Semaphore");
		bySemaphoreBtn.setBounds(270, top + 5, 120, z);

		top = top + 40;
		Button runBtn = new Button(composite, SWT.NONE);
		runBtn.setText("Run");
		runBtn.setBounds(10, top, 80, z);
		runBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Each run starts with an empty log.
				driverLogText.setText("");
				// Paced by the semaphore, the driver runs the next event each time the page is
				// idle again; otherwise Start's timer runs one every timer ms.
				Start.setDriverTimer(Integer.parseInt(timerText.getText()));
				// Set before startDriver, since DriverController.StartEvents reads this flag to
				// choose between releasing the first event at once and starting Start's timer. A
				// timer text that is not an integer makes parseInt above throw, so the run does
				// not start.
				DriverController.setDriverBySemaphore(bySemaphoreBtn.getSelection());
				sessionManager.startDriver(runListCombo.getSelectionIndex());
			}
		});

		Button stepBtn = new Button(composite, SWT.NONE);
		stepBtn.setText("Step");
		stepBtn.setBounds(100, top, 80, z);
		stepBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Enables one click, so Start's loop runs one more event of the loaded run.
				Start.enableClick();
			}
		});

		Button stopBtn = new Button(composite, SWT.NONE);
		stopBtn.setText("Stop");
		stopBtn.setBounds(190, top, 80, z);
		stopBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// The timer is stopped and the semaphore no longer releases events.
				sessionManager.StopDriver();
				// Clearing the flag also stops doNextEvent from calling nextEvent itself after a
				// node is not found.
				DriverController.setDriverBySemaphore(false);
			}
		});

		top = top + z + 5;
		progressBar = new ProgressBar(composite, SWT.SMOOTH);
		progressBar.setBounds(10, top, w1, 20);

		// Read-only: Run clears it and updateDriverLog appends to it.
		driverLogText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		driverLogText.setBounds(10, top + 25, w1, 80);

		return composite;
	}

	/**
	 * Each string fills one column in order: file, script count, percentage.
	 */
	public static void addScriptFile(String[] line) {
		TableItem item = new TableItem(scriptFilesTable, SWT.NONE);
		item.setText(line);
	}

	public static void setTotalJs(String total) {
		totalJsLbl.setText(total);
	}

	/**
	 * Appends one function name to the single-column scripts table; changeBody later receives its
	 * row position.
	 */
	public static void addjsScript(String name) {
		TableItem item = new TableItem(scriptsTable, SWT.NONE);
		item.setText(name);
	}

	public static void setBodyScript(String body) {
		jsBodyViewer.setText(body);
	}

	/**
	 * Appends one line; DriverController calls it from doNextEvent, which runs on the UI thread.
	 */
	public static void updateDriverLog(String text) {
		driverLogText.append(text + "\n");
	}

	/**
	 * The text is shown as given, for example "Calls: 3".
	 */
	public static void setnumEvents(String num) {
		numEventsLbl.setText(num);
	}

	public static void setSequenceName(String name) {
		sequenceNameText.setText(name);
	}

	public static String getSequenceName() {
		return sequenceNameText.getText();
	}

	public static void setSessionName(String name) {
		sessionNameText.setText(name);
	}

	/**
	 * The first column is the tag's index in the controller, which the check listener passes back.
	 */
	public static void addTagItem(String[] line) {
		TableItem item = new TableItem(tagsTable, SWT.NONE);
		item.setText(line);
	}

	/**
	 * The semaphore calls this from its own threads, so the label is changed on the UI thread.
	 */
	public static void setSemaphore(final boolean busy) {
		// asyncExec returns at once and runs the change later on the UI thread, by which time the
		// window may be closed, hence the disposed check.
		display.asyncExec(new Runnable() {
			public void run() {
				if (semaphoreLbl.isDisposed())
					return;
				if (busy) {
					semaphoreLbl.setText("BUSY");
					semaphoreLbl.setBackground(COLOR_RED);
				} else {
					semaphoreLbl.setText("IDLE");
					semaphoreLbl.setBackground(COLOR_GREEN);
				}
			}
		});
	}

	/**
	 * A new sequence takes the ticked tags with it, and the controller drops them, so the ticks are
	 * cleared here too.
	 */
	public static void addSequenceItem(Color color, String[] line) {
		TableItem item = new TableItem(sequenceTable, SWT.NONE);
		item.setBackground(color);
		item.setText(line);
		for (TableItem tag : tagsTable.getItems())
			tag.setChecked(false);
	}

	/**
	 * Colour and texts come from SessionManager; the columns are session, author and event count.
	 */
	public static void addSessionItem(Color color, String[] line) {
		TableItem item = new TableItem(sessionsTable, SWT.NONE);
		item.setBackground(color);
		item.setText(line);
	}

	/**
	 * Columns are number, sequence name and event count.
	 */
	public static void addSessionSequenceItem(Color color, String[] line) {
		TableItem item = new TableItem(sessionSequencesTable, SWT.NONE);
		item.setBackground(color);
		item.setText(line);
	}

	/**
	 * Six columns: number, event, tag, type, xpath and text.
	 */
	public static void addSessionEventItem(Color color, String[] line) {
		TableItem item = new TableItem(sessionEventsTable, SWT.NONE);
		item.setBackground(color);
		item.setText(line);
	}

	/**
	 * value is the number of events run so far, max the number of events in the list.
	 */
	public static void setProgressBarParams(int value, int max) {
		// The maximum is set first because SWT keeps the selection within the current maximum:
		// after a 3-event run, showing 5 of 10 with setSelection first would clamp 5 to 3.
		progressBar.setMaximum(max);
		progressBar.setSelection(value);
	}

	/**
	 * The three counters at the bottom of the Driver panel show their text as given.
	 */
	public static void setNumSelEvents(String num) {
		numSelEventsLbl.setText(num);
	}

	public static void setNumSelSquencesEvents(String num) {
		numSelSequencesLbl.setText(num);
	}

	public static void setNumSelSessionsEvents(String num) {
		numSelSessionsLbl.setText(num);
	}
}
