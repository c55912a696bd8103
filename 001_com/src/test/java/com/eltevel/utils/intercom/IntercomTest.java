/*
 * Exchanges messages between two Intercom (or Intercom2) instances. The sender posts each Note as
 * JSON over HTTP to a local handler, and the handler passes it to the receiver's addReceiveMsg.
 * serve makes the first few posts fail so that the sender's retry can be seen. Both the handler
 * and the receive methods report into the shared queue got, and the tests read it with timed
 * polls.
 */
package com.eltevel.utils.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;

/** Messages between two servers: posted over HTTP to 127.0.0.1 and handed to the receiving side. */
public class IntercomTest {

	/**
	 * The public no-argument constructor and setter let ObjectMapper build a Note from the posted
	 * JSON.
	 */
	public static class Note extends InnerMsg {
		private String text;

		public Note() {
		}

		Note(String text) {
			this.text = text;
		}

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
	}

	/**
	 * Static and shared by every test; each entry is either the handler's "app:text:postNumber"
	 * record or a receive call's "received" text.
	 */
	static final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

	/** The receiving side's HTTP handler: fails the first posts, then hands each message on. */
	static String serve(final Object receiver, final int failures) throws IOException {
		// Counts every post, failed ones included, so with failures = 2 the first message
		// delivered is counted as post 3.
		final AtomicInteger posts = new AtomicInteger();
		// nanoTime gives each handler its own path, so handlers from different tests do not clash.
		String path = "/intercom" + System.nanoTime();
		// Port 0 is passed in, and the port actually used comes back from serve to build the URL.
		int port = LocalHttp.serve(0, path, new LocalHttp.Answer() {
			@SuppressWarnings("unchecked")
			public String answer(Req req) throws IOException {
				if (posts.incrementAndGet() <= failures) {
					throw new IllegalStateException("not yet");
				}
				// The body is read as ISO-8859-1, which keeps one char per byte, and form then
				// decodes the percent escapes as UTF-8.
				Map<String, String> form = LocalHttp.form(req.body("ISO-8859-1"), "UTF-8");
				Note note = new ObjectMapper().readValue(form.get("msg"), Note.class);
				got.add(form.get("app") + ":" + note.getText() + ":" + posts.get());
				// One handler serves both versions by casting to whichever class the receiver is.
				if (receiver instanceof Intercom) {
					((Intercom<Note>) receiver).addReceiveMsg(note);
				} else {
					((Intercom2<Note>) receiver).addReceiveMsg(note);
				}
				return "ok";
			}
		});
		return "http://127.0.0.1:" + port + path;
	}

	@Test
	public void messagesArePostedAndRetried() throws Exception {
		// The receiver's own URL (port 1) is never posted to; it only receives through
		// addReceiveMsg.
		Intercom<Note> receiver = new Intercom<Note>(10, "http://127.0.0.1:1/unused", "back") {
			public void receive(Note msg) {
				got.add("received " + msg.getText());
			}
		};
		Intercom<Note> sender = new Intercom<Note>(10, serve(receiver, 2), "app1") {
			public void receive(Note msg) {
			}
		};
		sender.addSendMsg(new Note("你好"));
		// Two failed posts and then success, so the record carries post number 3.
		assertEquals("app1:你好:3", got.poll(10, TimeUnit.SECONDS));
		assertEquals("received 你好", got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aFullQueueSaysSoAndAFailingReceiveWaitsBeforeItsRetry() throws Exception {
		// one send thread: it takes a message, fails on the closed port, puts it back and waits
		Intercom<Note> sender = new Intercom<Note>(1, 1000, 1000, "http://127.0.0.1:1/closed", "app3", 1, 1) {
			public void receive(Note msg) {
				throw new IllegalStateException("never handled");
			}
		};
		int queued = 0;
		// addSendMsg returns false once the queue is full; the loop stops at the first false.
		while (sender.addSendMsg(new Note("n" + queued))) {
			// At most two adds may succeed: one message waiting in the queue and one held by the
			// send thread; a third success fails the test.
			assertTrue("the queue holds one message", ++queued < 3);
		}
		final AtomicInteger tries = new AtomicInteger();
		Intercom<Note> receiver = new Intercom<Note>(10, 1000, 1000, "http://127.0.0.1:1/unused", "back", 1, 1) {
			public void receive(Note msg) {
				tries.incrementAndGet();
				throw new IllegalStateException("fails each time");
			}
		};
		receiver.addReceiveMsg(new Note("bad"));
		// Over one second, a receive that always throws may run at most twice, which shows that it
		// waits before each retry.
		Thread.sleep(1000);
		assertTrue(tries.get() + " tries", tries.get() <= 2);
	}

	@Test
	public void laterVersionRetriesThroughItsFailQueue() throws Exception {
		Intercom2<Note> receiver = new Intercom2<Note>(10, "http://127.0.0.1:1/unused", "back") {
			public void receive(Note msg) {
				got.add("received2 " + msg.getText());
			}
		};
		Intercom2<Note> sender = new Intercom2<Note>(10, serve(receiver, 2), "app2") {
			public void receive(Note msg) {
			}
		};
		sender.addSendMsg(new Note("second"));
		assertEquals("app2:second:3", got.poll(10, TimeUnit.SECONDS));
		assertEquals("received2 second", got.poll(5, TimeUnit.SECONDS));
		// After the delivery succeeds, nothing is left in the failed-send queue.
		assertEquals(0, sender.getSendMsgFailQueueSize());
	}
}
