/*
 * Plays a MIDI resource through a state machine with four levels: level 0 covers creation and
 * release, level 1 prefetching, level 2 playing and level 3 pausing. The public calls and the
 * player's end-of-media callback only put an event on level 0. Each level's handler either
 * schedules a state change or passes the event to the level below. Entering a state can schedule a
 * further change. Each level keeps its own queue and busy flag. A static registry lets a new start
 * stop the lowest-priority player among the others.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
	
	private String resourcePath;
	private Player player;
	/**
	 * Set from the play param when level 2 enters state 6, and reset to Integer.MIN_VALUE when it
	 * leaves.
	 */
	private int priority;
	private int loopCount;
	/**
	 * Each per-level array has one entry per level, 0 to 3; states holds the current state, which
	 * clearState sets to -1.
	 */
	private int[] states;
	/**
	 * pending, nextStates and the two param arrays hold a change that schedule requested, until
	 * enqueue applies it after the handler returns.
	 */
	private boolean[] pending;
	private int[] nextStates;
	private int[] exitParams;
	private int[] entryParams;
	/**
	 * Each row stores up to four event and param pairs side by side, so a fifth event that has not
	 * yet been drained overflows the row of eight.
	 */
	private int[][] queue;
	private int[] queueLength;
	private boolean[] processing;
	
	/**
	 * At most five players register; a sixth still works but is not seen when choosing players to
	 * deallocate or stop.
	 */
	private static MidiPlayer[] instances = new MidiPlayer[5];
	
	public final synchronized void init(String resourcePath) {
		this.resourcePath = resourcePath;
		
		int slot = -1;
		for (int i = 0; i < instances.length; i++) {
			if (instances[i] == null) {
				slot = i;
				break;
			}
		}
		
		if (slot != -1) {
			instances[slot] = this;
		}
		
		
		states = new int[4];
		pending = new boolean[4];
		nextStates = new int[4];
		exitParams = new int[4];
		entryParams = new int[4];
		queue = new int[4][8];
		queueLength = new int[4];
		processing = new boolean[4];
		
		// Entering state 1 does nothing. Event 1 then moves level 0 to state 2, whose entry
		// creates the player and puts level 1 in state 3. The queued event 10 sends event 2 down,
		// so level 1 enters state 4 and prefetches, which leaves level 2 in state 5.
		setState(0, 1);
		enqueue(0, 1, 0);
	}
	
	public final synchronized void release() {
		
		// Event 3 returns level 0 to state 1. Leaving state 2 runs the exits from level 3 upward,
		// then deallocates and closes the player. After the arrays are dropped below, only init
		// may be called again.
		enqueue(0, 3, 0);
		
		clearState(0);
		
		states = null;
		pending = null;
		nextStates = null;
		exitParams = null;
		entryParams = null;
		queue = null;
		queueLength = null;
		processing = null;
		
		int slot = -1;
		for (int i = 0; i < instances.length; i++) {
			if (instances[i] == this) {
				slot = i;
				break;
			}
		}
		
		if (slot != -1) {
			instances[slot] = null;
		}
		
		resourcePath = null;
	}
	
	public final synchronized void play() {
		// The packed value reaches the entry of level 2 state 6, which unpacks it into priority
		// and loopCount.
		enqueue(0, 4, FixedMath.pack(1, -1));
	}
	
	public final synchronized void stop() {
		// Only level 2 in state 6 acts on event 7: it goes back to state 5, and its exit stops the
		// player.
		enqueue(0, 7, 0);
	}
	
	
	public final synchronized void pause() {
		// Event 5 reaches level 3 only while level 2 is in state 6; there it moves state 7 to
		// state 8, whose entry stops the player.
		enqueue(0, 5, 0);
	}

	public final synchronized void resume() {
		// Event 6 takes level 3 from state 8 back to state 7; leaving state 8 starts the player
		// again.
		enqueue(0, 6, 0);
	}
	
	private synchronized void deallocate() {
		// Event 8 returns level 1 from state 4 to state 3, which clears level 2 and deallocates
		// the player.
		enqueue(0, 8, 0);
	}
	
	/**
	 * A paused player still counts as playing, because pausing only changes level 3.
	 */
	private synchronized boolean isPlaying() {
		if (states[2] == 6) {
			return true;
		}
		return false;
	}
	
	public final synchronized boolean isPaused() {
		if (states[3] == 8) {
			return true;
		}
		return false;
	}
	
	private synchronized boolean isNotPlaying() {
		if (!isPlaying()) {
			return true;
		}
		return false;
	}
	
	private synchronized boolean isPrefetched() {
		
		if (states[1] == 4) {
			return true;
		}
		return false;
	}
	

	/**
	 * Sets the state with no exit, then runs its entry through the queue: at once, unless that
	 * level is already draining.
	 */
	private void setState(int index, int state) {
		states[index] = state;
		enqueue(index, -3, 0);
	}
	
	/**
	 * Runs the exit of the current state, then sets -1 so that no handler case matches.
	 */
	private void clearState(int index) {
		transition(index, states[index], -2, 0);
		states[index] = -1;
	}
	
	/**
	 * Events on one level run to completion. If the level is already draining, the event is only
	 * appended and waits; otherwise this call drains the queue itself. Events sent to another
	 * level run at once, nested inside the caller's handler.
	 */
	private void enqueue(int index, int event, int param) {
		queue[index][queueLength[index] << 1] = event;
		queue[index][(queueLength[index] << 1) + 1] = param;
		queueLength[index]++;
		
		if (!processing[index]) {
			processing[index] = true;
			while (queueLength[index] != 0) {
				
				int nextEvent = queue[index][0];
				int nextParam = queue[index][1];
				queueLength[index]--;
				
				System.arraycopy(queue[index], 2, queue[index], 0, queueLength[index] << 1);
				
				
				
				transition(index, states[index], nextEvent, nextParam);
				
				// Applies a change from schedule: exit with exitParam, switch, enter with
				// entryParam. It repeats while an entry schedules again, as a refused prefetch or
				// start does.
				while (pending[index]) {
					transition(index, states[index], -2, exitParams[index]);
					states[index] = nextStates[index];
					pending[index] = false;
					transition(index, states[index], -3, entryParams[index]);
				}
			}
			
			processing[index] = false;
			
		}
		
	}
	
	/**
	 * Dispatches on state, then on event; -3 is entry, -2 is exit, and any event a state does not
	 * list is ignored.
	 */
	private void transition(int index, int state, int event, int param) {
		
		switch (state) {
		
		case 1:
			
			switch (event) {

			// Event 10 is queued behind the pending change, so it is handled in state 2, once the
			// player exists.
			case 1:
				
				schedule(index, 2, 0, 0);
				enqueue(index, 10, 0);
			break;

			case 4:
				
				schedule(index, 2, 0, 0);
				enqueue(index, 11, param);
			break;

			}
		break;

		case 2:
			
			switch (event) {

			case -3:
				
				InputStream resourceAsStream = getClass().getResourceAsStream(resourcePath);
				try {
					player = Manager.createPlayer(resourceAsStream, "audio/midi");
				} catch (Exception e) {
					// Without a player level 1 stays out of state 3.
					break;
				}
				player.addPlayerListener(this);
				setState(index + 1, 3);
			break;

			case -2:
				
				clearState(index + 1);
				// player is still null here if createPlayer failed on entry.
				if (player != null) {
					player.removePlayerListener(this);
					player.close();
					player = null;
				}

			break;

			case 3:
				
				schedule(index, 1, 0, 0);
			break;

			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
				
				enqueue(index + 1, event, param);
			break;

			case 7:
				
				enqueue(index + 1, event, param);
			break;

			case 10:
				
				enqueue(index + 1, 2, 0);
			break;

			case 11:
				
				enqueue(index + 1, 4, param);
			break;

			}
		break;

		case 3:
			
			switch (event) {

			case 2:
				
				schedule(index, 4, 0, 0);
			break;

			// Prefetches first; event 12, queued behind that change, then passes the play down to
			// level 2.
			case 4:
				
				schedule(index, 4, 0, 0);
				enqueue(index, 12, param);
			break;

			}
		break;

		case 4:
			
			switch (event) {
			
			case -3:
				
				boolean succeeded = true;
				
				int count = 0;
				for (int j = 0; j < instances.length; j++) {
					if (instances[j] != null && instances[j].isPrefetched()) {
						count++;
					}
				}
				
				if (count - 1 >= Integer.MAX_VALUE) {
					
					MidiPlayer candidate = null;
					
					for (int j = 0; j < instances.length; j++) {
						if (instances[j] != null && instances[j] != this && instances[j].isPrefetched() && !instances[j].isPlaying()) {
							candidate = instances[j];
							break;
						}
					}
					
					if (candidate == null) {
						succeeded = false;
					} else {
						candidate.deallocate();
					}
				}
				
				if (succeeded) {
					try {
						// Level 2 is entered in state 5 even when prefetch throws.
						player.prefetch();
					} catch (MediaException e) {
						
					}
					setState(index + 1, 5);
				} else {
					schedule(index, 3, 0, 0);
				}
			break;
			
			case -2:
				
				clearState(index + 1);
				player.deallocate();
			break;

			case 4:
			case 5:
			case 6:
			case 9:
				
				enqueue(index + 1, event, param);
			break;

			case 7:
				
				enqueue(index + 1, event, param);
			break;

			// Back to state 3; the exit of state 4 clears level 2 and then deallocates the player.
			case 8:
				
				schedule(index, 3, 0, 0);
			break;

			case 12:
				
				enqueue(index + 1, 4, param);
			break;

			}
		break;

		case 5:
			
			switch (event) {

			case 4:
				
				schedule(index, 6, 0, param);
			break;

			}
		break;

		case 6:
			
			switch (event) {
			
			case -3:
				
				priority = FixedMath.unpackPriority(param);
				loopCount = FixedMath.unpackLoopCount(param);
				boolean succeeded = true;
				
				// The count includes this player, because states[2] is already 6 when this entry
				// runs, so playing - 1 > 0 means another player is playing.
				int playing = 0;
				for (int j = 0; j < instances.length; j++) {
					if (instances[j] != null && instances[j].isPlaying()) {
						playing++;
					}
				}
				
				if (playing - 1 > 0) {
					MidiPlayer lowestPriority = null;
					
					// Among the other playing players with priority at most this one's, picks the
					// lowest, keeping the first in the registry on ties. Example: this at 1 with
					// others at 0 and 1 stops the one at 0; others only at 2 refuse the start.
					for (int j = 0; j < instances.length; j++) {
						if (instances[j] != null && instances[j] != this && !instances[j].isNotPlaying() && instances[j].priority <= priority) {
							if (lowestPriority == null || instances[j].priority < lowestPriority.priority) {
								lowestPriority = instances[j];
							}
						}
					}
					
					if (lowestPriority == null) {
						succeeded = false;
					} else {
						lowestPriority.stop();
					}
				}
				
				if (succeeded) {
					
					player.setLoopCount(loopCount);
					try {
						player.start();
					} catch (MediaException e) {
						
					}
					setState(index + 1, 7);
				} else {
					// pending
					schedule(index, 5, 2, 0);
				}
			break;
			
			case -2:
				
				clearState(index + 1);
				// Exit param 1 (media ended) and 2 (start refused) skip player.stop.
				if (param == 1 || param == 2) {
				} else {
					try {
						loopCount = 0;
						player.stop();
					} catch (Exception e) {
						
					}
				}
				
				priority = Integer.MIN_VALUE;
				loopCount = 0;
			break;

			// Stop is queued before the new play, so the player leaves state 6 and re-enters it
			// with the new param.
			case 4:
				
				enqueue(index, 7, 0);
				enqueue(index, 4, param);

			break;

			case 5:
			case 6:
				
				enqueue(index + 1, event, param);
			break;

			case 7:
				
				schedule(index, 5, 0, 0);
			break;

			// A loopCount of -1, which setLoopCount treats as endless, is never counted down.
			// Otherwise each endOfMedia decrements it, and reaching 0 returns to state 5 with exit
			// param 1. Example: loopCount 2 ends after the second endOfMedia.
			case 9:
				
				if (loopCount != -1) {
					loopCount--;
					if (loopCount <= 0) {
						schedule(index, 5, 1, 0);
					}
				}
			break;

			}
		break;

		case 7:
			
			switch (event) {

			case 5:
				
				schedule(index, 8, 0, 0);
			break;

			}
		break;

		case 8:
			
			switch (event) {
			
			case -3:
				
				try {
					player.stop();
				} catch (Exception ex) {
					
				}
			break;
			
			case -2:
				
				try {
					player.start();
				} catch (MediaException e) {
					
				}
			break;

			case 6:
				
				schedule(index, 7, 0, 0);
			break;

			}
		break;

		}
	}
	
	/**
	 * Only records the change, for enqueue to apply later; a second call before then overwrites
	 * the first.
	 */
	private void schedule(int index, int state, int exitParam, int entryParam) {
		pending[index] = true;
		nextStates[index] = state;
		exitParams[index] = exitParam;
		entryParams[index] = entryParam;
	}
	
	public final synchronized void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals("endOfMedia")) {
			// Event 9 passes through levels 0 and 1 to level 2 state 6.
			enqueue(0, 9, 0);
		}
	}

}
