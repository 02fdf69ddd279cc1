/*
 * Stand-in for the Enhydra Shark engine's entry point (org.enhydra.shark.Shark).
 * Holds the server's settings, read from conf/Shark.conf (or the file named by -Dshark.conf), and
 * hands out the client API stand-ins, which keep the engine's state in the database.
 */
package org.enhydra.shark;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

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
		return new ExtendedSharkTransaction();
	}

	public SharkConnection getSharkConnection() {
		return new SharkConnection();
	}

	public AdminInterface getAdminInterface() {
		return new AdminInterface();
	}

	public RepositoryMgr getRepositoryManager() {
		return new RepositoryMgr();
	}

	/** The stand-in keeps no caches: every read goes to the database. */
	public void emptyCaches(SharkTransaction t) {
	}

	/** The stand-in locks no processes: each change is written at once. */
	public void unlockProcesses(SharkTransaction t) {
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
