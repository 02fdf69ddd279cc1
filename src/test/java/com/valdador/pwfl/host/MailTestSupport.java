package com.valdador.pwfl.host;

import org.junit.Before;
import org.junit.Rule;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/** For jobs that send mail: an SMTP server on the test port that takes the workflow server's account. */
public abstract class MailTestSupport extends HostTestSupport {

	/**
	 * ServerSetupTest.SMTP runs SMTP on GreenMail's test port, not 25. The rule starts and stops
	 * it around each test.
	 */
	@Rule
	public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

	@Before
	public void serversMailAccount() {
		// The address, login and password must be the ones the workflow server sends with.
		smtp.setUser("workflow@localhost", "workflow", "workflow");
	}
}
