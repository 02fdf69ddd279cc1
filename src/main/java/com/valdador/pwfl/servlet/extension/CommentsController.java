package com.valdador.pwfl.servlet.extension;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Czasy potrzebne do sprawdzenia, czy na zadaniu dodano komentarz: kiedy zadanie zostalo
 * aktywowane i kiedy napisano ostatni komentarz do niego.
 */
public class CommentsController {

	private static Logger log = Logger.getLogger(CommentsController.class);

	/** Kiedy zadanie zostalo aktywowane; null, gdy nie ma takiego zadania. */
	public static Date getActivatedTaskTime(String activityId) {
		SQLBuilder builder = new SQLBuilder("SELECT Activated AS activated FROM Activities WHERE Id = :activityId");
		builder.addScalar("activated", StandardBasicTypes.TIMESTAMP);
		builder.setParameter("activityId", activityId);
		return firstDate(builder, "activated");
	}

	/** Kiedy napisano ostatni komentarz do zadania; null, gdy nie ma komentarza. */
	public static Date getCommentTime(String processId, String activityId) {
		SQLBuilder builder = new SQLBuilder("SELECT MAX(timestamp) AS commenttime FROM pm_activitycomments "
				+ "WHERE processId = :processId AND activityId = :activityId");
		builder.addScalar("commenttime", StandardBasicTypes.LONG);
		builder.setParameter("processId", processId);
		builder.setParameter("activityId", activityId);
		// pm_activitycomments.timestamp holds milliseconds (as SAPComments reads it back)
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		Long millis = rows.isEmpty() ? null : (Long) rows.get(0).get("commenttime");
		log.debug("commenttime: " + millis);
		return millis == null ? null : new Date(millis);
	}

	private static Date firstDate(SQLBuilder builder, String name) {
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		Date date = rows.isEmpty() ? null : (Date) rows.get(0).get(name);
		log.debug(name + ": " + date);
		return date;
	}
}
