/*
 * Stand-in for the PlusWorkflow CUF query executor: runs a data-changing query through Hibernate
 * on the server's database, in its own transaction.
 */
package com.valdador.cuf.sql.query;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;

import com.talrarex.database.hibernate.HibernateUtil;

public class QueryExecutor {

	/** Returns the number of rows changed. */
	public int executeUpdate(DMLQuery query) {
		Session session = HibernateUtil.getSession();
		Transaction tx = session.beginTransaction();
		try {
			NativeQuery<?> nativeQuery = session.createNativeQuery(query.getQuery());
			for (ParamValue p : query.getParameters()) {
				nativeQuery.setParameter(p.getName(), p.getValue(), p.getType().getHibernateType());
			}
			int changed = nativeQuery.executeUpdate();
			tx.commit();
			return changed;
		} catch (RuntimeException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		}
	}
}
