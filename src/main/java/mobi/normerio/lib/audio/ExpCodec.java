package mobi.normerio.lib.audio;

/**
 * The codec for current devices. No native codec library is available here, so it is the Java
 * iLBC full-duplex codec.
 */
public class ExpCodec extends STFDCodec {
}
