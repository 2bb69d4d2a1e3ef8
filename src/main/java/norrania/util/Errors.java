/*
 * Collects form messages per field. The constructor reads each required property by name and marks
 * it required when it is null, unreadable or blank after toString; addError appends more messages,
 * duplicates included.
 */
package norrania.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Messages of a form, keyed by field name; required fields left empty are recorded at construction.
 */
public class Errors {

	private static final String MAIL_PATTERN = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

	private Map<String, List<String>> errors = new HashMap<String, List<String>>();

	public Errors(Object bean, String... requiredFields) {
		for (String field : requiredFields) {
			Object value = null;
			try {
				// Any failure reading the property leaves value null, so the field is reported as
				// missing.
				value = PropertyUtils.getProperty(bean, field);
			} catch (Exception e) {
			}
			if (value == null || StringUtils.isBlank(value.toString())) {
				addError(field, "This field is required.");
			}
		}
	}

	public static boolean isValidMail(String mail) {
		return mail != null && mail.matches(MAIL_PATTERN);
	}

	public void addError(String field, String message) {
		this.errors.computeIfAbsent(field, k -> new ArrayList<String>()).add(message);
	}

	public boolean hasErrors() {
		return !this.errors.isEmpty();
	}

	public Map<String, List<String>> getErrors() {
		return this.errors;
	}
}
