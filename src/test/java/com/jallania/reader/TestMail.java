package com.jallania.reader;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Starts the SMTP stand-in in-process on a free loopback port and makes it the app's mail server. */
public class TestMail {
	public static GreenMail start() {
		ServerSetup smtp = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		GreenMail mail = new GreenMail(smtp);
		// The app signs in with its own account; the stand-in takes any login.
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		System.setProperty("jallania.smtp.host", "127.0.0.1");
		System.setProperty("jallania.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		return mail;
	}
}
