package com.talrarex.util.extension.P0039.zapotrzebowania;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.ServiceFactory;

/** What a purchase request job left behind: the process variables and the comments. */
public abstract class ZapotrzebowaniaTestSupport extends HostTestSupport {

	protected Map<String, Object> process(String processId) throws Exception {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	protected String comments(String processId) throws Exception {
		return column("SELECT activity_comment FROM pm_activitycomments WHERE processId = '" + processId + "' ORDER BY id");
	}

	/** The first column of the rows a query finds, one line per row. */
	protected String column(String query) throws Exception {
		StringBuilder sb = new StringBuilder();
		Connection con = DBUtils.connectToDB();
		try {
			ResultSet rs = con.createStatement().executeQuery(query);
			while (rs.next()) {
				sb.append(rs.getString(1)).append('\n');
			}
		} finally {
			DBUtils.closeConnection(con);
		}
		return sb.toString();
	}
}
