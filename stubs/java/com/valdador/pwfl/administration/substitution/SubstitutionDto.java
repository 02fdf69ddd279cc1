/*
 * Stand-in for the PlusWorkflow server's substitution as the delegations page shows it.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class SubstitutionDto {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private Long id;
	private String substituted;
	private String substitutedName;
	private String substitute;
	private String substituteName;
	private String processDefId;
	private String roleId;
	private String startDate;
	private String finishDate;

	public static List<SubstitutionDto> build(List<Substitution> substitutions) {
		List<SubstitutionDto> result = new ArrayList<SubstitutionDto>();
		for (Substitution s : substitutions) {
			SubstitutionDto dto = new SubstitutionDto();
			dto.id = s.getId();
			dto.substituted = s.getSubstituted().getUserName();
			dto.substitutedName = s.getSubstituted().getFullName();
			dto.substitute = s.getSubstitute().getUserName();
			dto.substituteName = s.getSubstitute().getFullName();
			dto.processDefId = s.getProcessDefId() == null ? "*" : s.getProcessDefId();
			dto.roleId = s.getRole() == null ? "*" : s.getRole().getRoleId();
			dto.startDate = format(s.getStartDate());
			dto.finishDate = format(s.getFinishDate());
			result.add(dto);
		}
		return result;
	}

	private static String format(LocalDateTime date) {
		return date == null ? "" : date.toString(DATE_FORMAT);
	}

	/** The row as the delegations page shows it. */
	@Override
	public String toString() {
		return "id=" + id + " substituted=" + substituted + " (" + substitutedName + ") substitute=" + substitute + " ("
				+ substituteName + ") process=" + processDefId + " role=" + roleId + " start=" + startDate + " finish="
				+ finishDate;
	}
}
