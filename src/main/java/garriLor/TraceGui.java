/*
 * Builds the main tracing window. An embedded Mozilla browser fills the left side, and a 440-pixel
 * control column on the right holds a navigation bar, a debugger toggle bar and an expand bar of
 * event, JavaScript and network tables. The constructor fixes the order: shell and container
 * first, then the browser with its controllers, then the bars, and it stops after the browser step
 * if the shell was disposed. Button and selection listeners clear the dependent tables before
 * forwarding the action to a controller. The tables live in static fields so that the static add
 * and update methods at the end can fill them from other classes without a reference to the
 * instance.
 */
package garriLor;

import DalbeFen.jsDController;

import MozillaBrowser.MozBrowser;

import NetMonitor.NMController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Each constructor call reassigns the static shell, browser and table fields, so the static
 * methods act on the most recently built window.
 */
public class TraceGui {

public static Display display =  null;
private Composite controlsContainer;
private static Table requestTable;
private static Table requestTimeTable;
private static Table eventTable;
private static Table jsCallsTable;
private static Table netCallsTable;
private static Table jsDetailsTable;
private static Table requestHeadersTable;
private static Table responseHeadersTable;
/**
 * Shared style for the selectable tables: scroll bars, a single selected row, whole-row highlight
 * and a border. The Timing and header tables are created with SWT.NONE instead.
 */
private static int style = SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER;
private Button JSObserverOnOff;
private Button JSProfilerStart;
private Button JSProfilerClear;
private Button NetObserverOnOff;
private static Button checkBtn;
private Button checkBtnAE;
/**
 * x is two thirds of the monitor width, w the full width, y the full height and z one fortieth of
 * the height; z is the unit used for button heights and for the js details layout.
 */
private final int x;
private final int w;
private final int y;
private final int z;
/**
 * Shared row colors, created once when the class loads; they are passed to the add and update
 * methods below to tint rows.
 */
public static final Color COLOR_RED = new Color(display, 255, 0,  0);
public static final Color COLOR_GREEN = new Color(display,  0,  255, 0);
public static final Color COLOR_YELLOW = new Color(display,  255, 255, 35) ;
public static final Color CYAN = new Color(display,  0, 160, 224);
public static final Color BLU = new Color(display,151, 255, 255);
public static final Color COLOR_WHITE = new Color(display, 255, 255, 255);
public static final Color COLOR_GRAY = new Color(display, 120, 120, 120);
public static final Color COLOR_LIGHTGRAY = new Color(display, 180, 180, 180);



private Text indirizzo;
private static StyledText jsBodyViewer;

/**
 * Public and static so other classes can reach the embedded browser; it is not assigned when the
 * Browser constructor throws.
 */
public static Browser browser = null;
private MozBrowser MozillaBrowser;
private NMController NetMonitorController;
private jsDController jsController;
private traceController traceController;
public static Shell shell;


	/**
	 * Sizes come from the primary monitor of Start's display, while the new shell is created on
	 * the display of Start's shell.
	 */
	public TraceGui(){
		//Rectangle per le dimensioni iniziali della main window
		Rectangle bounds = Start.display.getPrimaryMonitor().getClientArea();
		w = bounds.width;
		// For a 1920x1080 client area: w=1920, x=1280, y=1080 and z=27.
		x = bounds.width*2/3;
		y = bounds.height;
		z = y/40;
		
		 display = Start.shell.getDisplay();
		 shell = new Shell(display);
		 shell.setImage(SWTResourceManager.getImage("img/internet.png"));
		 SWTResourceManager.registerResourceUser(shell);
		 shell.setSize(1280, 890);
		 // setBounds replaces the 1280x890 size set just above. The width 3*x/2 gives back the
		 // full monitor width up to integer rounding (1920 for a 1920-wide screen), and the height
		 // is the full client height.
		 shell.setBounds(0, 0, 3*x/2, y);
		 shell.setText("garriLor");
		 
		 shell.addShellListener(new ShellListener() {
				
				
				
				@Override
				public void shellIconified(ShellEvent arg0) {
					
				}
				
				
				@Override
				public void shellDeiconified(ShellEvent arg0) {
					
				}
				
				@Override
				public void shellDeactivated(ShellEvent arg0) {
					
				}
				
				@Override
				public void shellClosed(ShellEvent arg0) {
					// Closing the window ends the whole JVM, not only this shell.
					System.exit(0);
					
				}
				
				@Override
				public void shellActivated(ShellEvent arg0) {
					
					
				}
			});
		
		//SET THE PATH WHERE XULRUNNER IS INSTALLED
		String xulrunnerpath = Start.xulText.getText();
		// Set before createBrowser so that the SWT.MOZILLA browser built there looks for XULRunner
		// at the path typed into Start's field.
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath", xulrunnerpath);
		controlsContainer = new Composite(shell, SWT.NONE);
		// The column starts at x=810, just right of the 800-pixel browser. Its 440-pixel width is
		// what each bar below reads back through getSize().x.
		controlsContainer.setBounds(800+10, 0, 440, 730);
		
		shell.open();
		createBrowser();
		// Returning here skips building the three bars, so no listener is registered against
		// controllers that createBrowser never assigned.
		if (shell.isDisposed())
			return;
		createNavigatorBar();
		
		//debugger Javascript
		createJsDebuggerBar();
		createExpandBar();
	}
	
	
	
