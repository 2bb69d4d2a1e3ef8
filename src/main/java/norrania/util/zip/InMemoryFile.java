package norrania.util.zip;

/**
 * A text file held in memory, to be written into a zip under its entry name.
 */
public class InMemoryFile {
	private final String entryName;
	private final String content;

	public InMemoryFile(String entryName, String content) {
		this.entryName = entryName;
		this.content = content;
	}

	public String getEntryName() {
		return this.entryName;
	}

	public String getContent() {
		return this.content;
	}
}
