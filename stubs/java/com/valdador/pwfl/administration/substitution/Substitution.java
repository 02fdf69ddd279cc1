/*
 * Stand-in for the PlusWorkflow server's substitution (a row of pm_userDelegations): the substitute
 * stands in for the substituted user, optionally only in one process definition and role, from the
 * start until the finish (open-ended when there is none).
 */
package com.valdador.pwfl.administration.substitution;

import org.joda.time.LocalDateTime;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

public class Substitution {

	private Long id;
	private User substituted;
	private User substitute;
	private Role role;
	private String processDefId;
	private LocalDateTime startDate;
	private LocalDateTime finishDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getSubstituted() {
		return substituted;
	}

	public void setSubstituted(User substituted) {
		this.substituted = substituted;
	}

	public User getSubstitute() {
		return substitute;
	}

	public void setSubstitute(User substitute) {
		this.substitute = substitute;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(LocalDateTime finishDate) {
		this.finishDate = finishDate;
	}
}
