/**
 * Holds the current state for a TransitionHandler host. update hands the event to the host, then,
 * while a change is pending, calls the host with -2 for the old state and -3 for the new one, both
 * with the event's param.
 */
public final class StateTracker {
	
	TransitionHandler host;
	int currentState;
	private int nextState;
	private boolean pendingChange;

	public StateTracker(TransitionHandler handler) {
		this.host = handler;
		this.currentState = -1;
	}
	
	public final void setState(int state) {
		this.currentState = state;
		host.handleTransition(this.currentState, -3, 0);
	}
	
	public final void update(int event, int param) {
		
		host.handleTransition(currentState, event, param);
		
		while (pendingChange) {
			
			host.handleTransition(currentState, -2, param);
			currentState = nextState;
			pendingChange = false;
			host.handleTransition(currentState, -3, param);
		}
	}
	
	public final void requestState(int nextState) { 
		pendingChange = true;
		this.nextState = nextState;
	}
	
	public final boolean isState(int state) {
		if (currentState == state) {
			return true;
		}
		return false;
	}
	
}
