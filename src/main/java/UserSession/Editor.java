/*
 * A desktop editor for saved user sessions, built with SWT. Three stacked tables show sessions,
 * the events of the selected session, and preconditions. Each session is loaded from a ".dat" file
 * by Java deserialization and saved back the same way. Row selection drives what the lower tables
 * show, and each table's item data holds the model object its row shows. Clicking any cell past
 * the first column opens an in-place Text editor whose committed value is written to the cell and
 * to that object through the matching change method. All widgets and the current session live in
 * static fields shared by the event listeners.
 */
package UserSession;

import garriLor.SWTResourceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class Editor {
	/**
	 * The one style shared by all three tables: single selection, whole-row highlight, a border
	 * and both scrollbars.
	 */
	private static int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
            | SWT.FULL_SELECTION;
	static private Shell shell;
	static private Table sessionTable;
	static private Table sessionEventTable;
	static private Table preconditionTable;
	/**
	 * Stays null until a row in the session table is selected; the save and "+" buttons do nothing
	 * while it is null.
	 */
	static private UserSession_2 selectedSession = null;
	
	/**
	 * Builds the window, then runs the SWT event loop until the shell is closed, and finally
	 * releases the display.
	 */
	public static void main(String args[]) {
        
		Display display = new Display();
		shell = new Shell(display);

		// Widgets must exist before pack, which sizes the shell from its children's bounds.
		createTables();

        shell.pack();
        shell.open();
        while (!shell.isDisposed()) {
            // readAndDispatch returns false when no event is pending, so the thread sleeps instead
            // of spinning.
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }
	
	
	/**
	 * Builds every widget and listener in the shell with absolute bounds, top to bottom: the
	 * session table with Load and Save buttons beside it, the event table with its "+" button, and
	 * the precondition table.
	 */
	private static void createTables(){
		
		sessionTable = new Table(shell, style);
		sessionTable.setLinesVisible(true);
		
        sessionTable.setBounds(0,0,310,100);
        // create columns for the table
        TableColumn column = new TableColumn(sessionTable, SWT.LEFT, 0);
        column.setText("Name");
        column.setWidth(150);
        column = new TableColumn(sessionTable, SWT.LEFT, 1);
        column.setText("Author");
        column.setWidth(100);
        column = new TableColumn(sessionTable, SWT.LEFT, 2);
        column.setText("Events");
        column.setWidth(50);
        
        sessionTable.setHeaderVisible(true);
		// One TableEditor per table positions each new Text over the clicked cell; grabHorizontal
		// stretches it to the full cell width.
		final TableEditor sessionEditor = new TableEditor(sessionTable);
        sessionEditor.horizontalAlignment = SWT.LEFT;
        sessionEditor.grabHorizontal = true; 
        
        // Item data was set to the session by insertSessionInTable, so selecting a row makes that
        // session current and refills both lower tables.
        sessionTable.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem item = (TableItem) e.item;
	            selectSession((UserSession_2) item.getData());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			
			}
        	
        });
        
        // edit the clicked cell in place (the first column is not editable)
        Listener listener = new Listener() {
            // Finds the clicked cell by walking rows from the first visible one and testing each
            // cell's bounds against the click point.
            public void handleEvent(Event event) {
                Rectangle clientArea = sessionTable.getClientArea();
                Point pt = new Point(event.x, event.y);
                int index = sessionTable.getTopIndex();
                while (index < sessionTable.getItemCount()) {
                    // Set when any cell of this row overlaps the client area; a row with none is
                    // below the viewport, so the scan stops there.
                    boolean visible = false;
                    final TableItem item = sessionTable.getItem(index);
                    for (int i = 0; i < sessionTable.getColumnCount(); i++) {
                        Rectangle rect = item.getBounds(i);
                        if (rect.contains(pt)) {
                            final int column = i;
                            if(column < 1)
                            	return;
                            // A new Text is made for every click and disposed when editing ends,
                            // so no editor control is kept between edits.
                            final Text text = new Text(sessionTable, SWT.NONE);
                            Listener textListener = new Listener() {
                                public void handleEvent(final Event e) {
                                    switch (e.type) {
                                    // Losing focus commits the typed value to the cell and to the
                                    // session, then removes the Text.
                                    case SWT.FocusOut:
                                        item.setText(column, text.getText());
                                        Editor.changeSessionData((UserSession_2)item.getData(),column, text.getText());
                                        text.dispose();
                                        break;
                                    case SWT.Traverse:
                                        switch (e.detail) {
                                        // Return commits and then falls through into the Escape
                                        // case, so both end by disposing the Text; Escape alone
                                        // throws the edit away. Setting doit to false stops the
                                        // key from also moving focus.
                                        case SWT.TRAVERSE_RETURN:
                                            item.setText(column, text.getText());
                                            Editor.changeSessionData((UserSession_2)item.getData(),column, text.getText());
                                        case SWT.TRAVERSE_ESCAPE:
                                            text.dispose();
                                            e.doit = false;
                                        }
                                        break;
                                    }
                                }
                            };
                            text.addListener(SWT.FocusOut, textListener);
                            text.addListener(SWT.Traverse, textListener);
                            // The Text is placed over the cell first, then filled with the cell's
                            // current value and fully selected, so typing replaces it.
                            sessionEditor.setEditor(text, item, i);
                            text.setText(item.getText(i));
                            text.selectAll();
                            text.setFocus();
                            // Only one editor is opened per click: the first cell containing the
                            // point wins.
                            return;
                        }
                        if (!visible && rect.intersects(clientArea)) {
                            visible = true;
                        }
                    }
                    if (!visible)
                        return;
                    index++;
                }
            }
        };
        // Hooked on MouseDown, not selection, so clicking a cell in the row that is already
        // selected still opens an editor.
        sessionTable.addListener(SWT.MouseDown,listener);
        
        Button loadSession = new Button(shell, SWT.NONE);
        loadSession.setText("Load Session");
        loadSession.setImage(SWTResourceManager.getImage("img/open.png"));
        loadSession.setBounds(350,30,120,40);
        loadSession.setEnabled(true);
        loadSession.addMouseListener(new MouseAdapter() {
        	  public void mouseDown(MouseEvent mouseEvent) {
        		  FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        		  dialog.setText("Open Session...");
        		  dialog.setFilterExtensions(new String[] {"*.dat"});
  				  // dialog.open returns null on cancel; openSession also returns null on a read
  				  // failure, which insertSessionInTable ignores. A loaded session is only listed,
  				  // not selected.
  				  String file = dialog.open();
  				  if (file != null)
  					insertSessionInTable(openSession(file));
        	  }
        	});
        
        Button saveSession = new Button(shell, SWT.NONE);
        saveSession.setText("Save Session");
        saveSession.setImage(SWTResourceManager.getImage("img/open.png"));
        saveSession.setBounds(500,30,120,40);
        saveSession.setEnabled(true);
        saveSession.addMouseListener(new MouseAdapter() {
      	  public void mouseDown(MouseEvent mouseEvent) {
      		  // Saving writes the last selected session, so nothing happens until one is chosen.
      		  if (selectedSession == null)
      			  return;
      		  FileDialog dialog = new FileDialog(shell, SWT.SAVE);
      		  dialog.setText("Save Session...");
      		  dialog.setFilterExtensions(new String[] {"*.dat"});
		  String file = dialog.open();
		  if (file != null)
			  saveSession(file);
      	  }
      	});
        
        // The event table's column indices match both the positions in insertEventInTable's line
        // array and the cases in changeEventData.
        sessionEventTable = new Table(shell, style);
        
        sessionEventTable.setBounds(0,105,900,300);
        
        sessionEventTable.setLinesVisible(true);
        sessionEventTable.setHeaderVisible(true);
        
        column = new TableColumn(sessionEventTable, SWT.LEFT, 0);
        column.setText("Num");
        column.setWidth(50);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 1);
        column.setText("Name");
        column.setWidth(100);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 2);
        column.setText("Tag");
        column.setWidth(100);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 3);
        column.setText("Type");
        column.setWidth(100);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 4);
        column.setText("Xpath");
        column.setWidth(300);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 5);
        column.setText("Action");
        column.setWidth(100);
        column = new TableColumn(sessionEventTable, SWT.LEFT, 6);
        column.setText("Text");
        column.setWidth(100);
        
        // Selecting an event narrows the precondition table to that event's own preconditions.
        sessionEventTable.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem item = (TableItem) e.item;
	            selectEvent((UIEvent)item.getData());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
        	
        });
        
        final TableEditor eventEditor = new TableEditor(sessionEventTable);
        eventEditor.horizontalAlignment = SWT.LEFT;
        eventEditor.grabHorizontal = true; 
        
        // edit the clicked cell in place (the first column is not editable)
        listener = new Listener() {
            public void handleEvent(Event event) {
                Rectangle clientArea = sessionEventTable.getClientArea();
                Point pt = new Point(event.x, event.y);
                int index = sessionEventTable.getTopIndex();
                while (index < sessionEventTable.getItemCount()) {
                    boolean visible = false;
                    final TableItem item = sessionEventTable.getItem(index);
                    for (int i = 0; i < sessionEventTable.getColumnCount(); i++) {
                        Rectangle rect = item.getBounds(i);
                        if (rect.contains(pt)) {
                            final int column = i;
                            if(column < 1)
                            	return;
                            final Text text = new Text(sessionEventTable, SWT.NONE);
                            Listener textListener = new Listener() {
                                public void handleEvent(final Event e) {
                                    switch (e.type) {
                                    case SWT.FocusOut:
                                        item.setText(column, text.getText());
                                        // The cell's column index picks the event field; see
                                        // changeEventData for the mapping.
                                        Editor.changeEventData((UIEvent)item.getData(),column, text.getText());
                                        text.dispose();
                                        break;
                                    case SWT.Traverse:
                                        switch (e.detail) {
                                        // Same fall-through as above: Return commits, then
                                        // disposes like Escape.
                                        case SWT.TRAVERSE_RETURN:
                                            item.setText(column, text.getText());
                                            Editor.changeEventData((UIEvent)item.getData(),column, text.getText());
                                        case SWT.TRAVERSE_ESCAPE:
                                            text.dispose();
                                            e.doit = false;
                                        }
                                        break;
                                    }
                                }
                            };
                            text.addListener(SWT.FocusOut, textListener);
                            text.addListener(SWT.Traverse, textListener);
                            eventEditor.setEditor(text, item, i);
                            text.setText(item.getText(i));
                            text.selectAll();
                            text.setFocus();
                            return;
                        }
                        if (!visible && rect.intersects(clientArea)) {
                            visible = true;
                        }
                    }
                    if (!visible)
                        return;
                    index++;
                }
            }
        };
        sessionEventTable.addListener(SWT.MouseDown,listener);
        
        Button addEvent = new Button(shell, SWT.NONE);
        addEvent.setText("+");
        addEvent.setBounds(850,50,40,40);
        addEvent.setEnabled(true);
        addEvent.addMouseListener(new MouseAdapter() {
      	  public void mouseDown(MouseEvent mouseEvent) {
      		if(selectedSession!= null){
      			// "+" adds an event whose six fields are empty strings, then reruns selectSession
      			// so both lower tables are rebuilt with the new event included.
      			UIEvent evt = new UIEvent("","","","","","");
      			selectedSession.addEvent(evt);
      			selectSession(selectedSession);
      		}
      	  }
      	});
        
        // The precondition table has no selection listener; its column order matches
        // insertPreconditionInTable and changePreconditionData.
        preconditionTable = new Table(shell, style);
        
        preconditionTable.setBounds(0,410,800,250);
        
        preconditionTable.setLinesVisible(true);
        preconditionTable.setHeaderVisible(true);
        
        column = new TableColumn(preconditionTable, SWT.LEFT, 0);
        column.setText("Num");
        column.setWidth(50);
        column = new TableColumn(preconditionTable, SWT.LEFT, 1);
        column.setText("Tag");
        column.setWidth(100);
        column = new TableColumn(preconditionTable, SWT.LEFT, 2);
        column.setText("Type");
        column.setWidth(100);
        column = new TableColumn(preconditionTable, SWT.LEFT, 3);
        column.setText("Value");
        column.setWidth(200);
        column = new TableColumn(preconditionTable, SWT.LEFT, 4);
        column.setText("Xpath");
        column.setWidth(300);
        
        final TableEditor preconEditor = new TableEditor(preconditionTable);
        preconEditor.horizontalAlignment = SWT.LEFT;
        preconEditor.grabHorizontal = true; 
        
        // edit the clicked cell in place (the first column is not editable)
        listener = new Listener() {
            public void handleEvent(Event event) {
                Rectangle clientArea = preconditionTable.getClientArea();
                Point pt = new Point(event.x, event.y);
                int index = preconditionTable.getTopIndex();
                while (index < preconditionTable.getItemCount()) {
                    boolean visible = false;
                    final TableItem item = preconditionTable.getItem(index);
                    for (int i = 0; i < preconditionTable.getColumnCount(); i++) {
                        Rectangle rect = item.getBounds(i);
                        if (rect.contains(pt)) {
                            final int column = i;
                            if(column < 1)
                            	return;
                            final Text text = new Text(preconditionTable, SWT.NONE);
                            Listener textListener = new Listener() {
                                public void handleEvent(final Event e) {
                                    switch (e.type) {
                                    case SWT.FocusOut:
                                        item.setText(column, text.getText());
                                        Editor.changePreconditionData((UIPrecondition)item.getData(),column, text.getText());
                                        text.dispose();
                                        break;
                                    case SWT.Traverse:
                                        switch (e.detail) {
                                        case SWT.TRAVERSE_RETURN:
                                            item.setText(column, text.getText());
                                            Editor.changePreconditionData((UIPrecondition)item.getData(),column, text.getText());
                                        case SWT.TRAVERSE_ESCAPE:
                                            text.dispose();
                                            e.doit = false;
                                        }
                                        break;
                                    }
                                }
                            };
                            text.addListener(SWT.FocusOut, textListener);
                            text.addListener(SWT.Traverse, textListener);
                            preconEditor.setEditor(text, item, i);
                            text.setText(item.getText(i));
                            text.selectAll();
                            text.setFocus();
                            return;
                        }
                        if (!visible && rect.intersects(clientArea)) {
                            visible = true;
                        }
                    }
                    if (!visible)
                        return;
                    index++;
                }
            }
        };
        preconditionTable.addListener(SWT.MouseDown,listener);
		
	}
	
	/**
	 * Reads one serialized session from the file; an I/O or unknown-class error is printed and
	 * null is returned instead.
	 */
	private static UserSession_2 openSession(String filename) {
		try (FileInputStream inFile = new FileInputStream(filename);
				ObjectInputStream objIn = new ObjectInputStream(inFile)) {
			return (UserSession_2) objIn.readObject();
		} catch (IOException ex) {
			System.err.println(ex);

		} catch (ClassNotFoundException ex) {
			System.err.println(ex);
		}
		return null;
	}	
	
	/**
	 * Serializes selectedSession to the file, overwriting it; any exception is only printed to
	 * stderr.
	 */
	private static void saveSession(String file){
		try (FileOutputStream outFile = new FileOutputStream(file);
				ObjectOutputStream objOut = new ObjectOutputStream(outFile)) {
			objOut.writeObject(selectedSession);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
	
	/**
	 * A null session adds no row. The third column shows the session's total event count, and the
	 * item data keeps the session so listeners can get it back.
	 */
	private static void insertSessionInTable(UserSession_2 session){
		if (session != null){
			String[] line = new String[3];
			line[0] = session.getName();
			line[1] = session.getAuthor();
			line[2] = String.valueOf(session.getAllEventsList().size());
			TableItem item = new TableItem(sessionTable, SWT.NONE);
			item.setData(session);
			item.setText(line);
		}		
	}
	
	/**
	 * num is only the 1-based number shown in the Num column; it is not stored on the event.
	 */
	private static void insertEventInTable(int num, UIEvent event){
		String[] line = new String[7];
		line[0] = String.valueOf(num);
		line[1] = event.getName();
		line[2] = event.getTag();
		line[3] = event.getType();
		line[4] = event.getXpath();
		line[5] = event.getAction();
		line[6] = event.getText();
		TableItem item = new TableItem(sessionEventTable, SWT.NONE);
		item.setData(event);
		item.setText(line);
	}
	
	/**
	 * As with events, num is display-only and the precondition object is kept as item data.
	 */
	private static void insertPreconditionInTable(int num, UIPrecondition precondition){
		String[] line = new String[5];
		line[0] = String.valueOf(num);
		line[1] = precondition.getTag();
		line[2] = precondition.getType();
		line[3] = precondition.getValue();
		line[4] = precondition.getXpath();
		TableItem item = new TableItem(preconditionTable, SWT.NONE);
		item.setData(precondition);
		item.setText(line);
	}
	
	/**
	 * Makes the session current and rebuilds both lower tables. Events are numbered from 1, and
	 * the precondition table gets the preconditions of every event, with numbering restarting at 1
	 * for each event. For example, event A with two preconditions and event B with one give event
	 * rows 1, 2 and precondition rows 1, 2, 1.
	 */
	private static void selectSession(UserSession_2 session){
		selectedSession = session;
		sessionEventTable.removeAll();
		preconditionTable.removeAll();
		int num = 0;
		for(UIEvent event : session.getAllEventsList() ){
			num++;
			insertEventInTable(num, event);
			int numPrecondition = 0;
			for(UIPrecondition precondition : event.getPreconditions()){
				numPrecondition++;
				insertPreconditionInTable(numPrecondition, precondition);
			}
		}
	}
	
	/**
	 * Replaces the precondition table's rows with those of the one event, numbered from 1.
	 */
	private static void selectEvent(UIEvent event){
		preconditionTable.removeAll();
		int num = 0;
		for(UIPrecondition precondition : event.getPreconditions()){
			num++;
			insertPreconditionInTable(num, precondition);
		}
	}
	
	/**
	 * Column 0 sets the name and column 1 the author; any other column, such as the Events count,
	 * changes only the cell text.
	 */
	private static void changeSessionData(UserSession_2 session, int column, String text){
		switch(column){
		case 0: 
			session.setName(text);
			break;
		case 1: 
			session.setAuthor(text);
			break;
		}
	}
	
	/**
	 * Cases 1 to 6 follow the event table's columns; column 0 (Num) and any other index leave the
	 * event unchanged.
	 */
	private static void changeEventData(UIEvent event, int column, String text){
		switch(column){
		case 1: 
			event.setName(text);
			break;
		case 2: 
			event.setTag(text);
			break;
		case 3: 
			event.setType(text);
			break;
		case 4: 
			event.setXpath(text);
			break;
		case 5: 
			event.setAction(text);
			break;
		case 6: 
			event.setText(text);
			break;
		}
	}
	
	/**
	 * Cases 1 to 4 follow the precondition table's columns; any other index leaves the
	 * precondition unchanged.
	 */
	private static void changePreconditionData(UIPrecondition precondition, int column, String text){
		switch(column){
		case 1: 
			precondition.setTag(text);
			break;
		case 2: 
			precondition.setType(text);
			break;
		case 3: 
			precondition.setValue(text);
			break;
		case 4: 
			precondition.setXpath(text);
			break;
		}
	}
	
}
