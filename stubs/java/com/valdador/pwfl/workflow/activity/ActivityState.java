/*
 * Stand-in for the PlusWorkflow server's activity state: Shark's activity states with their codes
 * (the State column of Activities).
 */
package com.valdador.pwfl.workflow.activity;

public enum ActivityState {

	RUNNING("1000001", "open.running"),
	NOT_STARTED("1000003", "open.not_running.not_started"),
	SUSPENDED("1000005", "open.not_running.suspended"),
	COMPLETED("1000007", "closed.completed"),
	TERMINATED("1000009", "closed.terminated"),
	ABORTED("1000011", "closed.aborted");

	private final String code;
	private final String sharkName;

	private ActivityState(String code, String sharkName) {
		this.code = code;
		this.sharkName = sharkName;
	}

	public String getCode() {
		return code;
	}

	public String getSharkName() {
		return sharkName;
	}

	public boolean isOpen() {
		return sharkName.startsWith("open.");
	}

	public static ActivityState fromCode(String code) {
		for (ActivityState s : values()) {
			if (s.code.equals(code) || s.sharkName.equals(code)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Unknown activity state " + code);
	}
}
