/*
 * Immutable mute and block flags for exactly one user or one group, whichever id is non-null.
 */
package com.zenviro.arcvoice.messaging;

/**
 * Mute and block flags of one user (groupId null) or one group (userId null). A null flag was not
 * reported by the server.
 */
public class ArcMutedState {
	public final String userId;
	public final String groupId;
	/**
	 * Boxed Boolean so that null can mean unreported; unboxing a null flag into boolean throws
	 * NullPointerException.
	 */
	public final Boolean isDeviceMuted;
	public final Boolean isGenericMuted;
	public final Boolean isDeviceBlocked;
	public final Boolean isGenericBlocked;

	public ArcMutedState(String userId, String groupId, Boolean isDeviceMuted, Boolean isGenericMuted,
			Boolean isDeviceBlocked, Boolean isGenericBlocked) {
		this.userId = userId;
		this.groupId = groupId;
		this.isDeviceMuted = isDeviceMuted;
		this.isGenericMuted = isGenericMuted;
		this.isDeviceBlocked = isDeviceBlocked;
		this.isGenericBlocked = isGenericBlocked;
	}
}
