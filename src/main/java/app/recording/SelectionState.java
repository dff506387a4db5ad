/*
 * Base of SimpleState (two shared instances) and ManyState (a count).
 */
package app.recording;

public abstract sealed class SelectionState permits SimpleState, ManyState {
}
