/*
 * Builds and drives a two-pane SWT window that shows a recorded session: the left tab folder lists
 * events and sequences, and the right one shows call trees, network calls, errors, tags,
 * screenshots and a highlighted function body. Every widget is kept in a static field, so the
 * static add and set methods fill whichever window was built last. Selection, expand and mouse
 * listeners pass the chosen item's data to the current sequence manager, which calls those static
 * methods back to fill the detail views. The constructor must run before any static method,
 * because until then the widget fields are null; restart and clearEventCalls empty the views
 * between sessions and between selections.
 */
package garriLor;

import java.util.Vector;

import velleTo.velleToManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * One window per instance, but its widgets live in static fields that each new instance
 * overwrites.
 */
public class SessionGui {

	/**
	 * Public and static so setWindowTitle and other code can reach the window without holding an
	 * instance.
	 */
	public static Shell shell;
	/**
	 * Stays null until the constructor copies the display of the start window; the static colors
	 * below are built before that assignment runs.
	 */
	private static Display display = null;

	private Composite controlsContainer;

	/**
	 * Each table is assigned once while the tabs are built and is then filled only through the
	 * static add methods below.
	 */
	private static Table eventTable;
	private static Table sequenceTable;
	private static Table userEventTable;
	private static Table childrenTable;
	private static Table netCallsTable;
	private static Table tagsTable;
	private static Table similarTagsTable;
	private static Table jsDetailsTable;
	private static Table jsErrorsTable;
	
	private static Button startImageBtn;
	private static Button endImageBtn;
	private static Button reportFullSequenceBtn;
	private static Button sequencesImageBtn;
	
	/**
	 * Trees, not tables, so calls can be nested under their callers; items are added through
	 * addEventJsCallItem and addSequenceJsCallItem.
	 */
	private static Tree jsCallsTable;
	private static Tree velleToTable;
	
	/**
	 * Shows the executed percentage next to the green legend box of the function body view.
	 */
	private static Label executedPerc;

	/**
	 * Holds the function body text; its line background listener colors lines from executedLines
	 * and errorLines.
	 */
	private static StyledText jsBodyViewer;

	private static CTabFolder tabFolder1;
	private static CTabFolder tabFolder2;

	/**
	 * Single-row, full-width selection with both scroll bars and a border, shared by every table
	 * and both trees.
	 */
	private static int style = SWT.SINGLE | SWT.FULL_SELECTION
			| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;

	/**
	 * Created once when the class loads and shared by the item backgrounds, the legend boxes and
	 * the line highlighter.
	 */
	public static final Color COLOR_GREEN = new Color(display, 0, 255, 0);
	public static final Color COLOR_YELLOW = new Color(display, 255, 255, 35);
	public static final Color COLOR_RED = new Color(display, 255, 0, 0);
	public static final Color COLOR_LIGHTGREEN = new Color(display, 198, 234,
			147);
	public static final Color COLOR_LIGHTBLUE = new Color(display, 137, 163, 245);
	public static final Color BLU = new Color(display, 151, 255, 255);
	public static final Color COLOR_WHITE = new Color(display, 255, 255, 255);

	/**
	 * Line indexes of the shown function body, replaced together with its text in
	 * setjsFunctionBody; null means no highlighting of that kind.
	 */
	private static Vector<Long> executedLines;
	private static Vector<Long> errorLines;
	
	/**
	 * Receives every selection, expand and button action; it can be swapped through
	 * setSequenceManager without rebuilding the window.
	 */
	private velleToManager sequenceManager;

	public SessionGui(velleToManager sequenceManager) {
		// The new shell shares the display of the start window, so both run on the same UI thread
		// and event loop.
		display = Start.shell.getDisplay();
		shell = new Shell(display);
		shell.setImage(SWTResourceManager.getImage("img/velleTo1.png"));
		// Registers the shell with the resource manager, which tracks images such as the icon
		// loaded on the line before.
		SWTResourceManager.registerResourceUser(shell);
		
		shell.setSize(1280,890);
		// Both calls set the same 1280 by 890 size; setBounds also places the window at the
		// top-left corner.
		shell.setBounds(0, 0, 1280, 890);
		shell.setText("Session Monitor");

		shell.addShellListener(new ShellListener() {

			@Override
			public void shellActivated(ShellEvent e) {
			}

			@Override
			public void shellClosed(ShellEvent e) {
				// Closing this window ends the whole JVM, not only this shell, so any other open
				// window closes with it.
				System.exit(0);				
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
			}

			@Override
			public void shellIconified(ShellEvent e) {
			}

		});

		// The container has no layout; every child below is placed by absolute setBounds
		// coordinates.
		controlsContainer = new Composite(shell, SWT.NONE);
		controlsContainer.setSize(shell.getSize().x, shell.getSize().y);
		// The shell is opened before the tabs are created, so the tab folders are added to a
		// window already on screen.
		shell.open();

		// Assigned before the tab folders are built, so the listeners they register reach a
		// manager from the first event.
		this.sequenceManager = sequenceManager;

		// Create left TabFolder
		createTabFolder1();

		// Create right TabFolder
		createTabFolder2();
	}

