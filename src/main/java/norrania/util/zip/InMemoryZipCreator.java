/*
 * Builds a zip in memory from the given files, one entry per file in list order, with each text
 * encoded as UTF-8.
 */
package norrania.util.zip;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes in-memory files into a zip held in memory.
 */
public class InMemoryZipCreator {
	private final List<InMemoryFile> files;

	public InMemoryZipCreator(List<InMemoryFile> files) {
		this.files = files;
	}

	public InMemoryOutputStream createInMemoryZipFile() throws IOException {
		InMemoryOutputStream out = new InMemoryOutputStream();
		// Closing the zip stream before out is returned writes the zip's central directory; a
		// repeated entry name makes putNextEntry throw ZipException.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (InMemoryFile file : this.files) {
				zip.putNextEntry(new ZipEntry(file.getEntryName()));
				zip.write(file.getContent().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out;
	}
}
