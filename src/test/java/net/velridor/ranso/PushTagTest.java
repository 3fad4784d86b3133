package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.nortavan.logpush.LogPush;
import net.nortavan.logpush.Settings;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Const;
import net.velridor.ranso.host.HostServers;
import net.velridor.ranso.host.PushServer;
import net.velridor.ranso.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PushTagTest {
	private PushServer server;

	@Before
	public void setUp() throws Exception {
		StartApp.host();
		server = HostServers.push;
	}

	/** Moves the worker's clock on, then waits in real time until done holds. */
	private static void after(long millis, BooleanSupplier done) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		StartApp.await(done);
	}

	private static String token(LogPush push) {
		push.flush();
		StartApp.await(() -> push.getToken() != null);
		return push.getToken();
	}

	/** Job 19: home's tags reach the push server with the fetched token at the periodic flush, features once a token exists, and a push-open intent at the launcher is reported. */
	@Test
	public void pushTags() throws Exception {
		StartApp.home();
		LogPush push = Common.LogPush;
		after(3000, () -> push.getToken() != null);
		String token = push.getToken();
		assertEquals(Const.LOGPUSH_APPLICATION_ID, server.applicationIdOf(token));
		after(7000, () -> server.hasFeatures(token));
		after(60000, () -> !server.tags(token).isEmpty());
		assertEquals(Map.of("period", "リセット期", "period_days", "1", "cycle", "28"), server.tags(token));
		StartApp.launch(new Intent().putExtra("logpush", "{\"push_token\":\"p1\"}"));
		StartApp.await(() -> !server.opens(token).isEmpty());
		assertEquals(List.of("p1"), server.opens(token));
	}

	/** The tag name rule: empty, too long or non-word names are dropped with a warning, a 64-character one is sent. */
	@Test
	public void tagNameRule() throws Exception {
		LogPush push = Common.LogPush;
		String token = token(push);
		String longest = "a_1".repeat(21) + "Z";
		push.setTag("").setTag(longest + "b", "x").setTag("program.a", 1).setTag(longest, 1).flush();
		StartApp.await(() -> !server.tags(token).isEmpty());
		assertEquals(Map.of(longest, "1"), server.tags(token));
		assertEquals(3, ShadowLog.getLogsForTag("LogPush.LogPushBase").size());
	}

	/** A null value deletes a tag at the next flush; the name-only and Date forms send "" and ISO 8601 text. */
	@Test
	public void deletion() throws Exception {
		LogPush push = Common.LogPush;
		String token = token(push);
		push.setTag("a", "1").setTag("b").setTag("c", new Date(86400000L)).flush();
		StartApp.await(() -> server.tags(token).size() == 3);
		assertEquals(Map.of("a", "1", "b", "", "c", "1970-01-02T00:00:00Z"), server.tags(token));
		push.setTag("a", (String) null).flush();
		StartApp.await(() -> server.tags(token).size() == 2);
		assertEquals(Map.of("b", "", "c", "1970-01-02T00:00:00Z"), server.tags(token));
	}

	/** A send that fails (push server unreachable) keeps its changes for the next flush. */
	@Test
	public void failedSendKeepsChanges() throws Exception {
		LogPush push = Common.LogPush;
		String token = token(push);
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			push.setTag("a", "1").flush();
			StartApp.await(() -> !ShadowLog.getLogsForTag("LogPush.lib.SendTagTask").isEmpty());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(server.tags(token).isEmpty());
		push.flush();
		StartApp.await(() -> !server.tags(token).isEmpty());
		assertEquals(Map.of("a", "1"), server.tags(token));
	}

	/** A stored token issued for another application id does not count: the app fetches its own before sending. */
	@Test
	public void tokenOfAnotherApplicationId() throws Exception {
		String other = token(LogPush.start(new Settings(RuntimeEnvironment.getApplication(), "other")));
		LogPush push = Common.LogPush;
		assertNull(push.getToken());
		push.setTag("a", "1");
		String token = token(push);
		assertNotEquals(other, token);
		assertEquals(Const.LOGPUSH_APPLICATION_ID, server.applicationIdOf(token));
		push.flush();
		StartApp.await(() -> !server.tags(token).isEmpty());
		assertEquals(Map.of("a", "1"), server.tags(token));
		assertTrue(server.tags(other).isEmpty());
	}
}
