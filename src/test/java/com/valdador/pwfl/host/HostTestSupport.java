package com.valdador.pwfl.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs host commands in the test's JVM, as `mvn exec:java` runs them, and returns what they printed. */
public abstract class HostTestSupport {

	protected String host(String... args) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		new PlusWorkflowHost(new PrintStream(buffer, true, "UTF-8")).run(args);
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Loads data the way a user's data gets in: an SQL script run by `host sql`. */
	protected void sql(String script) throws Exception {
		File file = File.createTempFile("data", ".sql");
		try {
			Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
			host("sql", file.getPath());
		} finally {
			file.delete();
		}
	}
}
