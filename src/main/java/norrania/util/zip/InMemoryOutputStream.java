package norrania.util.zip;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a zip written in memory.
 */
public class InMemoryOutputStream extends ByteArrayOutputStream {
	public byte[] getZipContent() {
		return toByteArray();
	}
}
