/*
 * Stand-in for the PlusWorkflow server's messages: texts of pwfl/messages.properties (UTF-8),
 * with {0}-style arguments filled in. A key without a text is returned as it is.
 */
package com.valdador.pwfl.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class MessageHelper {

	private static Properties messages;

	public static String getMessage(String key) {
		return getMessage(key, new Object[0]);
	}

	public static String getMessage(String key, Object[] args) {
		String text = load().getProperty(key);
		return text == null ? key : MessageFormat.format(text, args);
	}

	private static synchronized Properties load() {
		if (messages == null) {
			Properties p = new Properties();
			try (Reader in = new InputStreamReader(
					MessageHelper.class.getClassLoader().getResourceAsStream("pwfl/messages.properties"),
					StandardCharsets.UTF_8)) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read pwfl/messages.properties", e);
			}
			messages = p;
		}
		return messages;
	}
}
