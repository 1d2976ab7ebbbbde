/*
 * Builds the parameter window, prefilling its fields from garriLor_2 and letting the user browse
 * for directories, then runs the SWT event loop inside the constructor until the window closes.
 * Three toggle buttons each open another window once and keep it in a static field, and the static
 * text fields let other classes read the entered values. The event loop also drives
 * DriverController: whenever canClick is set, either by enableClick or by the timer thread that
 * StartEvents starts, the UI thread clears the flag and calls doNextEvent once. StartEvents and
 * StopEvents switch this timed stepping on and off, with DriverTimer as the gap in milliseconds.
 */
package garriLor;

import Driver.DriverController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Start {
	public static Shell shell;
	private final int x = 300, y = 200;
	public static Text xulText, traceText, authorText, saveDirectoryPathText, urlText;
	public static Display display;
	/*Referenze alle pagine*/
	public static gui newgui = null;
	public static recSessionGui newRecGui = null;
	public static TraceGui traceGui = null;

	/**
	 * Volatile because the timer thread writes these flags and the UI loop reads them; canClick
	 * asks for one doNextEvent call, and autoClick keeps the timer firing.
	 */
	private static volatile boolean canClick = false, autoClick = false;
	/**
	 * Gap in milliseconds between timed clicks, so 5000 gives one doNextEvent about every five
	 * seconds.
	 */
	private static int DriverTimer = 5000;
	/**
	 * Marks the current timer; an older thread that finds a different value here stops firing.
	 */
	private static volatile Thread timerThread;

	/**
	 * Does not return until the shell is disposed, because the event loop below runs inside it.
	 */
	public Start() {
		display = new Display();
		shell = new Shell(display, SWT.CLOSE);
		shell.setImage(SWTResourceManager.getImage("img/internet.png"));
		//Inizializzazione Finestra
		SWTResourceManager.registerResourceUser(shell);
		shell.setLocation(x, y);

		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setSize(460, 360);
		shell.open();
		shell.setText("Parameters");

		/* Composite con immagine di sfondo*/
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setBackgroundImage(SWTResourceManager.getImage("img/start_sx.png"));
		composite.setBounds(0, 0, 63, 335);

		Composite composite_1 = new Composite(shell, SWT.NONE);
		composite_1.setBounds(64, 0, 287, 335);

		//[xulrunner path]
		Label parameters = new Label(composite_1, SWT.NONE);
		parameters.setText("Base Parameters");
		parameters.setBounds(86, 5, 150, 16);
		parameters.setFont(SWTResourceManager.getFont("Century Gothic", 10, SWT.BOLD, false, false));

		Label xulLabel = new Label(composite_1, SWT.NONE);
		xulLabel.setText("XULRunner Path");
		xulLabel.setBounds(5, 30, 120, 15);
		xulLabel.setFont(SWTResourceManager.getFont("Century Gothic", 9, SWT.NORMAL, false, false));

		xulText = new Text(composite_1, SWT.BORDER);
		xulText.setBounds(5, 50, 230, 20);
		// Starts from the value held in garriLor_2, as the URL, session name and save path fields
		// do.
		xulText.setText(garriLor_2.xulText);

		//Bottone
		Button button = new Button(composite_1, SWT.PUSH);
		button.setBounds(240, 40, 40, 40);
		button.setImage(SWTResourceManager.getImage("img/browse.png"));
		//Azione
		button.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				DirectoryDialog dlg = new DirectoryDialog(shell);
				// Set the text
				dlg.setText("Find XULRunner Directory");
				// Set the message
				dlg.setMessage("Select XULRunner Directory");

				String dir = dlg.open();
				if (dir != null) {
					// Doubles every backslash, so a chosen C:\xul is shown as C:\\xul; both
					// arguments are regex patterns, which is why each side needs extra escaping.
					dir = dir.replaceAll ("\\\\", "\\\\\\\\");
					xulText.setText(dir);
				}
			}
		});

		//[default url]
		Label urlLabel = new Label(composite_1, SWT.NONE);
		urlLabel.setText("RIA URL");
		urlLabel.setBounds(5, 80, 120, 15);
		urlLabel.setFont(SWTResourceManager.getFont("Century Gothic", 9, SWT.NORMAL, false, false));

		urlText = new Text(composite_1, SWT.BORDER);
		urlText.setBounds(5, 100, 230, 20);
		urlText.setText(garriLor_2.urlText);
		
		//[Trace Session Name]
		Label sess = new Label(composite_1, SWT.NONE);
		sess.setText("Session Parameters");
		sess.setBounds(81, 150, 140, 20);
		sess.setFont(SWTResourceManager.getFont("Century Gothic", 10, SWT.BOLD, false, false));

		Label traceLabel = new Label(composite_1, SWT.NONE);
		traceLabel.setText("Session Name");
		traceLabel.setBounds(5, 170, 100, 15);
		traceLabel.setFont(SWTResourceManager.getFont("Century Gothic", 9, SWT.NORMAL, false, false));
		
		traceText = new Text(composite_1, SWT.BORDER);
		traceText.setBounds(5, 190, 115, 20);
		traceText.setText(garriLor_2.traceText);
		
		/*Autore*/
		Label author = new Label(composite_1, SWT.NONE);
		author.setText("Author");
		author.setBounds(5, 220, 100, 15);
		author.setFont(SWTResourceManager.getFont("Century Gothic", 9, SWT.NORMAL, false, false));
				
		authorText = new Text(composite_1, SWT.BORDER);
		authorText.setBounds(5, 240, 115, 20);
		authorText.setText("User");
		
		//[Directory Save Session]
		Label savePathLabel = new Label(composite_1, SWT.NONE);
		savePathLabel.setText("Save Path");
		savePathLabel.setBounds(5, 270, 100, 15);
		savePathLabel.setFont(SWTResourceManager.getFont("Century Gothic", 9, SWT.NORMAL, false, false));

		saveDirectoryPathText = new Text(composite_1, SWT.BORDER);
		saveDirectoryPathText.setBounds(5, 290, 230, 20);
		saveDirectoryPathText.setText(garriLor_2.saveDir);

		Button saveDirectoryButton  = new Button(composite_1, SWT.PUSH);
		saveDirectoryButton.setImage(SWTResourceManager.getImage("img/browse.png"));
		saveDirectoryButton.setBounds(240, 280, 40, 40);
		//Azione
		saveDirectoryButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				DirectoryDialog dlg = new DirectoryDialog(shell);
				// Set the text
				dlg.setText("Save To...");
				// Set the message
				dlg.setMessage("Select directory for save session data");
				String dir = dlg.open();
				if (dir != null) {
					// Same backslash doubling as for the XULRunner path.
					dir = dir.replaceAll ("\\\\", "\\\\\\\\");
					saveDirectoryPathText.setText(dir);
				}

			}
		});


		/*Area Comandi*/
		Composite commands = new Composite(shell, SWT.NONE);
		commands.setBackgroundImage(SWTResourceManager.getImage("img/start_dx.png"));
		commands.setBounds(350, 0, 109, 334);

		/*Trace Button*/
		Button startButton = new Button(commands, SWT.TOGGLE);
		startButton.setText("Explore");
		startButton.setBounds(10, 20, 85, 40);
		startButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// A window is created only while its field is null, so further clicks open no
				// second one while the field stays set; the two buttons below follow the same
				// rule.
				if(traceGui==null)
					traceGui = new TraceGui();
			}
		});

		/*Rec Session Button*/
		Button recButton = new Button(commands, SWT.TOGGLE);
		recButton.setText("REC Trace");
		recButton.setBounds(10, 80, 85, 40);
		recButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				if(newRecGui==null)
					newRecGui = new recSessionGui();
			}
		});
		
		/*Go! Button*/
		Button goButton = new Button(commands, SWT.TOGGLE);
		goButton.setText("Start Session");
		goButton.setBounds(10, 140, 85, 40);
		goButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				if(newgui==null)
					newgui = new gui();
			}	
		});		

		Button quitButton = new Button(commands, SWT.TOGGLE);
		quitButton.setText("Quit");
		quitButton.setBounds(10, 270, 85, 40);
		quitButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent arg0) {
				// Exits the whole JVM, which also ends the event loop and any timer thread.
				shell.dispose();
				System.exit(0);
			}	
		});	

		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is queued, and the loop then sleeps
			// until an event or a wake call arrives.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
			if (canClick) {
				// The flag is cleared before the call, so a click requested while doNextEvent runs
				// is kept for the next pass; the call itself runs on the UI thread.
				canClick = false;
				DriverController.doNextEvent();
			}
		}
		// Reached only after the shell has been disposed.
		display.dispose();
	}

