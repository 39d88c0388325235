/*
 * The three ways a session request can end: set up, refused, or unanswered.
 */
package mobi.normerio.lib.session;

/**
 * Outcome of asking the server for a voice session.
 */
public enum SessionState {
	SET_UP, REJECTED, NO_RESPONSE
}
