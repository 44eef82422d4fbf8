import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/*
  Timer callback for GameClient. The kind field selects the work done on
  each run; the remaining fields carry that work item's arguments.
*/
public final class ScheduledTask extends TimerTask {
	private final GameClient owner;
	public int kind;
    public String account;
    public String credential;
    public long sessionId;
    public String endpoint;
    private Hashtable payload;
    private static Timer nextTimer;

    public ScheduledTask(GameClient owner, int kind, String account, String credential, Object unused, long session,
        String host, Hashtable payload) {
    	this.owner = owner;
    	this.account = null;
        this.credential = null;
        this.kind = kind;
        this.account = account;
        this.credential = credential;
        this.sessionId = session;
        this.endpoint = host;
        this.payload = payload;
    }

public final void run() {
    // Task 1: log in and hand the result, or the error, to the owner.
    if( kind == 1 ) {
    	try {
    		String token = owner.loginToken(credential, account);
    		owner.onLoggedIn( token );
    	}
    	catch(Throwable t) {
    		owner.onError( t );
    	}
        return;
    }
    // Task 2: close the session and clear the owner's current task.
    if( kind == 2 ) {
    	try {
            owner.closeSession(sessionId);
            owner.transport().sendClose(sessionId, 0);
    	} catch (Exception e){
    	} finally {
            // The task is cleared in finally so it happens even when closing fails.
            synchronized( owner.lock() ){
            	owner.setTask( null);
            }
    	}
        return;
    }
    // Task 3: pass the payload to the record store.
    if( kind == 3) {
    	try {
        owner.recordStore().markDirty(payload);
		} catch (Exception e) {
			//do not quit
		}
    	return;
    }
    // Task 4: read one inbound message, dispatch it (the owner's timer repeats it every 300 ms).
    if( kind == 4) {
		try {
			if( owner.isConnected() && owner.getMessage() != null ) {
        		Hashtable replymsg = GameClient.parse( owner.getMessage() );
        		String msgid = (String)replymsg.get("msgid");
        		String cmd = (String)replymsg.get("cmd");
        		if( replymsg.get("msg") !=null) {
        			// An "ignore" reply is still stored as lastMessage and may trigger a refresh,
        			// but it is never dispatched.
        			if( ((String)replymsg.get("msg") ).equals("ignore") ){
                		owner.lastMessage = replymsg;
                		if( owner.shouldRefresh() ) {
                			owner.refresh();
                		}
            			return;
        			}
        		}
        		String msg = null;
        		if( replymsg.get("msg") !=null ) msg = (String)replymsg.get("msg");
        		if( msg != null && msg.equals("heartbeat") ) { 
        		}
        		if( "gamemsg".equals(cmd)){
        			owner.handleGameMessage( replymsg);
        		}
        		else {
            		// Only a reply whose msgid equals the session id in decimal is kept; other
            		// non-game replies are dropped.
            		if( ((null != msgid)) && ( msgid.equals(Long.toString( owner.getSessionId()) ) )) {
                		owner.lastMessage = replymsg;
            		}
        		}
			}

			}
		catch (IOException ie) {
			// This message leaves the connection open; any other IOException disconnects.
			if( "NO LISTENING ADDRESS".equals(ie.getMessage()) ) {
				//message cache not exist.
				return;
			}
			else {
				try { owner.disconnect(); } catch (DelimitedException de) { }
			}
		}
		catch (Exception e) {
    		// Clearing these means a failed message does not leave a stale credential or request
    		// for the next run.
    		owner.setCredential(null );
    		owner.setPending( null );
		}
		return;
    }
    // Task 5: move a staged outbox into place and send the pending request, then handle its reply.
    if( kind == 5) {
		try {
			if( null != owner.takeOutbox() ) {
		    	owner.setOutbox( owner.stagedOutbox());
		    	owner.setCredential( null );
			}

			if( null != owner.pendingRequest() ){
				// The request goes to the queue opposite this client's side, and the reply is read
				// from the matching source below.
				if( owner.secondary ) {
					GameClient.enqueue(owner.primaryQueue(), owner.pendingRequest() );
				} else {
					GameClient.enqueue(owner.secondaryQueue(), owner.pendingRequest() );					
				}
				owner.setPending( null );
		        Hashtable replymsg = new Hashtable();
            	if( owner.secondary )
            		replymsg = GameClient.parse(owner.getMessage()  );
            	else
            		replymsg = GameClient.parse( owner.secondaryReply() );

        		String msgid = (String)replymsg.get("msgid");
        		String cmd = (String)replymsg.get("cmd");
        		if( "gamemsg".equals(cmd)){
        			owner.handleGameMessage( replymsg);
        		}
        		else {
            		if( ((null != msgid)) && ( msgid.equals(Long.toString( owner.getSessionId()) ) )) {
                		owner.lastMessage = replymsg;
            		}
        		}
			}
		}
		catch (IOException ie) {
			return;
		}
		catch (Exception e) {
    		owner.setCredential(null );
    		owner.setPending( null );
		}
		return;
        }
    // Task 6: wait for the poll delay, then start the owner's next task on the one timer kept for it.
    if( kind == 6) {
    	try {
    		// The sleep blocks this timer's thread, delaying any other tasks scheduled on it.
    		Thread.sleep( owner.pollDelay);
    		}
		catch (Exception e) {
		}
    	if( owner.nextTask() != null ) {
    		// nextTimer is static, so one Timer thread is shared by every instance and created
    		// only on first use.
    		nextTimer = nextTimer != null ? nextTimer : new Timer();
    		nextTimer.schedule( owner.nextTask(), 100L);
    	}
    }
    // Task 7: send a heartbeat (the owner's timer repeats it every three minutes).
    if( kind == 7 ) {
    	// An exception thrown out of run() would stop the Timer's thread and end the repeats, so
    	// errors are swallowed.
    	try {
    	    owner.processReply(owner.sendRequest(owner.account(), "heartbeat", null));
    	} catch (Exception heartbeatError) {
    	}
    	return;
    }
}
}
