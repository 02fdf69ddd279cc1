/*
 * Holds the fields of the add-substitution form as plain strings, which Struts fills from request
 * parameters of the same names. The form itself does no validation or parsing, so checks of dates,
 * the '*' wildcard and users must happen wherever the form is read.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Formularz dodania zastepstwa: kto (usernameId) jest zastepowany przez kogo (delegatedUserName),
 * w jakim procesie i roli ('*' lub puste - wszystkie) i od kiedy do kiedy (YYYY-MM-DD).
 */
public class UserDelegationForm extends ActionForm {

	/**
	 * ActionForm is serializable, so the class declares its own version number.
	 */
	private static final long serialVersionUID = 1L;

	private String usernameId;
	private String delegatedUserName;
	private String processName;
	private String participantName;
	/**
	 * Both dates stay as text, and an empty string is kept as posted; parsing and the order check
	 * are left to the reader of the form.
	 */
	private String startDate;
	private String finishDate;

	public String getUsernameId() {
		return usernameId;
	}

	public void setUsernameId(String usernameId) {
		this.usernameId = usernameId;
	}

	public String getDelegatedUserName() {
		return delegatedUserName;
	}

	public void setDelegatedUserName(String delegatedUserName) {
		this.delegatedUserName = delegatedUserName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getParticipantName() {
		return participantName;
	}

	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(String finishDate) {
		this.finishDate = finishDate;
	}
}
