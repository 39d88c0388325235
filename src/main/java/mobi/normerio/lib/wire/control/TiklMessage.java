/*
 * Common serializable base: at this level every message is equal, hashes to 0 and prints as its
 * class's simple name.
 */
package mobi.normerio.lib.wire.control;

import java.io.Serializable;

/**
 * Base of the messages a client writes to the control server. Subclasses compare their own fields
 * and call super.equals, which only asks for another message.
 */
public abstract class TiklMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o instanceof TiklMessage;
	}

	@Override
	public int hashCode() {
		// A constant hash keeps equal messages hashing alike, as equals requires.
		return 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
