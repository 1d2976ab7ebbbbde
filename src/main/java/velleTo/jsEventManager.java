/*
 * Builds an event-flow graph from a stream of event sequences and writes it out. addjsEvent merges
 * each new sequence into an existing node that equals it, or adds a new node, and records the node
 * reached just before as its parent; lastEvent carries that link between calls. reportEFG writes
 * the edges as a Graphviz DOT file and runs dot to render a JPEG, and reportEFGNodes lists each
 * node with the events merged into it.
 */
package velleTo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class jsEventManager {
    private String nomefile="EventFlowGraph";
    private List<jsEvent> jsEvents;
    /**
     * Node reached by the latest addjsEvent call; null until the first call, which is how the
     * first node gets a null parent.
     */
    private jsEvent lastEvent;
    private int numState;


    public jsEventManager(){
        lastEvent=null;
        jsEvents=new ArrayList<jsEvent>();
        numState=0;
    }
    public String getNomefile(){
        return this.nomefile;
    }
    public void addjsEvent(velleTo_2 sequence){
           jsEvent newEvent= new jsEvent(sequence,lastEvent);
           boolean found=false;
           // Linear search in insertion order, so the first equal node wins. Example: sequences A,
           // B, then one equal to A give nodes A and B; A's parents become null and B, B's parent
           // is A, and lastEvent ends on A.
           Iterator it=jsEvents.iterator();
           while(it.hasNext() && !found){
               jsEvent event=(jsEvent)it.next();
               if(event.equals(newEvent)){
                   newEvent.setName(sequence.getName());
                   event.addEqualEvent(newEvent);
                   event.addParent(lastEvent);
                   lastEvent=event;
                   found=true;
               }
           }
           if(!found){
               // Counts distinct nodes only; merged sequences leave it unchanged.
               numState++;
               newEvent.setName(sequence.getName());
               jsEvents.add(newEvent);
               lastEvent=newEvent;
           }
    }
    public void reportEFG(String dir){
        try {
           FileOutputStream file;
           PrintStream Output;
           // dir is joined to the file name with no separator, so it must end with one.
           file=new FileOutputStream(dir + nomefile+".dot");
           Output=new PrintStream(file);
           Output.println("digraph State_diagram_sessione {");
           Output.println("rankdir=UD;");
           Output.println("node [shape = circle];");
           String outString="";
           for(jsEvent event:jsEvents){
               for(jsEvent parent:event.getParents()){
                    if(parent!=null){
                        String out="\"" + parent.getName() + "\"" + "->" + "\"" + event.getName()+"\"" + "[label=\"" + "" + "\"];";
                        // Already written edges are skipped by a text search, since a node can
                        // list the same parent several times.
                        if(!outString.contains(out)){
                            outString+=out + "\n";
                        }
                    }else{
                        String out="\"APP_LOAD\"->\"" + event.getName() + "\"" + "[label=\"" + "" + "\"];";
                        if(!outString.contains(out)){
                            outString+=out + "\n";
                        }
                    }
               }
           }
           Output.println(outString);
           Output.println("}");
           Output.close();
           file.close();
        } catch (IOException e) {
           System.err.println ("Warning -- FileSystem Error Creating DOT File Stopped " + e+ " \n");
           // A failure writing the DOT file ends the whole program.
           System.exit(1);
        }
        Runtime load = Runtime.getRuntime();
        // Blocks until dot finishes; the executable is looked up under garriLor_2.dotText with a
        // backslash separator, and a failure here only prints a message.
        try {
            (load.exec(garriLor.garriLor_2.dotText + "\\dot.exe -Tjpg " + dir + nomefile + ".dot -o " + dir + nomefile + ".jpg -Kdot")).waitFor();
         } catch (Exception e) {
            //error in creating image from the .dot file
            System.err.println("Error creating image from dot file");
         }
    }

    public void reportEFGNodes(String dir){
        try {
           FileOutputStream file;
           PrintStream Output;
           file=new FileOutputStream(dir + nomefile+".txt");
           Output=new PrintStream(file);
           Output.println("EVENT CLASSIFICATION:");
           // Each node's own name comes first, followed by the names of the events merged into it.
           for(jsEvent event:jsEvents){
               Output.println();
               Output.println("- EVENTS CLUSTERED AS " + event.getName() + " :");
               Output.println(event.getName());
               for(jsEvent equalEvent:event.getEqualEvents()){
                   Output.println(equalEvent.getName());
               }
           }
           Output.close();
           file.close();
        } catch (IOException e) {
           System.err.println ("Warning -- FileSystem Error Creating Classification File Stopped " + e+ " \n");
           System.exit(1);
        }
        
    }
    public List<jsEvent> getJsEvents() {
        return jsEvents;
    }

}