	/**
	 * Fills the top 50 pixels of the column: back, forward, stop and reload buttons at 40-pixel
	 * steps from x=5, then the URL label and field from x=170.
	 */
	private void createNavigatorBar(){
		Composite NavControls = new Composite(controlsContainer, SWT.NONE);
		
		NavControls.setBounds(0, 0, controlsContainer.getSize().x, 50);
		NavControls.setBackground(COLOR_LIGHTGRAY);
		Label url = new Label(NavControls, SWT.NONE);
		url.setText("URL:");
		url.setBounds(170, 5, 40, 15);
		url.setBackground(COLOR_LIGHTGRAY);
	
		
		indirizzo = new Text(NavControls, SWT.BORDER);
		indirizzo.setBounds(170,22,268,23);
		indirizzo.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only Enter (carriage return) loads the typed address; other keys fall through
				// the switch without effect.
				switch(e.character){
				case SWT.CR:
					browser.setUrl(indirizzo.getText());
					break;
				}
			}
		});
		
		final Button back = new Button(NavControls, SWT.NONE);
		back.setBounds(5, 5, 40, 40);
		back.setBackground(COLOR_LIGHTGRAY);
		back.setImage(SWTResourceManager.getImage("img/back.png"));
		// Navigation runs on mouseDown rather than on a selection event, so it fires as soon as
		// the button is pressed.
		back.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			browser.back();
			}
		});
		final Button forward = new Button(NavControls, SWT.NONE);
		forward.setImage(SWTResourceManager.getImage("img/forward.png"));
		forward.setBounds(45, 5, 40, 40);
		forward.setBackground(COLOR_LIGHTGRAY);
		forward.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			browser.forward();
			}
		});
		
		final Button stop = new Button(NavControls, SWT.NONE);
		stop.setImage(SWTResourceManager.getImage("img/stop.png"));
		stop.setBounds(85, 5, 40, 40);
		stop.setBackground(COLOR_LIGHTGRAY);
		stop.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			browser.stop();
			}
		});
		
		final Button reload = new Button(NavControls, SWT.NONE);
		reload.setImage(SWTResourceManager.getImage("img/refresh.png"));
		reload.setBounds(125, 5, 40, 40);
		reload.setBackground(COLOR_LIGHTGRAY);
		reload.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			browser.refresh();
			}
		});
		// Prefilled with the same Start URL that createBrowser loads into the browser.
		indirizzo.setText(Start.urlText.getText());
	}
	
	/**
	 * Second 50-pixel strip, at y=50 below the navigation bar. The profiler and clear buttons
	 * start disabled and are unlocked in a chain: a press on the debugger toggle enables the
	 * profiler, and a press on the profiler enables clear.
	 */
	private void createJsDebuggerBar(){
		Composite debuggerControls = new Composite(controlsContainer, SWT.NONE);
		
		debuggerControls.setBounds(0, 50, controlsContainer.getSize().x, 50);
		debuggerControls.setBackground(COLOR_GRAY);
		JSObserverOnOff = new Button( debuggerControls, SWT.TOGGLE);
		JSObserverOnOff.setBackground(debuggerControls.getBackground());
		JSObserverOnOff.setText("jsDEBUGGER");
		JSObserverOnOff.setBounds(10, 5, 80, 2*z);
		JSObserverOnOff.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				
				jsController.onOffJSDebugger();
				// The profiler button is enabled on every press, whatever state the debugger
				// toggle is in.
				JSProfilerStart.setEnabled(true);
			}
		});
		JSProfilerStart = new Button( debuggerControls, SWT.TOGGLE);
		JSProfilerStart.setBackground(debuggerControls.getBackground());
		JSProfilerStart.setText("jsPROFILER");
		JSProfilerStart.setBounds(100, 5, 80, 2*z);
		JSProfilerStart.setEnabled(false);
		JSProfilerStart.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				Button b = (Button) e.widget;
				
				// The handler runs on mouse down, before the toggle flips, so getSelection still
				// holds the old state. An unselected button means this press switches the profiler
				// on; a selected one means it switches it off.
				if(!b.getSelection()){
					jsController.setJsProfiler(true);
					
				}else{
					jsController.setJsProfiler(false);
				}
				JSProfilerClear.setEnabled(true);
			}
		});
		NetObserverOnOff = new Button(debuggerControls, SWT.TOGGLE);
		NetObserverOnOff.setBackground(debuggerControls.getBackground());
		NetObserverOnOff.setText("netMONITOR");
		NetObserverOnOff.setBounds(190, 5, 80, 2*z);
		NetObserverOnOff.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				
				// The network monitor is started or stopped through the browser wrapper, not
				// through NetMonitorController.
				MozillaBrowser.startStopMonitor();
			}
		});
		
		JSProfilerClear = new Button(debuggerControls, SWT.NONE);
		JSProfilerClear.setBackground(debuggerControls.getBackground());
		JSProfilerClear.setText("Clear PROFILER");
		// Clear is half the toggles' height (z instead of 2*z) and sits 15 pixels down instead of
		// 5.
		JSProfilerClear.setBounds(280,15,100,z);
		JSProfilerClear.setEnabled(false);
		JSProfilerClear.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				
				jsController.clearJSProfiler();
			}
		});
		
	}
	
	/**
	 * Creates the SWT.MOZILLA browser in the left 800x730 area and loads Start's URL. It then
	 * wraps the browser in one MozBrowser, which the network, JavaScript and trace controllers all
	 * share.
	 */
	protected void createBrowser() {
        // create the widgets
		try {
       	 	browser = new Browser(shell, SWT.MOZILLA);
			browser.setBounds(0, 0, 800, 730);
			browser.setSize(800, 730);
			browser.getHorizontalBar();
        } catch (SWTError e) {
            System.out.println("Could not instantiate Browser: " + e.getMessage());
            // Without a browser there is nothing to trace: the window closes, so no control is
            // left to use the null browser and controllers.
            shell.dispose();
            return;
        }
        
        browser.setUrl(Start.urlText.getText());
        
		MozillaBrowser = new MozBrowser(browser);
		NetMonitorController = new NMController(MozillaBrowser);
		jsController = new jsDController(MozillaBrowser);
		traceController = new traceController(MozillaBrowser);
    }
	
	/**
	 * For example, setWindowTitle("Home") makes the title "RIA - Home". It writes the static
	 * shell, so a TraceGui must have been constructed first.
	 */
	public static void setWindowTitle(String title) {
		shell.setText("RIA - "+ title);
	}
	
	
	/**
	 * The bar sits at y=100, under the two 50-pixel strips, and fills the remaining 630 of the
	 * column's 730 pixels.
	 */
	private void createExpandBar() {
		ExpandBar bar = new ExpandBar(controlsContainer, SWT.V_SCROLL);
		bar.setBounds(0, 100, controlsContainer.getSize().x, 630);
		// First item
		ExpandItem item0 = new ExpandItem(bar, SWT.NONE, 0);
		item0.setText("Events and js Monitor");
		Composite composite = createControlTabitem1(bar);
		// The item height is the composite's preferred height. With no layout set, this comes from
		// the bounds of the children placed by the creator method, so the whole content shows when
		// the item is expanded.
		item0.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setControl(composite);
		item0.setImage(SWTResourceManager.getImage("img/js.png"));
		// Second item
		ExpandItem item1 = new ExpandItem(bar, SWT.NONE, 1);
		item1.setText("Network Monitor");
		composite = createControlTabitem2(bar);
		item1.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item1.setControl(composite);
		item1.setImage(SWTResourceManager.getImage("img/network.png"));
		// Set item0 to be expanded by default
		item0.setExpanded(true);
	}
	
	/**
	 * Builds the first item: the event table, the JS calls of the selected event, and a tab folder
	 * with that call's network requests and JS details. The bar's bounds are already set, so w is
	 * 440-40=400 here; this local w shadows the field w.
	 */
	private Composite createControlTabitem1(ExpandBar tabFolder){
		final Composite composite = new Composite(tabFolder,SWT.NONE) {
		};
		int w = tabFolder.getSize().x - 40;
		
		//button clear event table
		Button clearEventTableBtn = new Button(composite, SWT.NONE);
		clearEventTableBtn.setText("Clear");
		clearEventTableBtn.setBounds(w - 70, 5, 60, z);
		clearEventTableBtn.addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e) {
				// The two detail tables are emptied along with the events, because their rows
				// belong to an event that is no longer listed.
				eventTable.removeAll();
				jsCallsTable.removeAll();
				netCallsTable.removeAll();
			}
			});
		
		eventTable = new Table(composite, style);
		eventTable.setBounds(10, 30, w, 150);
		eventTable.setLinesVisible(true);
		eventTable.setHeaderVisible(true);
		TableColumn column = new TableColumn(eventTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(45);
		
		column = new TableColumn(eventTable, SWT.LEFT, 1);
		column.setText("Actor");
		column.setWidth(50);
		
		column = new TableColumn(eventTable, SWT.LEFT, 2);
		column.setText("Name");
		column.setWidth(55);
		
		column = new TableColumn(eventTable, SWT.LEFT, 3);
		column.setText("Tag");
		column.setWidth(55);
		
		column = new TableColumn(eventTable, SWT.LEFT, 4);
		column.setText("Xpath");
		column.setWidth(205);
		
		eventTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
			jsCallsTable.removeAll();
			netCallsTable.removeAll();
			TableItem item = (TableItem) e.item;
			// The row data is the object given to addEventItem. Both detail tables were cleared
			// just before, so they show only what the controller adds for this event.
			traceController.selectEvent(item.getData());
			}
			public void widgetDefaultSelected(SelectionEvent e) {} 
		});
		
		checkBtnAE = new Button(composite, SWT.CHECK); 
		checkBtnAE.setText("Hide Ajax Engine Events");
		checkBtnAE.setBounds(260, 180, 150, 16);
		// All three tables are emptied before the filter changes, so rows shown under the old
		// setting do not mix with the new ones.
		checkBtnAE.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				eventTable.removeAll();
				jsCallsTable.removeAll();
				netCallsTable.removeAll();
				traceController.changeShowAjaxEvents();
			}
		});
		
		jsCallsTable = new Table(composite, style);
		jsCallsTable.setBounds(10, 200, w, 150);
		jsCallsTable.setLinesVisible(true);
		jsCallsTable.setHeaderVisible(true);
		
		column = new TableColumn(jsCallsTable, SWT.LEFT, 0);
		column.setText("Function Name");
		column.setWidth(150);
		
		column = new TableColumn(jsCallsTable, SWT.LEFT, 1);
		column.setText("Start Time");
		column.setWidth(80);
		
		column = new TableColumn(jsCallsTable, SWT.LEFT, 2);
		column.setText("End Time");
		column.setWidth(80);
		
		column = new TableColumn(jsCallsTable, SWT.LEFT, 3);
		column.setText("Execution Time");
		column.setWidth(80);
		
		jsCallsTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
			netCallsTable.removeAll();
			jsDetailsTable.removeAll();
			jsBodyViewer.setText("");
			// Only the row index reaches the controller, so a call is identified by its position
			// in jsCallsTable. The network table, the params table and the body viewer are reset
			// first.
			traceController.selectJsCall(jsCallsTable.getSelectionIndex());
			
			}
			public void widgetDefaultSelected(SelectionEvent e) {} 
		});
		
		
		CTabFolder callsTabFolder = new CTabFolder(composite, SWT.BORDER | SWT.BOTTOM | SWT.FLAT);
		callsTabFolder.setVisible(true);
		callsTabFolder.setBounds(10, 370, w, 250);
		
		CTabItem requestListItem = new CTabItem(callsTabFolder, SWT.NONE);
		requestListItem.setText("Network Calls");
		
		// Parented to the tab folder itself, because CTabItem.setControl accepts only a child of
		// its folder.
		netCallsTable = new Table(callsTabFolder, style);
		netCallsTable.setLinesVisible(true);
		netCallsTable.setHeaderVisible(true);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 0);
		column.setText("URI");
		column.setWidth(130);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 1);
		column.setText("Conn.");
		column.setWidth(50);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 2);
		column.setText("Method");
		column.setWidth(55);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 3);
		column.setText("Req.Time");
		column.setWidth(60);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 4);
		column.setText("Status");
		column.setWidth(50);
		
		column = new TableColumn(netCallsTable, SWT.LEFT, 5);
		column.setText("Res.Time");
		column.setWidth(70);
			
		requestListItem.setControl(netCallsTable);
		
		
		
		//js details
		requestListItem = new CTabItem(callsTabFolder, SWT.NONE);
		requestListItem.setText("js Details");
		
		// This composite has no layout, so its children are stacked in units of z. With z=27: the
		// label covers 0 to 27, the body viewer 27 to 162, and the params table starts at 162 and
		// is 110 pixels high.
		Composite innerComposite = new Composite(callsTabFolder, SWT.NONE); 
		Label body = new Label(innerComposite,SWT.NONE);
		body.setText("Function body:");
		body.setBounds(0, 0, 100, z);
		//jsBody
		jsBodyViewer = new StyledText(innerComposite,SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		jsBodyViewer.setBounds(0, z, w-20, 5*z);
		
		jsDetailsTable = new Table(innerComposite, style);
		jsDetailsTable.setBounds(0, 6*z, w-20, 110);
		jsDetailsTable.setLinesVisible(true);
		jsDetailsTable.setHeaderVisible(true);
		
		column = new TableColumn(jsDetailsTable, SWT.LEFT, 0);
		column.setText("Param");
		column.setWidth(150);
		
		column = new TableColumn(jsDetailsTable, SWT.LEFT, 1);
		column.setText("Value.");
		column.setWidth(200);
			
		requestListItem.setControl(innerComposite); 
		
		
			
		
	
		//make default selected the first  tab
		callsTabFolder.setSelection(0);
		return composite;
	}
	
	
	/**
	 * Builds the network item: Status and Timing tabs over the same calls, with Request and
	 * Response header tabs below. Rows of the Status and Timing tables are addressed by index
	 * through updateRequestItem and updateRequestTimeItem. The index of a selected Status row is
	 * what NetMonitorController.selectCall receives.
	 */
	private Composite createControlTabitem2(ExpandBar tabFolder){
		final Composite composite = new Composite(tabFolder,SWT.NONE) {
		};
		int w = tabFolder.getSize().x - 40;
		
		Label req = new Label(composite,SWT.NONE);
		req.setText("List Request:");
		req.setBounds(6, 15, 74, 16);
		
		//checkbox show request/update
		checkBtn = new Button(composite, SWT.CHECK);
		checkBtn.setText("Show Request/Update");
		checkBtn.setBounds(150, 15, 150, 16);
		checkBtn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Both call tables are emptied each time the option is pressed, before the
				// controller switches mode, so no rows from the previous mode remain.
				requestTable.removeAll();
				requestTimeTable.removeAll();
				NetMonitorController.setOverwriteRequest();
			}
		});
		
		//button clear monitor
		final Button clearMonitor = new Button(composite, SWT.NONE);
		clearMonitor.setText("Clear");
		clearMonitor.setBounds(w - 70, 15, 60, z);
		clearMonitor.addMouseListener(new MouseAdapter() {
		public void mouseDown(MouseEvent e) {
			requestTable.removeAll();
			requestTimeTable.removeAll();
			// The tables and the controller are cleared together, so new rows start again at index
			// 0.
			NetMonitorController.clearCalls();
		}
		});
		
		CTabFolder callsTabFolder = new CTabFolder(composite, SWT.BORDER | SWT.BOTTOM | SWT.FLAT);
		callsTabFolder.setVisible(true);
		callsTabFolder.setBounds(6, 34, 405, 403);
		
		CTabItem requestListItem = new CTabItem(callsTabFolder, SWT.NONE);
		requestListItem.setText("Status");
		callsTabFolder.setSelection(0);
		//table item
		requestTable = new Table(callsTabFolder, style);
		requestListItem.setControl(requestTable);
		
		requestTable.setLinesVisible(true);
		requestTable.setHeaderVisible(true);
		
		TableColumn column = new TableColumn(requestTable, SWT.LEFT, 0);
		column.setText("Calls");
		column.setWidth(45);
		
		column = new TableColumn(requestTable, SWT.LEFT, 1);
		column.setText("State");
		column.setWidth(57);
		
		column = new TableColumn(requestTable, SWT.LEFT, 2);
		column.setText("URL");
		column.setWidth(175);
		
		column = new TableColumn(requestTable, SWT.LEFT, 3);
		column.setText("Method");
		column.setWidth(55);
		
		column = new TableColumn(requestTable, SWT.LEFT, 4);
		column.setText("Status");
		column.setWidth(60);
		
		requestTable.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				requestHeadersTable.removeAll();
				responseHeadersTable.removeAll();
				// Both header tables are emptied first, so only headers added after this selection
				// are shown.
				NetMonitorController.selectCall(requestTable.getSelectionIndex());
				
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//second Item
		CTabItem requestTimeItem = new CTabItem(callsTabFolder, SWT.NONE);
		requestTimeItem.setText("Timing");
		
		requestTimeTable = new Table(callsTabFolder, SWT.NONE);
		requestTimeItem.setControl(requestTimeTable);
		
		requestTimeTable.setLinesVisible(true);
		requestTimeTable.setHeaderVisible(true);
	
		column = new TableColumn(requestTimeTable, SWT.LEFT, 0);
		column.setText("Calls");
		column.setWidth(49);
		
		column = new TableColumn(requestTimeTable, SWT.LEFT, 1);
		column.setText("Start Time");
		column.setWidth(131);
		
		column = new TableColumn(requestTimeTable, SWT.LEFT, 2);
		column.setText("End Time");
		column.setWidth(128);
		
		column = new TableColumn(requestTimeTable, SWT.LEFT, 3);
		column.setText("Elapsed Time");
		column.setWidth(94);
		
		//request/Response headers
		CTabFolder headersTabFolder = new CTabFolder(composite, SWT.BORDER | SWT.BOTTOM | SWT.FLAT);
		headersTabFolder.setBounds(6, 450, 405, 170);
		
		CTabItem cTabItem1 = new CTabItem(headersTabFolder, SWT.NONE);
		cTabItem1.setText("Request");
		headersTabFolder.setSelection(0);
		//table item
		requestHeadersTable = new Table(headersTabFolder, SWT.NONE);
		cTabItem1.setControl(requestHeadersTable);
		
		requestHeadersTable.setLinesVisible(true);
		requestHeadersTable.setHeaderVisible(true);
		
		TableColumn th1Column1 = new TableColumn(requestHeadersTable, SWT.LEFT, 0);
		th1Column1.setText("Headers");
		th1Column1.setWidth(150);
		
		TableColumn th1Column2 = new TableColumn(requestHeadersTable, SWT.LEFT, 1);
		th1Column2.setWidth(250);
		th1Column2.setText("Values");
		
		//reponse Headers
		CTabItem cTabItem2 = new CTabItem(headersTabFolder, SWT.NONE);
		cTabItem2.setText("Response");
		//table item
		responseHeadersTable = new Table(headersTabFolder, SWT.NONE);
		cTabItem2.setControl(responseHeadersTable);
		
		responseHeadersTable.setLinesVisible(true);
		responseHeadersTable.setHeaderVisible(true);
		
		TableColumn th2Column1 = new TableColumn(responseHeadersTable, SWT.LEFT, 0);
		th2Column1.setText("Headers");
		th2Column1.setWidth(150);
		
		TableColumn th2Column2 = new TableColumn(responseHeadersTable, SWT.LEFT, 1);
		th2Column2.setText("Values");
		th2Column2.setWidth(250);
		
		
		return composite;
	}
	
	/*
	 * add element to the events table
	 */
	public static void addEventItem(Color color, String text[], Object data){
		// The data is kept on the row. The event selection listener hands it to
		// traceController.selectEvent, and UpdateEventItem finds rows by it. The text array fills
		// the columns in order: Num, Actor, Name, Tag, Xpath.
		TableItem item = new TableItem(eventTable, SWT.NONE);
		item.setData(data);
		item.setBackground(color);
		item.setText(text);
	
	}
	
	public static void UpdateEventItem(Object data, Color newColor){
		// Compares each row's data with equals and recolors every match. Duplicates are all
		// recolored, and an object with no matching row changes nothing.
		for(TableItem item : eventTable.getItems()){
			if(item.getData().equals(data))item.setBackground(newColor);
		}
	}
	
	/*
	 * add element to the requests table
	 */
	public static void addRequestItem(Color color, String text[]){
		// Rows are appended at the end, so the nth call added becomes row n-1, the index that
		// updateRequestItem takes.
		TableItem item = new TableItem(requestTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	
	/*
	 * update request status
	 */
	public static void updateRequestItem(int index, Color newColor, String[] newText){
		// index counts rows from 0 in the current table order. SWT's getItem throws
		// IllegalArgumentException when it is out of range, for example after Clear has emptied
		// the table.
		requestTable.getItem(index).setBackground(newColor);
		requestTable.getItem(index).setText(newText);
	}
	
	/*
	 * add time details item
	 */
	public static void addRequestTimeItem(Color color, String text[]){
		// Appends a row to the Timing tab. The text fills Calls, Start Time, End Time and Elapsed
		// Time.
		TableItem item = new TableItem(requestTimeTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	
	/*
	 * update time details item
	 */
	public static void updateRequestTimeItem(int index, Color newColor, String text[]){
		// Uses the same 0-based position rule as updateRequestItem, applied to the Timing table.
		requestTimeTable.getItem(index).setBackground(newColor);
		requestTimeTable.getItem(index).setText(text);
	}
	
	/*
	 * add request header details item
	 */
	public static void addRequestHeaderItem(String text[]){
		// The text fills the Headers and Values columns of the Request tab.
		TableItem item = new TableItem(requestHeadersTable, SWT.NONE);
		item.setText(text);
	}
	
	/*
	 * add response header details item
	 */
	public static void addResponseHeaderItem(String text[]){
		// The text fills the Headers and Values columns of the Response tab.
		TableItem item = new TableItem(responseHeadersTable, SWT.NONE);
		item.setText(text);
	}
	
	/*
	 * add event-js call
	 */
	public static void addEventJsCallItem(Color color, String text[]){
		// The text fills Function Name, Start Time, End Time and Execution Time. A row's position
		// is the index later passed to traceController.selectJsCall.
		TableItem item = new TableItem(jsCallsTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	
	/*
	 * add event-js call details
	 */
	public static void addEventJsCallDetailItem(String text[]){
		// The text fills the Param and Value columns under the function body.
		TableItem item = new TableItem(jsDetailsTable, SWT.NONE);
		item.setText(text);
	}
	
	/*
	 * add function body
	 */
	public static void setjsFunctionBody(String body){
		// Replaces the whole viewer text; selecting a JS call resets the viewer to empty before
		// this is called again.
		jsBodyViewer.setText(body);
	}
	
	
	/*
	 * add event network call
	 */
	public static void addEventNetCallItem(Color color, String text[]){
		// The text fills URI, Conn., Method, Req.Time, Status and Res.Time, in that order.
		TableItem item = new TableItem(netCallsTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	} 

	
	
}