	/**
	 * Empties every view and puts the placeholder image back on the three image buttons; the
	 * report button stays disabled until a sequence is selected again.
	 */
	public void restart() {
		eventTable.removeAll();
		userEventTable.removeAll();
		sequenceTable.removeAll();
		childrenTable.removeAll();
		jsCallsTable.removeAll();
		netCallsTable.removeAll();
		jsDetailsTable.removeAll();
		jsErrorsTable.removeAll();
		velleToTable.removeAll();
		jsBodyViewer.setText("");
		tagsTable.removeAll();
		similarTagsTable.removeAll();
		startImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		endImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		sequencesImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		reportFullSequenceBtn.setEnabled(false);
	}

	/**
	 * Clears the views that depend on the chosen event or sequence, but keeps the event and
	 * sequence lists and the script detail, error and body views.
	 */
	private void clearEventCalls() {
		jsCallsTable.removeAll();
		netCallsTable.removeAll();
		velleToTable.removeAll();
		userEventTable.removeAll();
		tagsTable.removeAll();
		similarTagsTable.removeAll();
		childrenTable.removeAll();
	}

	/**
	 * Each session has its own sequence manager; the views call the one set last.
	 */
	public void setSequenceManager(velleToManager sequenceManager) {
		this.sequenceManager = sequenceManager;
	}

	/**
	 * Static, so it needs a constructed window first; before that shell is null.
	 */
	public static void setWindowTitle(String title) {
		shell.setText(title);
	}

	/**
	 * The line lists are stored before the text is set, so when the new text is painted the
	 * highlighter already reads the lines that match it.
	 */
	public static void setjsFunctionBody(String body, Vector execLines,
			Vector errLines) {
		// The raw vectors are kept as given; the highlighter compares their elements with line
		// indexes as Long values.
		executedLines = execLines;
		errorLines = errLines;
		jsBodyViewer.setText(body);
	}

	public static void setExecutedPerc(String perc) {
		executedPerc.setText("(" + perc + ")");
	}
	
	public static void setStartSequenceImage(String filename) {
		// Scales the screenshot to 190 by 190 so it fits inside the 200 by 200 button.
		startImageBtn.setImage(SWTResourceManager.getImageScaled(filename, 190, 190,false));
	}
	
	public static void setEndSequenceImage(String filename) {
		endImageBtn.setImage(SWTResourceManager.getImageScaled(filename, 190, 190,false));
	}
	
	public static void setSequencesImage(String filename) {
		sequencesImageBtn.setImage(SWTResourceManager.getImageScaled(filename, 190, 190,true));
	}

	/**
	 * The left folder spans x 0 to 450 and the right one starts at 455, so the two panes sit side
	 * by side within the 1280 wide shell.
	 */
	private void createTabFolder1() {
		tabFolder1 = new CTabFolder(controlsContainer, SWT.FLAT | SWT.BORDER | SWT.TOP);
		tabFolder1.setVisible(true);
		tabFolder1.setBounds(0, 0, 450, 800);

		// Tab 1
		CTabItem tabItem = new CTabItem(tabFolder1, SWT.NONE);
		tabItem.setText("Events");

		tabItem.setControl(createControlItem1());

		// Tab 2
		tabItem = new CTabItem(tabFolder1, SWT.NONE);
		tabItem.setText("Sequences");

		tabItem.setControl(createControlItem2());

		// Index 1 makes the Sequences tab the one shown first.
		tabFolder1.setSelection(1);
	}

