/*
 * Immutable pair of a member's user id and UserState, held as the values of the map passed to
 * onCallStatusUpdate.
 */
package com.zenviro.arcvoice;

/**
 * One call member's state, as reported by onCallStatusUpdate.
 */
public class MemberCallStatus {
	private final String userId;
	private final UserState state;

	public MemberCallStatus(String userId, UserState state) {
		this.userId = userId;
		this.state = state;
	}

	public String getUserId() {
		return userId;
	}

	public UserState getState() {
		return state;
	}
}