/**
 * Acts as a toggle: a call while timed clicking is on turns it off, and any other call turns it
 * on.
 */
public static void StartEvents () {
    if (autoClick)
        autoClick = false;
    else {
        autoClick = true;
        // Requests the first event at once instead of waiting for the first delay.
        canClick = true;

        timerThread = new Thread("Timer-Thread")
        {
            public void run()
            {
                // Both checks are repeated after the sleep, so a timer that is stopped or replaced
                // while sleeping fires no more; for example, StopEvents followed by StartEvents
                // within 5000 ms makes the old thread exit, and only the new thread sets canClick.
                while (autoClick && timerThread == this)
                    try {
                        sleep (DriverTimer);
                        if (autoClick && timerThread == this) {
                            canClick = true;
                            // The loop may sleep with no other event to wake it.
                            display.wake();
                        }
                    }
                    catch (InterruptedException ex){}
                this.interrupt();
            }
        };

        timerThread.start();
    }
}

/**
 * Takes effect from the timer thread's next sleep; the value is in milliseconds.
 */
public static void setDriverTimer (int msec) {
	DriverTimer = msec;
}

public static int getDriverTimer () {
	return DriverTimer;
}

/**
 * Requests one doNextEvent call, made on the loop's next pass after it returns from dispatch or
 * sleep.
 */
public static void enableClick () {
	canClick = true;
}

/**
 * Only clears the flag; a running timer thread finishes its current sleep, then exits without
 * setting canClick.
 */
public static void StopEvents () {
	if (autoClick)
		autoClick = false;
}

}
