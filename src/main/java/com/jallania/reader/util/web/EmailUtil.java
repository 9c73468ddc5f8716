package com.jallania.reader.util.web;

import java.util.regex.Pattern;

/**
 * Checks of e-mail addresses.
 */
public class EmailUtil {

	// A local part, one @, then a domain of dot-separated labels ending in a name of two letters
	// or more.
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * @return whether the address has the form of an e-mail address (only its form is checked)
	 */
	public static boolean isEmailValid(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}
}
