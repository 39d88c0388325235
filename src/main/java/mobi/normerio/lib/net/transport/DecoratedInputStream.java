/*
 * Wraps a stream and passes every byte it reads through the decorator's undecorate.
 */
package mobi.normerio.lib.net.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a decorated data-plane payload, undoing the decorator.
 */
public class DecoratedInputStream extends FilterInputStream {
	private final DataPlaneDataDecorator decorator;

	public DecoratedInputStream(DataPlaneDataDecorator decorator, InputStream in) {
		super(in);
		this.decorator = decorator;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// The end-of-stream value -1 is passed through without decoding.
		return b < 0 ? b : decorator.undecorate(b);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = super.read(buf, off, len);
		// At end of stream n is -1 and the loop does nothing. Masking with 0xff hands undecorate 0
		// to 255 rather than a negative byte.
		for (int i = 0; i < n; i++) {
			buf[off + i] = (byte) decorator.undecorate(buf[off + i] & 0xff);
		}
		return n;
	}
}
