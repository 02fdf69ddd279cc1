/*
 * Runs native SQL through Hibernate and returns each row as an object array. Both methods bind
 * every where-condition entry as a named string parameter, register each query-id entry as a typed
 * scalar column, and apply offset and limit only when positive. The session-taking variant leaves
 * session and transaction handling to the caller. The other gets a session from HibernateUtil,
 * starts a transaction, and commits after listing; on any exception it attempts a rollback and
 * rethrows.
 */
package com.talrarex.util.extension.P0039;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.AbstractStandardBasicType;

public class DirectQuery {

	public static Logger log = Logger.getLogger(DirectQuery.class);
	
	public DirectQuery()
	{
		
	}
	
	/**
	 * The caller owns the session, and no transaction is begun or committed here; null maps fail
	 * at keySet.
	 */
	public  List<Object[]> createHibrenateQuery(Session session, String sQuery, int iOffset, int iLimit, 
		                                         LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds,
		                                         HashMap<String, String> hmWhereCondition) throws Exception 
	{
		SQLQuery query = session.createSQLQuery(sQuery);
		HashMap<String,String> hmTemp = new HashMap<String,String>();

		Set<String> setWhereCondition = hmWhereCondition.keySet();
		for(String sConditionKey : setWhereCondition)
		{
			String sValue = hmWhereCondition.get(sConditionKey);
			log.debug("Condition:" + sConditionKey + " value: " + sValue);
			query.setString(sConditionKey, sValue );
		}
		// Scalar order sets each row's array positions: keys added as "id" then "name" give row[0]
		// as id and row[1] as name.
		Set<String> setQueryIds = hmQueryIds.keySet();
		for(String sQueryIdsKey : setQueryIds)
		{
			AbstractStandardBasicType sValue = hmQueryIds.get(sQueryIdsKey);
			query.addScalar(sQueryIdsKey,sValue);
		}
		
		// A value of zero or less skips that bound, so offset 0 with limit 20 returns the first 20
		// rows.
		if(iOffset > 0)
			query.setFirstResult(iOffset);
		if(iLimit > 0)
			query.setMaxResults(iLimit);
		
		List<Object[]> result = null;
		
		result = query.list();
		
		return result;

	}
	
	public  List<Object[]> createHibrenateQuery(String sQuery, int iOffset, int iLimit,
	                                            LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds,
	                                            HashMap<String, String> hmWhereCondition) throws Exception
	{
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		SQLQuery query = session.createSQLQuery(sQuery);
		HashMap<String,String> hmTemp = new HashMap<String,String>();
		Set<String> setWhereCondition = hmWhereCondition.keySet();
		for(String sConditionKey : setWhereCondition)
		{
			String sValue = hmWhereCondition.get(sConditionKey);
			log.debug("Condition:" + sConditionKey + " value: " + sValue);
			query.setString(sConditionKey, sValue );
		}
		Set<String> setQueryIds = hmQueryIds.keySet();
		for(String sQueryIdsKey : setQueryIds)
		{
			AbstractStandardBasicType sValue = hmQueryIds.get(sQueryIdsKey);
			query.addScalar(sQueryIdsKey,sValue);
		}

		if(iOffset > 0)
			query.setFirstResult(iOffset);
		if(iLimit > 0)
			query.setMaxResults(iLimit);

		List<Object[]> result = null;
		try
		{
			// Runs the same SQL through the session overload and discards its rows; the returned
			// list comes from the query built above.
			createHibrenateQuery(session,sQuery,iOffset,iLimit,hmQueryIds,hmWhereCondition);
			log.debug("Query: " + query.getQueryString());
			result = query.list();
			transaction.commit();
		}
		catch (Exception he)
		{
			try
			{
				// Rollback is tried only while the session is open; if it fails, that error is
				// logged under the original message, and the original exception is still rethrown.
				if (transaction != null && session.isOpen())

					transaction.rollback();
			}
			catch (HibernateException he1)
			{
				log.error(he.getMessage(), he1);
			}

			throw he;
		}


		return result;
	}
	
}
