package EventMonitor;

import Driver.DriverController;

import EventMonitor.Model.ISemaphoreListener;
import EventMonitor.Model.IUserEventListener;
import EventMonitor.Model.Impl.UserEvent;

import DalbeFen.IjsFunctionCallListener;

import MozillaBrowser.ILocationChangeListener;

import NetMonitor.Model.INetworkCall;
import NetMonitor.Model.INetworkMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.mozilla.interfaces.jsdIStackFrame;
import org.mozilla.interfaces.nsIDOMEvent;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsISupports;

/**
 *
 * Semaphore holds information about the current state of the page and allows
 * other threads to get notified about them.
 */
public class Semaphore implements ILocationChangeListener,IUserEventListener,IjsFunctionCallListener,INetworkMonitor{

	/**
	 * busy is raised by location changes, user events, JS calls and network calls, and cleared as
	 * the page settles; nowIsGreen records what listeners were last told, so each RED or GREEN
	 * change is announced once.
	 */
	private boolean busy = false;
	private boolean nowIsGreen = true;
	private Timer timer;
	private List<INetworkCall>netCallList;
	/**
	 * Milliseconds a location change or user event may keep the semaphore from GREEN when the
	 * page is never quiet.
	 */
	private long timeout=5000;
	private Set listeners=new HashSet();
	private Thread timeoutThread = null;
	private nsIDOMEventListener DOMListener;
	private nsIDOMWindow window;

 	public Semaphore(nsIDOMWindow window){
		this.window = window;
		netCallList=new ArrayList();
		// Length 1000 with the default 100 ms tick fires once elapsed exceeds 1000, i.e. after about
		// 1100 ms without a reset. Made before the poller starts, so the notify methods find it.
		timer = new Timer(1000){
			public void timeout(){
				// Going GREEN ends the current wait: the pending timeout thread, tracked
				// calls and DOM listener are all dropped.
				if (timeoutThread != null)
					timeoutThread.interrupt();
				netCallList.clear();
				removeDOMListener();
				if (!(nowIsGreen))
					notifyGREEN();
				this.interrupt();
			}
		};
		// Poller: every 50 ms, while idle it keeps the timer running and while busy it rewinds the
		// timer, so GREEN needs a full quiet period.
		final Thread mThread=new Thread("Semaphore-Thread"){
			public void run(){
				while(true) {
					if (!busy) {
						// A Thread can be started only once, so isAlive keeps the same timer from
						// being started again.
						if(!timer.isAlive())
							timer.start();
					}else
						timer.reset();
					try{
						Thread.sleep(50);
					}catch (InterruptedException ex){}
				}
			}
		};
		mThread.start();
	}

	public void addListener(ISemaphoreListener listener){
		listeners.add(listener);
	}

	public void removeListener(ISemaphoreListener listener){
		listeners.remove(listener);
	}


	private void addDOMListener(){
		// A listener still added for an earlier event or location change is taken off first.
		removeDOMListener();
		DOMListener = new nsIDOMEventListener(){
			public nsISupports queryInterface(String iid) {
				if (iid.equals(nsIDOMEventListener.NS_IDOMEVENTLISTENER_IID))
					return this;
				return null;
			}
			// A DOM mutation counts as the page settling only while no network call is pending.
			public void handleEvent(nsIDOMEvent event) {
				synchronized(Semaphore.this) {
					if(netCallList.isEmpty())
						busy=false;
				}
			}
		};
		nsIDOMEventTarget target = (nsIDOMEventTarget)window.queryInterface(nsIDOMEventTarget.NS_IDOMEVENTTARGET_IID);
		target.addEventListener("DOMSubtreeModified", DOMListener, true);
	}

	private void removeDOMListener(){
		nsIDOMEventTarget target = (nsIDOMEventTarget)this.window.queryInterface(nsIDOMEventTarget.NS_IDOMEVENTTARGET_IID);
		// Failures on removal, such as no listener being attached, are ignored.
		try {
			target.removeEventListener("DOMSubtreeModified", DOMListener, true);
		} catch (Exception ex){
		}
	}

