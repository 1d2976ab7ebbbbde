/*
 * One node of an event-flow graph, identified by its velleTo_2 sequence alone: equals ignores
 * name, parents and equal events. parents lists each node seen right before this one, a null entry
 * marking the first event; equalEvents holds later events merged into this node.
 */
package velleTo;

import java.util.ArrayList;
import java.util.List;

public class jsEvent {
   private String name;
   private velleTo_2 sequence;
   private List<jsEvent> parents;
   private List<jsEvent> equalEvents;
   public jsEvent(velleTo_2 sequence, jsEvent parent){
       this.sequence=sequence;
       parents=new ArrayList<jsEvent>();
       // The parent may be null and is stored anyway; reportEFG draws such an entry as an edge
       // from APP_LOAD.
       parents.add(parent);
       equalEvents=new ArrayList<jsEvent>();
   }
   public void addParent(jsEvent event){
       parents.add(event);
   }
   public void addEqualEvent(jsEvent event){
        equalEvents.add(event);
   }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<jsEvent> getParents() {
        return parents;
    }
    public void setParent(List<jsEvent> parents) {
        this.parents = parents;
    }
    public velleTo_2 getSequence() {
        return sequence;
    }
    public List<jsEvent> getEqualEvents(){
        return equalEvents;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final jsEvent other = (jsEvent) obj;
        if (this.sequence != other.sequence && (this.sequence == null || !this.sequence.equals(other.sequence))) {
            return false;
        }
       
        return true;
    }

}
