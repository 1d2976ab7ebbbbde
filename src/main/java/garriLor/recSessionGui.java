/*
 * Builds the recording window, with an embedded Mozilla browser on the left and, on the right, a
 * navigation bar above an expand bar holding Settings, User Session and Events panels. The
 * constructor reads the screen size and the startup values from Start and opens the shell. It
 * builds the browser before the controls, because the controls' listeners call the browser and the
 * UserSessionController wired to it. Button handlers drive the controller's session and sequence
 * calls. Static methods let other code fill the event, precondition and sequence tables and the
 * event counter, so they work only once the panels exist.
 */
package garriLor;

import MozillaBrowser.MozBrowser;

import UserSession.UserSessionController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class recSessionGui {
	
	/*
	 * Gui component for user session record
	 * 
	 */

	public static Shell shell;
	public static  Display display = null;
	private Composite controlsContainer;
	private Composite sequenceComposite;
	/**
	 * The tables are static so the static add and update methods can reach them; building a second
	 * instance would point these fields at the new window's widgets.
	 */
	private static Table eventTable;
	private static Table preconditionTable;
	private static Table sequenceTable;
	
	/**
	 * Single-selection, bordered, whole-row selection with both scroll bars; all three tables
	 * share this style.
	 */
	private static int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL;
	
	private Button StartSessionBtn;
	private Button StopSessionBtn;
	private Button addSequenceBtn;
	
	/**
	 * x is two thirds of the monitor's client width, y is its full height and z is a fortieth of
	 * that height, used as the height of labels and text fields.
	 */
	private final int x;
	private final int w;
	private final int y;
	private final int z;
	
	/**
	 * Created once when the class loads, and public so the add and update item methods can be
	 * given them as row backgrounds.
	 */
	public static final Color COLOR_RED 	= new Color(display, 255,0,0);
	public static final Color COLOR_GREEN 	= new Color(display, 0,255,0);
	public static final Color COLOR_YELLOW 	= new Color(display, 255, 255, 35);
	public static final Color CYAN 			= new Color(display, 0,160,224);
	public static final Color BLU 			= new Color(display, 151,255,255);
	public static final Color COLOR_WHITE 	= new Color(display, 255,255,255);
	public static final Color COLOR_GRAY 	= new Color(display, 120,120,120);
	public static final Color COLOR_LIGHTGRAY = new Color(display, 180,180,180);
	
	private static Label numEventsLbl;
	private Text indirizzo;
	
	public static Text authorText;
	public static Text saveDirectoryPathText;
	private static Text sequenceNameText;
	private static Text sessionNameText;
	
	public static Browser browser = null;
	private MozBrowser MozillaBrowser;
	
	//sessionController
	private UserSessionController sessionController;
	
	
   
	public recSessionGui(){
		
		// Worked example: a 1920x1080 client area gives x = 1280, y = 1080 and z = 27.
		Rectangle bounds = Start.display.getPrimaryMonitor().getClientArea();
		
		//init coordinate window
		w = bounds.width;
		x = 2 * bounds.width /3;
		y = bounds.height;
		z = y/40;
		
		display = Start.shell.getDisplay();
		shell = new Shell(display);
	
		shell.setImage(SWTResourceManager.getImage("img/internet.png"));
		SWTResourceManager.registerResourceUser(shell);
		shell.setSize(1280, 890);
		// This replaces the size just set, so the shell always spans 3*x/2 by y; integer division
		// can lose a pixel, as 1000 wide gives x = 666 and a width of 999.
		shell.setBounds(0, 0, 3 * x/2, y);
		
		shell.setText("garriLor");
		shell.addShellListener(new ShellListener() {
			
			public void shellActivated(ShellEvent e) {}

			public void shellClosed(ShellEvent e) {
				
				// Closing this window ends the whole JVM, not just the shell.
				System.exit(0);
			}

			public void shellDeactivated(ShellEvent e) {}

			public void shellDeiconified(ShellEvent e) {}

			public void shellIconified(ShellEvent e) {}
		});
		
		String xulrunnerpath = Start.xulText.getText();
		// The property is set before createBrowser so that the Mozilla browser created there can
		// locate XULRunner at this path.
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath",xulrunnerpath);
		
		controlsContainer = new Composite(shell, SWT.NONE);
		// The container begins at x = 810, just right of the 800-pixel-wide browser.
		controlsContainer.setBounds(810, 0, 440, 730);
		
		
		shell.open();	
		createBrowser();
		// createBrowser disposes the shell when no browser can be made, so returning here stops
		// the panels from being built on a disposed shell.
		if (shell.isDisposed())
			return;
		createNavigatorBar();
		createExpandBar();
			
	}
   
	
	   
	/**
	 * Builds the 50-pixel-high strip at the top of the control container, with four browser
	 * buttons at x = 5, 45, 85 and 125 and the URL field to their right.
	 */
	private  void createNavigatorBar() {
		
		Composite NavControls = new Composite(controlsContainer, SWT.NONE);
		NavControls.setBounds(0, 0, controlsContainer.getSize().x, 50);
		NavControls.setBackground(COLOR_LIGHTGRAY);
		
		
		Label url = new Label(NavControls, SWT.NONE);
		url.setText("URL:");
		url.setBounds(170, 5, 40, 15);
		url.setBackground(COLOR_LIGHTGRAY);
		
		
		indirizzo = new Text (NavControls, SWT.BORDER);
		indirizzo.setBounds(170, 22, 268, 23);
		indirizzo.addKeyListener(new KeyAdapter() {
			
			@SuppressWarnings("static-access")
	        public void keyPressed(KeyEvent e) {
	            // Only the Enter key loads what was typed; other keys just edit the field.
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
		back.addMouseListener(new MouseAdapter(){
	    	// Acts on mouse press rather than on selection, as do the other navigation buttons.
	    	public void mouseDown(MouseEvent e){
	    		browser.back();
	    	}
		});
		
		Button forward = new Button(NavControls, SWT.NONE);
		forward.setImage(SWTResourceManager.getImage("img/forward.png"));
		forward.setBounds(45, 5, 40, 40);
		forward.setBackground(COLOR_LIGHTGRAY);
		forward.addMouseListener(new MouseAdapter(){
	    	public void mouseDown(MouseEvent e){
	    		browser.forward();
	    	}
		});
		
		Button stop = new Button(NavControls, SWT.NONE);
		stop.setImage(SWTResourceManager.getImage("img/stop.png"));
		stop.setBounds(85, 5, 40, 40);
		stop.setBackground(COLOR_LIGHTGRAY);
		stop.addMouseListener(new MouseAdapter(){
	    	public void mouseDown(MouseEvent e){
	    		browser.stop();
	    	}
		});
		
		Button reload = new Button(NavControls, SWT.NONE);
		reload.setImage(SWTResourceManager.getImage("img/refresh.png"));
		reload.setBounds(125, 5, 40, 40);
		reload.setBackground(COLOR_LIGHTGRAY);
		reload.addMouseListener(new MouseAdapter(){
	    	public void mouseDown(MouseEvent e){
	    		browser.refresh();
	    	}
		});
		
		// The field starts with the same URL that createBrowser loads.
		indirizzo.setText(Start.urlText.getText());
		
	}
	

	/**
	 * Creates the Mozilla-backed browser filling 800x730 at the shell's top left and loads the
	 * startup URL. It then creates the controller that every session, sequence and event-selection
	 * handler in this class calls.
	 */
	protected void createBrowser() {
		try {
		    browser = new Browser (shell, SWT.MOZILLA);  
			browser.setBounds(0, 0, 800, 730);
			browser.setSize(800, 730);
		       
		    browser.getHorizontalBar();
		} catch (SWTError e) {
		    System.out.println("Could not instantiate Browser: " + e.getMessage());
		    // Without a browser nothing can be recorded: the window closes, so no control is left
		    // to use the null browser and session controller.
		    shell.dispose();
		    return;
		}
		 
		//default url
		browser.setUrl(Start.urlText.getText());

		//MOZILLA WEB BROWSER
		
		MozillaBrowser = new MozBrowser(browser);
		// The controller wraps the browser and is registered as its event listener, so user
		// actions in the page reach the session recording.
		sessionController = new UserSessionController(MozillaBrowser);
		MozillaBrowser.addEventListener(sessionController);
	
	}
	
	
	/**
	 * sequenceNameText is assigned only in createControlTabitem1, so this and the setters below
	 * hit a null field if called before the panels are built.
	 */
	public static String getSequenceName(){
		return sequenceNameText.getText();
	}
	
		
	
	public static void setSequenceName(String name){
		sequenceNameText.setText(name);
	}
	
	public static void setSessionName(String name){
		sessionNameText.setText(name);
	}
	
	

	/**
	 * The bar sits below the 50-pixel navigation strip and is 680 high, so it ends at 730, the
	 * bottom of the control container.
	 */
	private  void createExpandBar () {		

		ExpandBar bar = new ExpandBar (controlsContainer, SWT.V_SCROLL);
		bar.setBounds(0, 50, controlsContainer.getSize().x, 680);
		
		
		// First item in the expand bar 
		ExpandItem item0 = new ExpandItem (bar, SWT.NONE, 0);
		item0.setText("Settings");
		// Each panel builder needs this bar already sized, since createControlTabitem2 reads the
		// bar's width to size its tables.
		Composite composite = createControlTabitem0(bar);
		// Each item's height is the preferred height of its composite.
		item0.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setControl(composite);
		item0.setImage(SWTResourceManager.getImage("img/process.png"));
		
		
		// Second item in the expand bar  
		ExpandItem item1 = new ExpandItem (bar,  SWT.NONE, 1);
		item1.setText("User Session");
		composite = createControlTabitem1(bar);
		item1.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item1.setControl(composite);
		item1.setImage(SWTResourceManager.getImage("img/session.png"));
		
				
		// Third item in the expand bar  
		ExpandItem item2 = new ExpandItem (bar,  SWT.NONE, 2);
		item2.setText("Events");
		composite = createControlTabitem2(bar);
		item2.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item2.setControl(composite);
		item2.setImage(SWTResourceManager.getImage("img/session.png"));
		
		//expand item
		item1.setExpanded(true);
		
							
	}
	
	private Composite createControlTabitem0 (ExpandBar tabFolder) {
		
		Composite composite = new Composite (tabFolder, SWT.NONE);
		
		Label authorLabel = new Label(composite, SWT.NONE);
		authorLabel.setText("Author");
		authorLabel.setBounds(5, 5, 100, 15);
		
		authorText = new Text (composite, SWT.BORDER);
		authorText.setBounds(5, 25, 115, 20);
		// The field is pre-filled from Start; getAuthorName later returns whatever the user has
		// left in it.
		authorText.setText(Start.authorText.getText());
		
		Label pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText("Save Path");
		pathLabel.setBounds(5, 50, 100, 15);
		
		
		saveDirectoryPathText = new Text(composite, SWT.BORDER);
		saveDirectoryPathText.setBounds(5, 70, 230, 20);
		saveDirectoryPathText.setText(Start.saveDirectoryPathText.getText());
		
		final Button browse2 = new Button(composite, SWT.PUSH);
		browse2.setImage(SWTResourceManager.getImage("img/browse1.png"));
		browse2.setBounds(250, 60, 40, 40);
		browse2.addMouseListener(new MouseAdapter(){
	    	public void mouseDown(MouseEvent arg0){
	    	
	    		DirectoryDialog dlg = new DirectoryDialog(shell);

	    		// Set the text
	    		dlg.setText("Save To...");

	    		// Set the message
	    	    dlg.setMessage("Select directory for save session data");

	    	  
	    	    //return selected directory
	    	    String dir = dlg.open();
	    	    // A null result means the dialog was cancelled, so the field and the controller's
	    	    // save path stay unchanged.
	    	    if (dir != null) {
	    	      
	    	    	// Each single backslash becomes two: the regex matches one backslash and the
	    	    	// replacement writes two literal ones, so C:\data becomes C:\\data, and the
	    	    	// controller receives C:\\data\ with a trailing backslash.
	    	    	dir = dir.replaceAll("\\\\","\\\\\\\\");
	    	    	saveDirectoryPathText.setText(dir);
	    	    	sessionController.setSavePath(dir + "\\");
	    	    			    	      
	    	    }
	    	}
		});
		
		
		return composite;
	}
	
	/**
	 * Builds the session strip (start and stop buttons, session name, sequence table) and, below
	 * it at y = 230, the sequence strip. The sequence strip stays disabled until a session starts.
	 */
	private Composite createControlTabitem1(ExpandBar tabFolder) {
		
	
		Composite composite = new Composite (tabFolder, SWT.NONE);
		
		//StartSession Composite
		Composite sessionComposite = new Composite(composite, SWT.NONE);
		sessionComposite.setBounds(0, 0, 400, 230);
		
		StartSessionBtn = new Button(sessionComposite, SWT.TOGGLE);
		StartSessionBtn.setText("Start Session");
		StartSessionBtn.setBounds(10, 10, 100, 40);
		StartSessionBtn.setEnabled(true);
		StartSessionBtn.addMouseListener(new MouseAdapter(){
		    public void mouseDown(MouseEvent arg0){
		    	
		    	// Disabling the name field and the start button locks the session name until Stop
		    	// re-enables both.
		    	sessionNameText.setEnabled(false);
		    	
		    	StartSessionBtn.setEnabled(false);
		    	StopSessionBtn.setEnabled(true);
		    	addSequenceBtn.setEnabled(true);
		    	
		    	// For multiple session recording 
		    	eventTable.removeAll();
				preconditionTable.removeAll();
				sequenceTable.removeAll();
												
		    	//Start session
		    	sessionController.startSession( sessionNameText.getText());
		    	
		    	sequenceComposite.setEnabled(true);
		    	
		    }
		});
		
		
		StopSessionBtn = new Button(sessionComposite, SWT.NONE);
		StopSessionBtn.setText("Stop Session");
		StopSessionBtn.setBounds(120, 10, 100, 40);
		StopSessionBtn.setEnabled(false);
		StopSessionBtn.addMouseListener(new MouseAdapter(){
		    public void mouseDown(MouseEvent arg0){
		    
		    	// The sequence controls are disabled before endSession is called, so no new
		    	// sequence can be added while the session closes.
		    	addSequenceBtn.setEnabled(false);
		    	sequenceComposite.setEnabled(false);
		    	
		    	//Stop session
		    	sessionController.endSession();
		    		    	
		    	StopSessionBtn.setEnabled(false);
		    	StartSessionBtn.setEnabled(true);
		    	
		    	sessionNameText.setEnabled(true);
		    }
		});
		
		Label sessname = new Label(sessionComposite, SWT.NONE);
		sessname.setText("Session name:");
		sessname.setBounds(230, 10, 80, z);
		
		sessionNameText = new Text(sessionComposite, SWT.BORDER);
		sessionNameText.setBounds(230, 30, 150, z);
		// With a trace text of Trace, the first session name offered is Trace_0.
		sessionNameText.setText(Start.traceText.getText() + "_0");
		sessionNameText.setEnabled(true);
		
		
	
		
		Label sequences = new Label(sessionComposite, SWT.NONE);
		sequences.setText("Sequences:");
		sequences.setBounds(5, 60, 100, z);
		
		
		sequenceTable = new Table (sessionComposite,style);
		sequenceTable.setBounds(5, 80, 350, 150);
		sequenceTable.setLinesVisible (true);
		sequenceTable.setHeaderVisible (true);
		TableColumn column = new TableColumn(sequenceTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(40);
		column = new TableColumn(sequenceTable, SWT.LEFT, 1);
		column.setText("Name");
		column.setWidth(100);
		column = new TableColumn(sequenceTable, SWT.LEFT, 2);
		column.setText("Events");
		column.setWidth(60);
		
				
		//Sequence Compositte
		sequenceComposite = new Composite(composite, SWT.NONE);
		sequenceComposite.setBounds(0, 230, 400, 100);
		// This strip opens for input only after Start Session and closes again on Stop Session.
		sequenceComposite.setEnabled(false);
		
		Label name = new Label(sequenceComposite, SWT.NONE);
		name.setText("Sequence name:");
		name.setBounds(5, 10, 100, z);
		
		sequenceNameText = new Text(sequenceComposite, SWT.BORDER);
		sequenceNameText.setBounds(105, 10, 150, z);
		sequenceNameText.setText("Sequence");
		
		Label evt = new Label(sequenceComposite, SWT.NONE);
		evt.setText("Events:");
		evt.setBounds(5, 40, 50, z);
		
		numEventsLbl = new Label(sequenceComposite, SWT.NONE);
		numEventsLbl.setText("0");
		numEventsLbl.setBounds(55, 40, 100, z);
		
		final Button autoAddBtn = new Button(sequenceComposite,SWT.CHECK);
		autoAddBtn.setText("Automatic Add");
		autoAddBtn.setBounds(260, 10, 150, z);
		autoAddBtn.addMouseListener(new MouseAdapter(){
		    public void mouseDown(MouseEvent arg0){
		    	// selection is read before the click toggles it
		    	Button b = (Button)arg0.widget;
		    	// A click on an unchecked box therefore turns automatic add on and disables the
		    	// manual add button. A click on a checked box turns it off and re-enables the
		    	// button.
		    	if(!b.getSelection())
		    	{
		    		//set automatic add mode as true
		    		sessionController.setAutomaticAdd(true);
		    		addSequenceBtn.setEnabled(false);
		    		
		    	}else{
		    		sessionController.setAutomaticAdd(false);
		    		//Add a new sequence
		    		addSequenceBtn.setEnabled(true);  		
		    		
		    	}
		    }
		});
		
		
		addSequenceBtn = new Button(sequenceComposite,SWT.NONE);
		addSequenceBtn.setBounds(260, 30, 60, 60);
		addSequenceBtn.setImage(SWTResourceManager.getImage("img/add.png"));
		addSequenceBtn.setEnabled(false);
		addSequenceBtn.addMouseListener(new MouseAdapter(){
		    public void mouseDown(MouseEvent arg0){
		    	
		    	// The sequence is named from whatever the sequence name field holds at the time of
		    	// the click.
		    	sessionController.addNewSequence(sequenceNameText.getText());
		    

		    }
		});
						
		return composite;
	}
	
	/**
	 * Builds the Events panel: an event table and, below it, a precondition table, each 40 pixels
	 * narrower than the bar. With the bar 440 wide, both tables are 400 wide.
	 */
	private Composite createControlTabitem2(ExpandBar tabFolder) {
	     
		Composite composite = new Composite (tabFolder, SWT.NONE) {};
		int w1 = tabFolder.getSize().x-40;
		
		
		Label events = new Label(composite, SWT.NONE);
		events.setText("Events:");
		events.setBounds(10, 10, 100, z);
		
		
		eventTable = new Table (composite,style);
		eventTable.setBounds(10, 30, w1, 250);
		eventTable.setLinesVisible (true);
		eventTable.setHeaderVisible (true);
		
	
		TableColumn column = new TableColumn(eventTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(45);
		column = new TableColumn(eventTable, SWT.LEFT, 1);
		column.setText("Name");
		column.setWidth(55);
		column = new TableColumn(eventTable, SWT.LEFT, 2);
		column.setText("Tag");
		column.setWidth(55);
		column = new TableColumn(eventTable, SWT.LEFT, 3);
		column.setText("Xpath");
		column.setWidth(205);
		
				
		eventTable.addSelectionListener(new SelectionListener() {
			 public void widgetSelected (SelectionEvent e) {
				 // The precondition table is cleared before the controller is told the selected
				 // row index, so it holds only rows added for the newly chosen event.
				 preconditionTable.removeAll();
				 sessionController.selectEvent(eventTable.getSelectionIndex());
			 }
			 public void widgetDefaultSelected (SelectionEvent e) {}
		});
		
		
		
		Label precond = new Label(composite, SWT.NONE);
		precond.setText("Preconditions:");
		precond.setBounds(10, 285, 100, z);
		
		
		preconditionTable = new Table (composite,style);
		preconditionTable.setBounds(10, 305, w1, 190);
		preconditionTable.setLinesVisible (true);
		preconditionTable.setHeaderVisible (true);
		
		
		column = new TableColumn(preconditionTable, SWT.LEFT, 0);
		column.setText("Num");
		column.setWidth(45);
		column = new TableColumn(preconditionTable, SWT.LEFT, 1);
		column.setText("Tag");
		column.setWidth(55);
		column = new TableColumn(preconditionTable, SWT.LEFT, 2);
		column.setText("Type");
		column.setWidth(55);
		column = new TableColumn(preconditionTable, SWT.LEFT, 3);
		column.setText("Value");
		column.setWidth(105);
		column = new TableColumn(preconditionTable, SWT.LEFT, 4);
		column.setText("Xpath");
		column.setWidth(155);
		
		
				
		return composite;
	}
	
	public static String getAuthorName(){
		return authorText.getText();
		
	}
	
	/**
	 * Appends a row at the end of the event table; the array fills the Num, Name, Tag and Xpath
	 * columns in order.
	 */
	public static void addEventItem(Color color, String[] text){
		TableItem item = new TableItem (eventTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	
	
	/**
	 * Index must name an existing row, because SWT's getItem throws for an index outside 0 to
	 * itemCount-1.
	 */
	public static void UpdateEventItem(int Index, Color newColor, String[] newText){
		
		eventTable.getItem(Index).setBackground(newColor);
		eventTable.getItem(Index).setText(newText);
	}
	
	 
	/**
	 * Rows are only ever appended here; the table is emptied when an event is selected and when a
	 * session starts.
	 */
	public static void addPreconditionItem(Color color, String[] text){
		TableItem item = new TableItem (preconditionTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	

	/**
	 * The array fills the Num, Name and Events columns in order; the table is emptied only when a
	 * new session starts.
	 */
	public static void addSequenceItem(Color color, String[] text){
		TableItem item = new TableItem (sequenceTable, SWT.NONE);
		item.setBackground(color);
		item.setText(text);
	}
	
	/**
	 * Sets the event counter label in the sequence strip; the caller supplies the text, which
	 * starts as 0.
	 */
	public static void setnumEvents(String num){
		numEventsLbl.setText(num);
	}
	

	

}