	public void notifyLocationChange() {
		// An interrupted timer counts again from zero, so this pushes the quiet period back.
		timer.interrupt();
			synchronized (this) {
				busy=true;
			}
			if (nowIsGreen)
				notifyRED();
			addDOMListener();


			// Fallback that ends the wait after timeout ms, GREEN as the timer gives it, unless the
			// timer going GREEN or a later fallback comes first: an earlier one is interrupted.
			if (timeoutThread != null)
				timeoutThread.interrupt();
			timeoutThread = new Thread(){
				public void run(){
					try {
						Thread.sleep(timeout);
						synchronized(Semaphore.this) {
							busy=false;
						}
						synchronized(timer) {
							if (timeoutThread == this)
								timer.timeout();
						}
					} catch (InterruptedException ex) {}
					this.interrupt();
				}
			};
			timeoutThread.start();//Timeout!

	}

	public void notifyEventStarted(UserEvent event) {
		// Same sequence as a location change: go RED, watch DOM changes, bound the wait with
		// timeout.
		notifyLocationChange();
	}

	public void notifyEventTerminated(UserEvent event){

		synchronized (this) {
			// While calls are in flight the page stays busy; notifyCallUpdated clears it when the
			// last one ends.
			if(netCallList.isEmpty()){
				busy=false;
			}
		}
	}

	public void notifyNewFunctionCall(jsdIStackFrame frame){
		timer.interrupt();
		synchronized (this) {
			busy=true;
			if (nowIsGreen)
				notifyRED();
		}
	}
	
	public void notifyReturnFromFunction(jsdIStackFrame frame,Vector executedLines,Vector errors){

	}

	public void notifyNoPendingFunctions(){

		synchronized (this) {
			if(netCallList.isEmpty()){
				busy=false;
			}
		}
	}

      /**
       * Each added call should later reach notifyCallUpdated, or the list stays non-empty until
       * the timer's timeout clears it.
       */
      public void notifyCallAdded(INetworkCall call) {
		timer.interrupt();
		if (nowIsGreen)
			notifyRED();
		synchronized (this) {
			busy=true;
			netCallList.add(call);
		}
      }

      public void notifyCallUpdated(INetworkCall call) {
		synchronized (this) {
			// Calls are matched by equals; an unknown call leaves the list unchanged.
			netCallList.remove(call);
			if (netCallList.isEmpty()){
				busy=false;
			}
		}
      }

      public void notifyNoPendingRequest() {}

	/**
	 * false means GREEN. Listeners hear it before the driver, when paced by the semaphore, moves
	 * to the next event.
	 */
	private void notifyGREEN() {
		nowIsGreen=true;
		Iterator iterator=listeners.iterator();
		while(iterator.hasNext())
			((ISemaphoreListener)iterator.next()).onStateChange(false);
		if(DriverController.isDriverBySemaphore())
			DriverController.nextEvent();
	}

	private void notifyRED() {
		nowIsGreen=false;
		Iterator iterator=listeners.iterator();
		while(iterator.hasNext())
			((ISemaphoreListener)iterator.next()).onStateChange(true);
    }


	/**
	 * An abstract subclass of Java Thread that uses a rate parameter
	 * to determine when to call the abstract timeout() method
	 */
	private abstract class Timer extends Thread {
		// Length of the timeout, in milliseconds
		private int length;

		// Counter that keeps track of how close we are to the timeout
		private int elapsed;

		// Milliseconds between ticks. Subclasses can modify this value
		protected int rate = 100;

		// The constructor just initializes fields
		public Timer(int length) {
		this.length = length;
		this.elapsed = 0;
		}

		// Call this method to reset the counter
		public synchronized void reset() {
		this.elapsed = 0;
		}

		// Here's the body of the timer thread.
		public void run() {
		// Loop forever, counting elapsed milliseconds; an interrupted sleep counts again from zero
			while(true){
				try { Thread.sleep(rate); } catch (InterruptedException ioe) { reset(); continue; }
				synchronized(this) {
					elapsed += rate; // Increment elapsed counter
					// Once per busy spell: while GREEN nothing is pending.
					if (elapsed > length && !nowIsGreen)
						timeout(); // and invoke timeout() if needed
				}
			}
		}

		// Subclasses override this to get notifications
		public abstract void timeout();
		

	}

}
