/*
 * Stand-in for the Enhydra Shark engine's entry point (org.enhydra.shark.Shark).
 * Holds the server's settings, read from conf/Shark.conf (or the file named by -Dshark.conf).
 */
package org.enhydra.shark;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.enhydra.shark.api.SharkTransaction;

public class Shark {

	private static Shark instance;

	private Properties properties;

	private Shark(Properties properties) {
		this.properties = properties;
	}

	public static synchronized Shark getInstance() {
		if (instance == null) {
			instance = new Shark(load(System.getProperty("shark.conf", "conf/Shark.conf")));
		}
		return instance;
	}

	public static synchronized void configure(Properties properties) {
		instance = new Shark(properties);
	}

	public Properties getProperties() {
		return properties;
	}

	public SharkTransaction createTransaction() {
		return new SharkTransaction() {
			public void commit() {
			}

			public void rollback() {
			}

			public void release() {
			}
		};
	}

	private static Properties load(String path) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the settings file " + path, e);
		}
		return p;
	}
}
