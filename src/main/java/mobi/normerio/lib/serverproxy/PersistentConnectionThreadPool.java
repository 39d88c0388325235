/*
 * Single enum instance that starts ControlRxTx's connection thread when asked.
 */
package mobi.normerio.lib.serverproxy;

import mobi.normerio.lib.net.ControlRxTx;

/**
 * Keeps the control connection up: starts ControlRxTx's connection thread once it is enabled.
 */
public enum PersistentConnectionThreadPool {
	INSTANCE;

	public void stayConnected() {
		ControlRxTx.getInstance().startConnectionThread();
	}
}
