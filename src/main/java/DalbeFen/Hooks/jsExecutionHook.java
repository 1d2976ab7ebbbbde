/*
 * Records each executed script line, and the frame of a newly entered call, into the shared
 * execution context. onExecute is the only hook entry; the private helpers read property lists
 * through out-parameter arrays and print or format names, type labels and flag words, calling one
 * another but not reached from onExecute.
 */
package DalbeFen.Hooks;

import DalbeFen.jsExecutionContext;

import org.mozilla.interfaces.jsdIExecutionHook;
import org.mozilla.interfaces.jsdIObject;
import org.mozilla.interfaces.jsdIProperty;
import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.jsdIValue;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.xpcom.Mozilla;

public class jsExecutionHook implements jsdIExecutionHook
{
	/**
	 * Type codes compared with getJsType() results in printObjProperty and formatValue.
	 */
	private long TYPE_VOID = 7;
	private long TYPE_NULL = 4;    
	private long TYPE_BOOLEAN = 0;
	private long TYPE_INT = 2;   
	private long TYPE_DOUBLE = 1;
	private long TYPE_STRING = 6;
	private long TYPE_FUNCTION = 3;
	private long TYPE_OBJECT = 5;
	/**
	 * Bit masks tested against a property's getFlags() value; formatFlags checks each,
	 * getArgumentList only PROP_ARGUMENT.
	 */
	private long PROP_ENUMERATE = 1;
	private long PROP_READONLY = 2;
	private long PROP_PERMANENT = 4;
	private long PROP_ALIAS = 8;
	private long PROP_ARGUMENT = 16;
	private long PROP_VARIABLE = 32;
	private long PROP_EXCEPTION = 64;
	private long PROP_ERROR = 128;
	private long PROP_HINTED = 2048;  
	
	/**
	 * Select the array formatValue returns: FTYPE_SUMMARY gives type and value, FTYPE_ARRAY adds
	 * the class name.
	 */
	private long FTYPE_STD = 0;
	private long FTYPE_SUMMARY =1;
	private long FTYPE_ARRAY =2;
	
	private jsExecutionContext executionContext;
		
	public jsExecutionHook(jsExecutionContext executionContext){
		this.executionContext = executionContext;		
	}
	
	public long onExecute(jsdIStackFrame frame, long type, jsdIValue[] val) {
		
		// jsFunctionHook calls StartCalling on function entry; here the frame is added before its
		// line is recorded below, while isNewCall() holds.
		if (executionContext.isNewCall())
		{			
			executionContext.addNewCall(frame);
		}
		// The line mapped from the frame's program counter, less 2, is stored against the script;
		// a mapped line of 10 is stored as 8.
		executionContext.addExecutedLine(frame.getScript(), frame.getScript().pcToLine(frame.getPc(), 2) - 2);
		return RETURN_CONTINUE;
	}
	
	/**
	 * Builds a parenthesized, comma-separated list of property names, so properties a and b give
	 * (a,b); names HTMLInputElement and HTMLElement also print an id or the prototype's
	 * properties.
	 */
	private String getValProperty(jsdIValue obj) {
		StringBuffer args = new StringBuffer();
		jsdIProperty props[][] = new jsdIProperty[1][];
		long lenRef[]          = new long[1];

		// getProperties fills props[0] with the property array and lenRef[0] with its length; the
		// outer arrays act as out-parameters.
		obj.getProperties(props, lenRef);

		if (props == null)
		return null;

		args.append('(');
		for (int j = 0; j < lenRef[0]; j++) {
			// Before the first name the buffer holds only the opening parenthesis, so a comma goes
			// in from the second name on.
			if (args.length() > 1)
				args.append(',');
			args.append(props[0][j].getName().getStringValue());
			if (props[0][j].getName().getStringValue().equals("HTMLInputElement")){
				System.err.println(props[0][j].getValue().getObjectValue().getValue().getProperty("id").getValue().getStringValue());
			}
			if (props[0][j].getName().getStringValue().equals("HTMLElement")){				
				printObjProperty( props[0][j].getValue().getProperty("prototype").getValue().getObjectValue());
			}
		}
		
		args.append(')');
		return args.toString();
	}
	
