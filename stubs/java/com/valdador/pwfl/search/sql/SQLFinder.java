/*
 * Stand-in for the PlusWorkflow server's native SQL finder: runs an SQLBuilder's query through
 * Hibernate and returns one map per row, keyed by the scalar names.
 */
package com.valdador.pwfl.search.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import com.talrarex.database.hibernate.HibernateUtil;

public class SQLFinder {

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> find(SQLBuilder builder) {
		Session session = HibernateUtil.getSession();
		Transaction tx = session.beginTransaction();
		try {
			NativeQuery<?> query = session.createNativeQuery(builder.getQuery());
			for (Map.Entry<String, Type> scalar : builder.getScalars().entrySet()) {
				query.addScalar(scalar.getKey(), scalar.getValue());
			}
			Collection<String> named = query.getParameterMetadata().getNamedParameterNames();
			for (Map.Entry<String, Object> p : builder.getParameters().entrySet()) {
				if (!named.contains(p.getKey())) {
					continue;
				}
				if (p.getValue() == null) {
					query.setParameter(p.getKey(), null, StandardBasicTypes.STRING);
				} else if (p.getValue() instanceof Collection) {
					query.setParameterList(p.getKey(), (Collection<?>) p.getValue());
				} else {
					query.setParameter(p.getKey(), p.getValue());
				}
			}
			List<String> names = new ArrayList<String>(builder.getScalars().keySet());
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Object row : query.list()) {
				Object[] cells = row instanceof Object[] ? (Object[]) row : new Object[] { row };
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 0; i < names.size() && i < cells.length; i++) {
					map.put(names.get(i), cells[i]);
				}
				rows.add(map);
			}
			tx.commit();
			return rows;
		} catch (RuntimeException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		}
	}
}
