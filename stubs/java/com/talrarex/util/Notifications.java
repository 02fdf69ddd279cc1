/*
 * Stand-in for the PlusWorkflow server's notifications (com.talrarex.util.Notifications): the
 * notification of a new activity, kept per recipient in pm_notifications (the users' internal
 * notification list) and, when asked, mailed as well.
 */
package com.talrarex.util;

import java.util.ArrayList;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.workflow.EngineDatabase;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.util.ServiceFactory;

public class Notifications {

	private String subject;

	private ArrayList<String> recipientUserIds = new ArrayList<String>();

	/** Prepares the notification of the activity: its subject names the activity. */
	public void create(SharkTransaction t, String processId, String activityId) {
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		if (activity == null) {
			throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
		}
		subject = "Nowe zadanie: " + activity.getName();
	}

	public void setRecipientUserIds(ArrayList<String> recipientUserIds) {
		this.recipientUserIds = recipientUserIds;
	}

	/**
	 * Hands the notification to the recipients: into their internal notification lists, by mail, by
	 * text message, as the flags ask. A subject or message given here replaces the prepared one.
	 */
	public void process(SharkTransaction t, String processId, String activityId, String sSubject, String sMessage,
			String sLink, boolean bInternal, boolean bEmail, boolean bSms) throws Exception {
		String title = sSubject == null ? subject : sSubject;
		String message = sMessage == null ? title : sMessage;
		if (sLink != null) {
			message = message + "\r\n" + sLink;
		}
		if (bInternal) {
			for (String userId : recipientUserIds) {
				EngineDatabase.update("INSERT INTO pm_notifications (processId, activityId, userid, subject, message,"
						+ " created) VALUES (?, ?, ?, ?, ?, ?)", processId, activityId, userId, title, message,
						System.currentTimeMillis());
			}
		}
		if (bEmail) {
			Tools.SendEmailNotification(t, processId, activityId, "create", recipientUserIds);
		}
		if (bSms) {
			throw new UnsupportedOperationException("The server has no text message gateway");
		}
	}
}
