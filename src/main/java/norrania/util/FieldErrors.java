/*
 * Collects field-level validation errors. Entries that FieldError.equals treats as the same are
 * merged, so each appears once with all its messages.
 */
package norrania.util;

import java.util.ArrayList;
import java.util.List;

public class FieldErrors {
	List<FieldError> fieldErrors = new ArrayList<FieldError>();
	
	public void add(FieldError fieldError) {
		// A duplicate is merged by appending its messages to the entry already in the list, not by
		// adding a second entry.
		if (this.fieldErrors.contains(fieldError)) {
			for (FieldError f: this.fieldErrors) {
				if (f.equals(fieldError)) {
					f.addMessages(fieldError.getMessages());
					return;
				}
			}
		} else {
			this.fieldErrors.add(fieldError);
		}
	}
	
	public void add(FieldErrors fieldErrors) {
		for (FieldError fieldError : fieldErrors.getErrors()) this.add(fieldError);
	}
	
	public void add(String fieldName, String...messages) {
		// Builds the error with id and tmpId left null.
		this.add(null, null, fieldName, messages);
	}
	
	public void add(Long id, String tmpId, String fieldName, String...messages) {
		this.add(new FieldError(id, tmpId, fieldName, messages));
	}
	
	public List<FieldError> getErrors() {
		return this.fieldErrors;
	}
	
	public boolean hasErrors() {
		return this.fieldErrors.size() > 0;
	}
}
