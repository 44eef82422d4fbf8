/*
 * Base MIDlet that creates the shared GameScreen controller and Painter, links them together, and
 * forwards the MIDlet lifecycle calls to the controller. Settings are saved as a single byte-array
 * record in the "prefs" record store. A fixed stack of integer ids, shared through static fields,
 * reports each change to the subclass through onStackDiscard and onStackChanged. It also offers a
 * time-seeded random helper.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class MidletBase extends MIDlet
{
	public static Painter display;
	public static GameScreen controller;
	private static Random random;
	private static int stack[] = new int[32], stackTop = 0;

	public MidletBase(){
		// The controller is created first because Painter takes it as an argument; the painter is
		// then set back on the controller.
		controller = new GameScreen(this);
		display = new Painter(controller);
		controller.painter = display;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}
	public final void startApp(){
		controller.resume();
	}
	public final void pauseApp(){
		controller.pause();
	}
	public final void destroyApp(boolean unconditional){
		controller.requestQuit();
	}
	public final void exit(){
		destroyApp(true);
		notifyDestroyed();
	}
	public final static void saveSettings(byte b[]){
		RecordStore file = null;
		try {
			// Record 1 is overwritten when the store already has records; otherwise the first
			// record is added.
			if((file = RecordStore.openRecordStore("prefs",true)).getNumRecords() > 0)
				file.setRecord(1,b,0,b.length);
			else
				file.addRecord(b,0,b.length);
			file.closeRecordStore();
		} catch(Exception e) {
			// Any failure is swallowed after trying to close the store, so the caller gets no
			// error.
			try { file.closeRecordStore(); } catch(Exception e2) {}
		};
	}
	public final static byte[] loadSettings(){
		RecordStore file = null;
		try {
			byte data[] = null;
			// An empty store yields null, as does any exception.
			if((file = RecordStore.openRecordStore("prefs",true)).getNumRecords() > 0)
				data = file.getRecord(1);
			file.closeRecordStore();
			return data;
		} catch(Exception e){
			try { file.closeRecordStore(); } catch(Exception e2) {}
		}
		return null;
	}
	
	// Abstract methods & controller actions.
	public abstract void onInit();
	public abstract void onPause();
	public abstract void onResume();
	public abstract boolean onKey(int key);
	public abstract void onTick(int elapsed);
	public abstract void onRender();
	public abstract void onLoaded(ResourceLoader loader, int groupIdx);
	// Controller stack change handlers:
	public abstract void onStackChanged(int stackId, int lastId);
	public abstract void onStackDiscard(int lastId);
	// Generic functions:
	// Returns the entry v levels below the top of the stack, or -1 if there is none.
	public final int peek(int v){
		if(v <= stackTop)
			return stack[stackTop - v];
		else
			return -1;
	}
	public final void setTop(int n){
		// The replaced id is passed to onStackDiscard, then to onStackChanged as lastId.
		int u = stack[stackTop];
		stack[stackTop] = n;
		onStackDiscard(u);
		onStackChanged(n, u);
	}
	public final void push(int n){
		int u = stack[stackTop];
		if(stackTop < stack.length - 1)
			stack[++stackTop] = n;
		onStackChanged(n, u);
	}
	public final void pop(){
		int u, t;
		// Index 0 is never popped, so the bottom id always stays.
		if(stackTop > 0){
			u = stack[stackTop--];
			t = stack[stackTop];
			onStackDiscard(u);
			onStackChanged(t, u);
		}
	}
	public final int nextRandom(int base){
		return Math.abs(random.nextInt())%base;
	}
}
