/*
 * Validation messages for one field of a submitted object, identified by persisted id, by
 * temporary id for unsaved objects, and by field name. Equality and hashing use only those three,
 * never the messages, so two errors for the same field of the same object are equal and their
 * messages can be merged with addMessages.
 */
package norrania.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Messages about one field of a submitted object, which is named by its id or, when new, its temporary id.
 */
public class FieldError {
	private Long id;
	private String tmpId;
	private String field;
	private List<String> messages = new ArrayList<String>();

	public FieldError(Long id, String tmpId, String field, String... messages) {
		this.id = id;
		this.tmpId = tmpId;
		this.field = field;
		addMessages(messages);
	}

	public FieldError(String field, String... messages) {
		this(null, null, field, messages);
	}

	public Long getId() {
		return this.id;
	}

	public String getTmpId() {
		return this.tmpId;
	}

	public String getField() {
		return this.field;
	}

	public String[] getMessages() {
		// Returns a new array on each call, so callers cannot change the stored list through it.
		return this.messages.toArray(new String[0]);
	}

	public void addMessages(String... messages) {
		// Messages are appended in order and duplicates are kept.
		this.messages.addAll(Arrays.asList(messages));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldError)) {
			return false;
		}
		FieldError that = (FieldError) o;
		return Objects.equals(this.id, that.id) && Objects.equals(this.tmpId, that.tmpId) && Objects.equals(this.field, that.field);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.id, this.tmpId, this.field);
	}
}
