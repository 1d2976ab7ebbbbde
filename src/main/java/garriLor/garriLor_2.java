/*
 * Takes up to five positional command-line arguments into shared static settings, fills each one
 * that is missing with a fixed default, and then constructs Start.
 */
package garriLor;

public class garriLor_2 {

	/**
	 * Main APP, a simple swt Browser with user interaction trace capability
	 * 
	 */
	
	
	//Variabili globali
	public static String xulText = null;
	public static String urlText = null;
	public static String traceText = null;
	public static String dotText = null;
	public static String saveDir = null;
	
	public static void main(String[] args) {
		
		// The position of each argument decides which field it fills: index 3 sets saveDir and
		// index 4 sets dotText, and any arguments after the fifth are ignored.
		for(int i=0;i<args.length;i++)
		{
			switch(i)
			{
				case 0: xulText = args[i];
						break;
				case 1: urlText = args[i];
						break;
				case 2: traceText = args[i];
					    break;
			    case 3: saveDir = args[i];
					    break;
			    case 4: dotText = args[i];
					    break;
			}
		}
		
		if (xulText == null)
			xulText = "C:\\XULRunner";
		
		if (urlText == null)
			urlText = "http:\\\\localhost";
		
		if (traceText == null)
			traceText ="Trace";
		
		if(dotText == null)
			dotText = "C:\\Program Files\\Graphviz2.22\\bin";
		
		if(saveDir == null)
			saveDir = "C:\\";
				
		new Start();
		
	}

	
	
	
}