	/**
	 * Builds the Events tab: a five-column table whose rows carry the data object passed to
	 * addEventItem.
	 */
	private Control createControlItem1() {

		Composite composite = new Composite(tabFolder1, SWT.NONE) {
		};

		eventTable = new Table(composite, style);
		eventTable.setBounds(5, 5, 440, 700);
		
		eventTable.setLinesVisible(true);
		eventTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(eventTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(40);
		column = new TableColumn(eventTable, SWT.LEFT, 1);
		column.setText("Actor");
		column.setWidth(80);
		column = new TableColumn(eventTable, SWT.LEFT, 2);
		column.setText("Name");
		column.setWidth(80);
		column = new TableColumn(eventTable, SWT.LEFT, 3);
		column.setText("Tag");
		column.setWidth(80);
		column = new TableColumn(eventTable, SWT.LEFT, 4);
		column.setText("Xpath");
		column.setWidth(150);
		
		eventTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Old calls, tags and children are cleared before the manager is asked to refill
				// them for the new event.
				clearEventCalls();
				
				TableItem item = (TableItem) e.item;

				// The row's data is the object given to addEventItem; the manager uses it to fill
				// the detail views.
				sequenceManager.selectEvent(item.getData());

			}
		});
		
		return composite;

	}

	/**
	 * Builds the Sequences tab: a five-column table of sequences and, below it, a button showing
	 * the image of all sequences.
	 */
	private Control createControlItem2() {

		Composite composite = new Composite(tabFolder1, SWT.NONE) {
		};

		
		sequenceTable = new Table(composite, style);
		sequenceTable.setBounds(5, 5, 440, 500);
		
		sequenceTable.setLinesVisible(true);
		sequenceTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(sequenceTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(40);
		column = new TableColumn(sequenceTable, SWT.LEFT, 1);
		column.setText("Name");
		column.setWidth(80);
		column = new TableColumn(sequenceTable, SWT.LEFT, 2);
		column.setText("Calls");
		column.setWidth(60);
		column = new TableColumn(sequenceTable, SWT.LEFT, 3);
		column.setText("Tags");
		column.setWidth(60);
		column = new TableColumn(sequenceTable, SWT.LEFT, 4);
		column.setText("");
		column.setWidth(180);
		
		sequenceTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				clearEventCalls();
				// Unlike the event listener, this also empties the event list, since a new
				// sequence brings its own events.
				eventTable.removeAll();

				TableItem item = (TableItem) e.item;

				// After the manager has loaded the sequence, the report button is enabled so a
				// diagram can be made for it.
				sequenceManager.selectSequence(item.getData());

				reportFullSequenceBtn.setEnabled(true);
			}

		});
		
		sequencesImageBtn = new Button(composite, SWT.NONE);
		sequencesImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		sequencesImageBtn.setBounds(5, 510, 200, 200);
		sequencesImageBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// A click on the image asks the manager to show the sequences image, not to change
				// it.
				sequenceManager.showSequencesImage();
			}
		});
		
		return composite;

	}

	/**
	 * The right folder is 810 wide and starts 5 pixels after the left folder ends.
	 */
	private void createTabFolder2() {
		tabFolder2 = new CTabFolder(controlsContainer, SWT.FLAT | SWT.BORDER | SWT.TOP);
		tabFolder2.setVisible(true);
		tabFolder2.setBounds(455, 0, 810, 800);

		// Tab 1
		CTabItem tabItem = new CTabItem(tabFolder2, SWT.NONE);
		tabItem.setText("Javascript Details");

		tabItem.setControl(createControlItem3());

		// Tab 2
		tabItem = new CTabItem(tabFolder2, SWT.NONE);
		tabItem.setText("Sequence");

		tabItem.setControl(createControlItem4());

		// Index 1 makes the Sequence tab the one shown first.
		tabFolder2.setSelection(1);
	}

	/**
	 * Builds the Javascript Details tab: call tree, script parameters, highlighted function body
	 * with its legend, error messages and network calls.
	 */
	private Control createControlItem3() {

		Composite composite = new Composite(tabFolder2, SWT.NONE) {
		};

		Label callTree = new Label(composite, SWT.NONE);
		callTree.setText("Call Tree");
		callTree.setBounds(5, 5, 100, 15);

		jsCallsTable = new Tree(composite, style);
		jsCallsTable.setBounds(5, 20, 500, 300);
		
		jsCallsTable.setLinesVisible(true);
		jsCallsTable.setHeaderVisible(true);
		TreeColumn tcolumn = new TreeColumn(jsCallsTable, SWT.LEFT, 0);
		tcolumn.setText("Function Name");
		tcolumn.setWidth(250);
		tcolumn = new TreeColumn(jsCallsTable, SWT.LEFT, 1);
		tcolumn.setText("Start Time");
		tcolumn.setWidth(80);
		// The last two columns are added without an index, so they are appended after Start Time
		// in order.
		tcolumn = new TreeColumn(jsCallsTable, SWT.CENTER);
		tcolumn.setText("End Time");
		tcolumn.setWidth(80);
		tcolumn = new TreeColumn(jsCallsTable, SWT.RIGHT);
		tcolumn.setText("Execution Time");
		tcolumn.setWidth(80);

		jsCallsTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the views tied to a single call are cleared; the call tree itself keeps its
				// items and selection.
				netCallsTable.removeAll();
				jsDetailsTable.removeAll();
				jsErrorsTable.removeAll();
				jsBodyViewer.setText("");

				TreeItem item = (TreeItem) e.item;

				// The item's data is the object given to addEventJsCallItem; the manager uses it
				// to fill details, errors, body and network calls.
				sequenceManager.selectJsCall(item.getData());

			}
		});
		
		// On expand, load the children of the expanded item's children
		jsCallsTable.addListener(SWT.Expand, new Listener() {

			public void handleEvent(Event event) {

				
				// The expanded item already has its children; each child that carries data gets
				// its own children from the manager, passing 1.
				TreeItem root = (TreeItem)event.item;
				TreeItem[] items = root.getItems();
				
				for(int i=0;i<items.length;i++){
					// Children without data are skipped, so only items added with a data object
					// are expanded further.
					if(items[i].getData() != null){
						sequenceManager.addChildCall(items[i],1);
					}
				}
				
				
			}

		});
		
		Label scriptDetails = new Label(composite, SWT.NONE);
		scriptDetails.setText("Script details");
		scriptDetails.setBounds(510, 5, 100, 15);

		jsDetailsTable = new Table(composite, style);
		jsDetailsTable.setBounds(510, 20, 295, 150);
		
		jsDetailsTable.setLinesVisible(true);
		jsDetailsTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(jsDetailsTable, SWT.LEFT, 0);
		column.setText("Param");
		column.setWidth(90);
		column = new TableColumn(jsDetailsTable, SWT.LEFT, 1);
		column.setText("Value.");
		column.setWidth(200);

		Label body = new Label(composite, SWT.NONE);
		body.setText("Function body");
		body.setBounds(510, 180, 100, 15);

		jsBodyViewer = new StyledText(composite, SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		jsBodyViewer.setBounds(510, 195, 295, 280);
		jsBodyViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Highlight executed lines and error lines of the function body
		jsBodyViewer.addLineBackgroundListener(new LineBackgroundListener() {

			public void lineGetBackground(LineBackgroundEvent event) {

				// The event gives a character offset; converting it to a line index lets it match
				// the stored line numbers.
				int lineIndex = jsBodyViewer.getLineAtOffset(event.lineOffset);
				
				if (executedLines != null) {
					for (int i = 0; i < executedLines.size(); i++) {
						// Both sides are compared as numbers after unboxing the Long, so a stored
						// 3 matches line index 3.
						if (executedLines.get(i) == lineIndex) {
							event.lineBackground = COLOR_LIGHTGREEN;
						}
					}
				}

				if (errorLines != null) {
					for (int i = 0; i < errorLines.size(); i++) {
						if (errorLines.get(i) == lineIndex) {
							event.lineBackground = COLOR_RED;
						}
					}
				}

			}

		});
		// Legend: the light green box and label match the color used for executed lines.
		Label executedBox = new Label(composite, SWT.NONE);
		executedBox.setBackground(COLOR_LIGHTGREEN);
		executedBox.setBounds(510, 480, 15, 15);

		Label execLines = new Label(composite, SWT.NONE);
		execLines.setText("Executed lines");
		execLines.setBounds(525, 480, 80, 15);

		executedPerc = new Label(composite, SWT.NONE);
		executedPerc.setText("");
		executedPerc.setBounds(610, 480, 60, 15);

		// Legend: the red box matches the color used for error lines.
		Label errorBox = new Label(composite, SWT.NONE);
		errorBox.setBackground(COLOR_RED);
		errorBox.setBounds(680, 480, 15, 15);

		Label errLines = new Label(composite, SWT.NONE);
		errLines.setText("Error lines");
		errLines.setBounds(695, 480, 100, 15);

		Label errMsg = new Label(composite, SWT.NONE);
		errMsg.setText("Error messages");
		errMsg.setBounds(5, 330, 100, 15);

		jsErrorsTable = new Table(composite, style);
		jsErrorsTable.setBounds(5, 345, 500, 130);
		
		jsErrorsTable.setLinesVisible(true);
		jsErrorsTable.setHeaderVisible(true);
		column = new TableColumn(jsErrorsTable, SWT.LEFT, 0);
		column.setText("Line");
		column.setWidth(65);
		column = new TableColumn(jsErrorsTable, SWT.LEFT, 1);
		column.setText("Type");
		column.setWidth(130);
		column = new TableColumn(jsErrorsTable, SWT.LEFT, 2);
		column.setText("Message");
		column.setWidth(300);

		Label netCalls = new Label(composite, SWT.NONE);
		netCalls.setText("Network calls");
		netCalls.setBounds(5, 495, 100, 15);

		netCallsTable = new Table(composite, style);
		netCallsTable.setBounds(5, 510, 700, 180);
		
		netCallsTable.setLinesVisible(true);
		netCallsTable.setHeaderVisible(true);
		column = new TableColumn(netCallsTable, SWT.LEFT, 0);
		column.setText("URI");
		column.setWidth(300);
		column = new TableColumn(netCallsTable, SWT.LEFT, 1);
		column.setText("Type");
		column.setWidth(60);
		column = new TableColumn(netCallsTable, SWT.LEFT, 2);
		column.setText("Method");
		column.setWidth(70);
		column = new TableColumn(netCallsTable, SWT.LEFT, 3);
		column.setText("Req.Time");
		column.setWidth(80);
		column = new TableColumn(netCallsTable, SWT.LEFT, 4);
		column.setText("Status");
		column.setWidth(100);
		column = new TableColumn(netCallsTable, SWT.LEFT, 5);
		column.setText("Res.Time");
		column.setWidth(80);

		netCallsTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Selecting a network call does nothing.
			@Override
			public void widgetSelected(SelectionEvent e) {
				

			}
		});

		return composite;

	}

	/**
	 * Builds the Sequence tab: sequence call tree with an error and warning legend, start and end
	 * screenshots, sub sequences, tags, similar tags, user events and the report button.
	 */
	private Control createControlItem4() {

		Composite composite = new Composite(tabFolder2, SWT.NONE) {
		};

		Label callTree = new Label(composite, SWT.NONE);
		callTree.setText("Call Tree");
		callTree.setBounds(5, 5, 100, 15);

		Label errors = new Label(composite, SWT.NONE);
		errors.setBackground(COLOR_RED);
		errors.setBounds(450, 5, 15, 15);
		Label errorsTxt = new Label(composite, SWT.NONE);
		errorsTxt.setText("ERROR");
		errorsTxt.setBounds(465, 5, 50, 15);

		Label warnings = new Label(composite, SWT.NONE);
		warnings.setBackground(COLOR_YELLOW);
		warnings.setBounds(515, 5, 15, 15);
		Label warningTxt = new Label(composite, SWT.NONE);
		warningTxt.setText("WARNING");
		warningTxt.setBounds(530, 5, 60, 15);

		velleToTable = new Tree(composite, style);
		velleToTable.setBounds(5, 20, 580, 300);
		
		velleToTable.setLinesVisible(true);
		velleToTable.setHeaderVisible(true);
		TreeColumn tcolumn = new TreeColumn(velleToTable, SWT.LEFT, 0);
		tcolumn.setText("Function Name");
		tcolumn.setWidth(300);
		tcolumn = new TreeColumn(velleToTable, SWT.LEFT, 1);
		tcolumn.setText("Start Time");
		tcolumn.setWidth(80);
		tcolumn = new TreeColumn(velleToTable, SWT.CENTER);
		tcolumn.setText("End Time");
		tcolumn.setWidth(80);
		tcolumn = new TreeColumn(velleToTable, SWT.RIGHT);
		tcolumn.setText("Execution Time");
		tcolumn.setWidth(80);

		// Shares selectJsCall with the Javascript Details tree, so choosing a sequence call fills
		// the same detail views on the other tab.
		velleToTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				netCallsTable.removeAll();
				jsDetailsTable.removeAll();
				jsErrorsTable.removeAll();
				jsBodyViewer.setText("");

				TreeItem item = (TreeItem) e.item;

				sequenceManager.selectJsCall(item.getData());

			}
		});
		
		// On expand, load the children of the expanded item's children
		velleToTable.addListener(SWT.Expand, new Listener() {

			// Same lazy filling as the call tree, but children are requested through
			// addChildSequence, passing 1.
			public void handleEvent(Event event) {

				
				TreeItem root = (TreeItem)event.item;
				TreeItem[] items = root.getItems();
				
				for(int i=0;i<items.length;i++){
					if(items[i].getData() != null){
						sequenceManager.addChildSequence(items[i],1);
					}
				}
				
				
			}

		});

		Label label = new Label(composite, SWT.NONE);
		label.setText("Start sequence screenshot:");
		label.setBounds(600, 5, 200, 15);

		startImageBtn = new Button(composite, SWT.NONE);
		startImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		startImageBtn.setBounds(600, 20, 200, 200);
		startImageBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// A click asks the manager to show the start screenshot; the button keeps the
				// scaled copy set by setStartSequenceImage.
				sequenceManager.showStartSequenceImage();

			}
		});

		label = new Label(composite, SWT.NONE);
		label.setText("End sequence screenshot:");
		label.setBounds(600, 230, 200, 15);

		endImageBtn = new Button(composite, SWT.NONE);
		endImageBtn.setImage(SWTResourceManager.getImage("img/stop.png"));
		endImageBtn.setBounds(600, 245, 200, 200);
		endImageBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				sequenceManager.showEndSequenceImage();

			}
		});

		Label subSequence = new Label(composite, SWT.NONE);
		subSequence.setText("Sub sequences");
		subSequence.setBounds(5, 330, 100, 15);

		// Sub sequence rows are added by addChildrenItem and carry no data, so selecting one does
		// nothing.
		childrenTable = new Table(composite, style);
		childrenTable.setBounds(5, 350, 300, 150);
		
		childrenTable.setLinesVisible(true);
		childrenTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(childrenTable, SWT.LEFT, 0);
		column.setText("Path");
		column.setWidth(50);
		column = new TableColumn(childrenTable, SWT.LEFT, 1);
		column.setText("Name");
		column.setWidth(80);
		column = new TableColumn(childrenTable, SWT.LEFT, 2);
		column.setText("Tags");
		column.setWidth(150);

		childrenTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				

			}
		});

		tagsTable = new Table(composite, style);
		tagsTable.setBounds(320, 350, 130, 150);
		
		tagsTable.setLinesVisible(true);
		tagsTable.setHeaderVisible(true);
		column = new TableColumn(tagsTable, SWT.LEFT, 0);
		column.setText("Tags");
		column.setWidth(125);

		tagsTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				

			}
		});

		similarTagsTable = new Table(composite, style);
		similarTagsTable.setBounds(460, 350, 130, 150);
		
		similarTagsTable.setLinesVisible(true);
		similarTagsTable.setHeaderVisible(true);
		column = new TableColumn(similarTagsTable, SWT.LEFT, 0);
		column.setText("Similar Tags");
		column.setWidth(125);

		similarTagsTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		label = new Label(composite, SWT.NONE);
		label.setText("User events");
		label.setBounds(5, 510, 100, 15);

		userEventTable = new Table(composite, style);
		userEventTable.setBounds(5, 530, 800, 150);
		
		userEventTable.setLinesVisible(true);
		userEventTable.setHeaderVisible(true);
		column = new TableColumn(userEventTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(40);
		column = new TableColumn(userEventTable, SWT.LEFT, 1);
		column.setText("Actor");
		column.setWidth(50);
		column = new TableColumn(userEventTable, SWT.LEFT, 2);
		column.setText("Name");
		column.setWidth(80);
		column = new TableColumn(userEventTable, SWT.LEFT, 3);
		column.setText("Tag");
		column.setWidth(80);
		column = new TableColumn(userEventTable, SWT.LEFT, 4);
		column.setText("Xpath");
		column.setWidth(200);
		column = new TableColumn(userEventTable, SWT.LEFT, 5);
		column.setText("Text");
		column.setWidth(150);
		column = new TableColumn(userEventTable, SWT.LEFT, 6);
		column.setText("Action");
		column.setWidth(195);
		
		userEventTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		reportFullSequenceBtn = new Button(composite, SWT.NONE);
		reportFullSequenceBtn.setText("Create XML sequence diagram");
		// Disabled at first; only a sequence selection enables it.
		reportFullSequenceBtn.setEnabled(false);
		reportFullSequenceBtn.setBounds(615, 460, 170, 60);
		reportFullSequenceBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// The button disables itself after each report, so another report needs a new
				// sequence selection.
				sequenceManager.reportFullSequence();
				reportFullSequenceBtn.setEnabled(false);
			}
		});
		
		return composite;

	}

	/**
	 * The data object is stored on the row and returned to the manager when the row is selected.
	 */
	public static void addEventItem(Color color, String[] text, Object data) {
		TableItem item = new TableItem(eventTable, SWT.NONE);
		item.setData(data);
		item.setBackground(color);
		item.setText(text);
	}

	public static void addUserEventItem(Color color, String[] text) {
		TableItem item = new TableItem(userEventTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}

	public static void addTagItem(String text) {
		TableItem item = new TableItem(tagsTable, SWT.NONE);
		item.setText(text);
	}

	public static void addSimilarTagItem(String text) {
		TableItem item = new TableItem(similarTagsTable, SWT.NONE);
		item.setText(text);
	}

	public static void addEventNetCallItem(Color color, String[] text) {
		TableItem item = new TableItem(netCallsTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}

	public static void addErrorItem(String[] text) {
		TableItem item = new TableItem(jsErrorsTable, SWT.NONE);
		item.setText(text);
	}

	/**
	 * With a null parent the item becomes a top-level row of the call tree; otherwise it nests
	 * under parent. The returned item can be passed as parent for the next level.
	 */
	public static TreeItem addEventJsCallItem(Color color, String[] line, Object data,
			TreeItem parent) {
		if (parent == null) {
			TreeItem item = new TreeItem(jsCallsTable, SWT.NONE);
			item.setBackground(color);
			item.setText(line);
			item.setData(data);
			
			return item;
		} else {
			TreeItem item = new TreeItem(parent, SWT.NONE);
			item.setBackground(color);
			item.setText(line);
			item.setData(data);
			return item;
		}
	}

	/**
	 * Same as addEventJsCallItem, but for the sequence call tree on the Sequence tab.
	 */
	public static TreeItem addSequenceJsCallItem(Color color, String[] line, Object data,
			TreeItem parent) {
		if (parent == null) {
			TreeItem item = new TreeItem(velleToTable, SWT.NONE);
			item.setBackground(color);
			item.setText(line);
			item.setData(data);
			
			return item;
		} else {
			TreeItem item = new TreeItem(parent, SWT.NONE);
			item.setBackground(color);
			item.setText(line);
			item.setData(data);
			return item;
		}
	}
	
	// path is a "-" separated list of child indexes, starting from the root item
	public static void ChangeColorSequenceJsCallItem(Color color, String path){
		
		// Each part is a child index from the top; for "1-0-3" the loop goes to top-level item 1,
		// then its child 0, then that child's child 3, and colors that item.
		String[] index = path.split("-");
		
		// Every part must be a number within the item count at its level, or parsing or getItem
		// fails before any color is set.
		TreeItem currentItem = velleToTable.getItem(Integer.parseInt(index[0]));
		
		for(int i=1;i<index.length;i++){
			currentItem = currentItem.getItem(Integer.parseInt(index[i]));
		}
		
		currentItem.setBackground(color);
	
	}

	public static void addEventJsCallDetailItem(String[] text) {
		TableItem item = new TableItem(jsDetailsTable, SWT.NONE);
		item.setText(text);
	}

	/**
	 * Like addEventItem, the data is kept on the row and handed to selectSequence when the row is
	 * selected.
	 */
	public static void addSequenceItem(Color color, String[] text, Object data) {
		TableItem item = new TableItem(sequenceTable, SWT.NONE);
		item.setData(data);
		item.setBackground(color);
		item.setText(text);
	}

	/**
	 * Rows carry no data, since selection of sub sequences has no action.
	 */
	public static void addChildrenItem(Color color, String[] text) {
		TableItem item = new TableItem(childrenTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}

}
