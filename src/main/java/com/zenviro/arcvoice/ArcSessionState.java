/*
 * Lists the four connection states a voice call session can report.
 */
package com.zenviro.arcvoice;

public enum ArcSessionState {
	DISCONNECTED, DIALING, CONNECTING, CONNECTED
}
