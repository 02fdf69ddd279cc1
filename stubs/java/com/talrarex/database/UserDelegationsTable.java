/*
 * Stand-in for the PlusWorkflow server's older record of a delegation (a row of pm_userDelegations).
 */
package com.talrarex.database;

import java.util.Date;

import com.valdador.pwfl.administration.substitution.Substitution;

public class UserDelegationsTable {

	private Long id;
	private String user;
	private String processDefId;
	private Date startDate;
	private Date finishDate;

	public static UserDelegationsTable convertToDelegation(Substitution s) {
		UserDelegationsTable d = new UserDelegationsTable();
		d.id = s.getId();
		d.user = s.getSubstituted().getUserName();
		d.processDefId = s.getProcessDefId();
		d.startDate = s.getStartDate() == null ? null : s.getStartDate().toDate();
		d.finishDate = s.getFinishDate() == null ? null : s.getFinishDate().toDate();
		return d;
	}

	public Long getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}
}
