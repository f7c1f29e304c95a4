/**
 * Receives the state, event code and param that StateTracker dispatches.
 */
public interface TransitionHandler {
	
	public abstract void handleTransition(int state, int event, int param);
}
