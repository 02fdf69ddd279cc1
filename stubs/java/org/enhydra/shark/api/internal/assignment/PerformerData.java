/*
 * Stand-in for Shark's description of an activity's performer: the participant (or expression)
 * of a process definition in a package.
 */
package org.enhydra.shark.api.internal.assignment;

public class PerformerData {

	public String pkgId;
	public String pDefId;
	public String participantIdOrExpression;

	public PerformerData(String pkgId, String pDefId, String participantIdOrExpression) {
		this.pkgId = pkgId;
		this.pDefId = pDefId;
		this.participantIdOrExpression = participantIdOrExpression;
	}
}