	/**
	 * Prints the object's class name, then a typed line per property chosen by its getJsType()
	 * code, recursing into object values that have properties.
	 */
	private void printObjProperty (jsdIObject obj){
		int count = obj.getValue().getPropertyCount();
		
		if(count > 0) {
			jsdIProperty props[][] = new jsdIProperty[count][];
			long lenRef[]          = new long[count];
			obj.getValue().getProperties(props, lenRef);
			System.out.println("OBJECT: "+obj.getValue().getJsClassName());
			for (int i = 0; i< count; i++){
				if (props[0][i].getValue().getJsType()==TYPE_FUNCTION){
					System.out.println("Function name: "+props[0][i].getValue().getJsFunctionName());
					System.out.println("source: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_BOOLEAN){
					System.out.println("Boolean: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_DOUBLE){
					System.out.println("Double: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_INT){
					System.out.println("Int: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_NULL){
					System.out.println("Null: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_OBJECT){
					System.out.println("Object: "+props[0][i].getValue().getStringValue());
					if(props[0][i].getValue().getPropertyCount() > 0)
					{
						System.out.println("Properties: ");
						printObjProperty (props[0][i].getValue().getObjectValue());
					}
				}
				if (props[0][i].getValue().getJsType()==TYPE_STRING){
					System.out.println("String: "+props[0][i].getValue().getStringValue());
				}
				if (props[0][i].getValue().getJsType()==TYPE_VOID){
					System.out.println("Void: "+props[0][i].getValue().getStringValue());
				}
			}
		}
	}
	
	/**
	 * Lists names of properties on the frame's this object whose flags carry PROP_ARGUMENT; flags
	 * 17 are included, flags 32 are not.
	 */
	private String getArgumentList(jsdIStackFrame frame)
	{
		StringBuffer args = new StringBuffer();
		jsdIValue scope         = frame.getThisValue().getObjectValue().getValue();
		jsdIProperty props[][] = new jsdIProperty[1][];
		long lenRef[]          = new long[1];

		scope.getProperties(props, lenRef);

		if (props == null)
		return null;

		args.append('(');
		for (int j = 0; j < lenRef[0]; j++) {
			if ((props[0][j].getFlags() & PROP_ARGUMENT) > 0)
			{
				if (args.length() > 1)
					args.append(',');
				args.append(props[0][j].getName().getStringValue());
			}
		}
		args.append(')');
		return args.toString();
	}
	
	/**
	 * Prints the flag words of each property in the scope, one line each.
	 */
	private void displayProperties(jsdIValue scope)
	{
		jsdIProperty props[][] = new jsdIProperty[1][];
		long lenRef[]          = new long[1];

		scope.getProperties(props, lenRef);
		
		if (props == null)
			return;

		for (int j = 0; j < lenRef[0]; j++) {
			formatProperty(props[0][j], FTYPE_STD);
		}
		
	}
	
	
	/**
	 * Prints the property's flag words; its value goes through formatValue only for FTYPE_ARRAY.
	 */
	private void formatProperty(jsdIProperty property, long formatType)
	{
		System.out.println(formatFlags(property.getFlags()));
		if (formatType == FTYPE_ARRAY) formatValue(property.getValue(), FTYPE_ARRAY);
	}
	
	/**
	 * Maps the value's type code to a label and a value, then returns two or three strings by
	 * formatType; an object of class Window in FTYPE_ARRAY gets label Window.
	 */
	private String[] formatValue(jsdIValue value, long formatType)
	{
		Object val = null;
		String tipo;
		long type = value.getJsType();
		
		if (type == TYPE_BOOLEAN){
			tipo = "Boolean";
			val = value.getBooleanValue(); 
		}
		else if (type == TYPE_DOUBLE){
			tipo = "Double";
			val = value.getDoubleValue(); 
		}
		else if (type == TYPE_INT){
			tipo = "Int";
			val = value.getIntValue(); 
		}
		else if (type == TYPE_FUNCTION){
			tipo = "Function";
			val = value.getJsFunctionName(); 
		}
		else if (type == TYPE_NULL){
			tipo = "Null";
			val = null; 
		}
		else if (type == TYPE_OBJECT){
			// FTYPE_STD labels objects plainly; other formats use the class name, reporting
			// XPCWrappedNative_NoHelper as XPCClassObject, or a count such as {3} without a class
			// name.
			if (formatType == FTYPE_STD)
			{
				tipo = "Object";
			}
			else{
				if (value.getJsClassName() != null)
				{
					if (value.getJsClassName().equals("XPCWrappedNative_NoHelper"))
					{
						tipo = "XPCClassObject";
					}
					else
					{
						tipo = value.getJsClassName();						
					}	
				}
				else
				{
					tipo = "Object";
					val = "{"+String.valueOf(value.getPropertyCount())+"}";
				}
			}						
		}
		else if (type == TYPE_STRING){
			tipo = "String";
			val = value.getStringValue(); 
		}
		else if (type == TYPE_VOID){
			tipo = "Void";
		}
		else{
			tipo = "Unknown";
		}
		
		if (formatType == FTYPE_SUMMARY)
		{	
			return (new String[]{tipo,val.toString()});
		}
		
		String className = null;
		
		if (value.getJsClassName() != null)
		{
			if (value.getJsClassName().equals("XPCWrappedNative_NoHelper"))
			{
				className = "XPCClassObject";
			}
			else
			{
				className = value.getJsClassName();						
			}
		}
		
		if (formatType == FTYPE_ARRAY)
		{
			return (new String[]{tipo,className,val.toString()});
		}
		
		if (value.getJsClassName() != null)
		{
			
		}
		return (new String[]{tipo,val.toString()});
		
	}
	
	/**
	 * Concatenates a word per set bit with no separator, so flags 3 yields EnumerateReadonly;
	 * Error is tested before Exception.
	 */
	private String formatFlags(long flags)
	{
		String s = "";
		if ((flags & PROP_ENUMERATE) != 0) s += ("Enumerate");
		if ((flags & PROP_READONLY) != 0) s += ("Readonly");
		if ((flags & PROP_PERMANENT) != 0) s += ("Permanent");
		if ((flags & PROP_ALIAS) != 0) s += ("Alias");
		if ((flags & PROP_ARGUMENT) != 0) s += ("Argument");
		if ((flags & PROP_VARIABLE) != 0) s += ("Variable");
		if ((flags & PROP_ERROR) != 0) s += ("Error");
		if ((flags & PROP_EXCEPTION) != 0) s += ("Exception");
		if ((flags & PROP_HINTED) != 0) s += ("Hinted");
		return s;
	}

	public nsISupports queryInterface(String uuid)
	{
		return Mozilla.queryInterface(this, uuid);
	}
}
