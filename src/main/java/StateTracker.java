/**
 * Tracks one state for a handler; state changes requested during handling are applied after the
 * current event.
 */
public final class StateTracker {
	
	TransitionHandler handler;
	int currentState;
	private int nextState;
	private boolean pendingChange;

	public StateTracker(TransitionHandler handler) {
		this.handler = handler;
		this.currentState = -1;
	}
	
	public final void setState(int state) {
		this.currentState = state;
		handler.handleTransition(this.currentState, -3, 0);
	}
	
	public final void update(int event, int param) {
		
		handler.handleTransition(currentState, event, param);
		
		// Each requested change runs the old state's exit (-2), then the new state's entry (-3),
		// passing the same param.
		while (pendingChange) {
			
			handler.handleTransition(currentState, -2, param);
			currentState = nextState;
			pendingChange = false;
			handler.handleTransition(currentState, -3, param);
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
