package com.drataro;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a second user beside the app's, a boy "ta" signed up, logged in and verified (status 1)
 * over the stub server's endpoints, making the calls the app would make.
 */
public class OtherUser {
	final String email = Accounts.newEmail();
	final String id, session;

	public OtherUser() throws Exception {
		post("service11/register", "email", email, "passwd", "pw", "nickname", "ta", "sex", "1",
				"birthday", "631152000000", "university", "1", "grade", "0");
		Matcher m = Pattern.compile("\"info\":\"(\\w{10})(\\d+)\"").matcher(post("service11/login1", "email", email, "passwd", com.drataro.utils.MD5.getMD5("pw")));
		assertTrue(m.find());
		session = m.group(1);
		id = m.group(2);
		call("confirm", "email", email, "chkcode", Accounts.mailCode(email));
		call("confirm2", "schoolno", "t" + email, "passwd", Base64.getEncoder().encodeToString("7pw".getBytes()));
	}

	/** An endpoint of service11 called as this user: the body it returns. */
	public String call(String op, String... kv) throws Exception {
		return post("service11/" + op + "?id=" + id + "&session=" + session, kv);
	}

	/** A form POST to this path of the stub server: the body it returns, an error's too. */
	public static String post(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Accounts.BASE + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
	}
}
