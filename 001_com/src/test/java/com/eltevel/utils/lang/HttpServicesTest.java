/*
 * Runs HttpClient and the services built on it (SMS, mail, JMS agent, dashboard, online check,
 * upload) against local handlers from LocalHttp. Each handler stores the request it received in
 * last, and the tests decode its query or body to check what was sent. Services with fixed hosts
 * need the fixed ports 9080 and 80.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;

/** lang.HttpClient and the services on it, against servers on 127.0.0.1 (host names from src/test/hosts). */
public class HttpServicesTest {

	/**
	 * Updated by every handler this test starts; each assertion reads it right after the call that
	 * caused the request.
	 */
	private Req last;

	/**
	 * Each handler answers every request with the same text; the return value is the port in use.
	 */
	private int serve(int port, String path, final String answer) throws IOException {
		return LocalHttp.serve(port, path, new LocalHttp.Answer() {
			public String answer(Req req) {
				last = req;
				return answer;
			}
		});
	}

	@Test
	public void httpClientGetAndPostSendTheParameters() throws Exception {
		int port = serve(0, "/echo", "ok");
		HttpClient hc = new HttpClient();
		hc.setUrl("http://127.0.0.1:" + port + "/echo");
		hc.Param.put("name", "中文 a&b");
		// The answer "ok" comes back from the client with "\n" after it.
		assertEquals("ok\n", hc.get(2000));
		assertEquals("GET", last.method);
		// Before setEncoding, the parameter is sent in GBK.
		assertEquals("中文 a&b", LocalHttp.form(last.query, "GBK").get("name"));

		hc.setEncoding("UTF-8");
		assertEquals("ok\n", hc.post(2000));
		assertEquals("POST", last.method);
		// After setEncoding("UTF-8"), POST sends the form in the body, URL-encoded as UTF-8 (the
		// space becomes "+").
		assertEquals("name=" + URLEncoder.encode("中文 a&b", "UTF-8"), last.body("ISO-8859-1"));
	}

	@Test
	public void smsGoesToTheGateway() throws Exception {
		// The SMS call has no URL argument, so the handler has to sit on the fixed port 9080.
		serve(9080, "/sms_send.jsp", "sent");
		assertEquals("sent\n", SMSUtil.sendSms("13800000000", "你好"));
		Map<String, String> q = LocalHttp.form(last.query, "GBK");
		assertEquals("13800000000", q.get("phone"));
		assertEquals("你好", q.get("con"));
	}

	@Test
	public void mailIsPostedAsGbkForm() throws Exception {
		int port = serve(0, "/mail", "1");
		String url = "http://127.0.0.1:" + port + "/mail";
		// Unlike HttpClient, the mail result has no "\n" added; the form is GBK, and HTML mail
		// carries mailType 1.
		assertEquals("1", EmailUtil.sendHtmlEmail("to@mail.example", "from@mail.example", "主题", "<b>正文</b>", "app1", url));
		Map<String, String> f = LocalHttp.form(last.body("ISO-8859-1"), "GBK");
		assertEquals("主题", f.get("subject"));
		assertEquals("<b>正文</b>", f.get("htmlMsg"));
		assertEquals("1", f.get("mailType"));
		assertEquals("app1", f.get("app"));

		EmailUtil.sendEmail("to@mail.example", "cc@mail.example", "f@mail.example", "s", "text", "app2", url, false);
		f = LocalHttp.form(last.body("ISO-8859-1"), "GBK");
		assertEquals("cc@mail.example", f.get("cc"));
		assertEquals("text", f.get("textMsg"));
		// A plain-text mail sends textMsg and cc, and no mailType field.
		assertFalse(f.containsKey("mailType"));
	}

	@Test
	public void jmsMessageIsSentInBase64() throws Exception {
		int port = serve(0, "/jms", "");
		assertTrue(JMSUtil.sendByJmsAgent("http://127.0.0.1:" + port + "/jms", "topic1", "消息"));
		Map<String, String> q = LocalHttp.form(last.query, "GBK");
		assertEquals("send", q.get("act"));
		assertEquals("topic1", q.get("topic"));
		assertEquals("base64", q.get("msg_type"));
		// The message is sent as Base64 of its UTF-8 bytes, with msg_type "base64".
		assertEquals("消息", new String(Base64.getDecoder().decode(q.get("msg")), "UTF-8"));
	}

	@Test
	public void dashboardAndOnlineCallTheirFixedHosts() throws Exception {
		serve(80, "/dashboard/webserv/input.do", "done");
		assertEquals("done\n", DashBoardUtil.reporetDailyInputValue("2026-12-10", "pv", 42));
		assertEquals("/dashboard/webserv/input.do", last.path);
		// The query has the fields itemName, date and value, in that order.
		assertEquals("itemName=pv&date=2026-12-10&value=42", last.query);

		serve(80, "/isonline.do", "{\"res\":\"1\"}");
		assertTrue(UserOnlineUtil.isOnline(7));
		assertEquals("id=7", last.query);
		serve(80, "/isonline.do", "{\"res\":\"0\"}");
		assertFalse(UserOnlineUtil.isOnline(7));
		serve(80, "/isonline.do", "not json");
		// The reply's "res" must be "1"; "0" or text that is not JSON both give false instead of
		// an exception.
		assertFalse(UserOnlineUtil.isOnline(7));
	}

	@Test
	public void uploadSendsTheFileAsMultipart() throws Exception {
		int port = serve(0, "/upload", "stored");
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), "file-bytes".getBytes("UTF-8"));
		assertEquals("stored", FileTool.uploadFileByHttp(file, "http://127.0.0.1:" + port + "/upload", "img", null));
		String body = last.body("UTF-8");
		// The file goes as multipart/form-data, in a part named by the field argument that carries
		// the file's own name.
		assertTrue(last.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(body.contains("name=\"img\"; filename=\"" + file.getName() + "\""));
		// The part's content comes after a blank line (CRLF CRLF) and is followed by CRLF and the
		// boundary.
		assertTrue(body.contains("\r\n\r\nfile-bytes\r\n--"));
		file.delete();
	}
}
