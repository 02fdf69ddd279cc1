/*
 * Stand-in for the PlusWorkflow server's Hibernate access: one SessionFactory on the server's
 * database, handing out the current thread's session.
 */
package com.talrarex.database.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

import com.valdador.pwfl.database.PwflDataSource;

public class HibernateUtil {

	private static SessionFactory sessionFactory;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect");
			cfg.setProperty(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "thread");
			StandardServiceRegistryBuilder registry = new StandardServiceRegistryBuilder()
					.applySettings(cfg.getProperties())
					.applySetting(AvailableSettings.DATASOURCE, PwflDataSource.getInstance());
			sessionFactory = cfg.buildSessionFactory(registry.build());
		}
		return sessionFactory;
	}

	public static Session getSession() {
		return getSessionFactory().getCurrentSession();
	}
}
