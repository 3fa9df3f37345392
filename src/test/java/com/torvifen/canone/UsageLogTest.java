/*
 * Checks when CanOne's stored usage logs are pushed to the local server and which of them are
 * deleted afterwards. Logs written while a ToolsActivity runs are kept in log_table. Stopping the
 * screen queues a push on the push agent's looper, and runPushAgent runs it. The server's
 * acknowledgement decides which logs are deleted: all of them on "ok", all but the refused ids on
 * "ko", and none when the request fails.
 */
package com.torvifen.canone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.eldetec.ontrack.ToolsActivity;
import com.eldetec.ontrack.standin.WebServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
	private WebServiceStandIn server;

	@Before
	public void setUp() throws Exception {
		server = WebServiceStandIn.start();
		// Work already queued on the push agent runs here, so each test's request counts start
		// from its own steps.
		runPushAgent();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void runPushAgent() {
		// The agent's looper does not run on its own in the test, so queued pushes only happen
		// when it is idled here.
		shadowOf(CanOne.sPushAgent.getLooper()).idle();
	}

	private static List<String> storedIds() {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = CanOne.getDB().rawQuery("SELECT id FROM log_table ORDER BY time", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	/** A screen logs its state, an action is logged, and the screen stops: the last close pushes. */
	private ActivityController<ToolsActivity> useScreen() {
		ActivityController<ToolsActivity> screen = Robolectric.buildActivity(ToolsActivity.class).setup();
		CanOne.logAction("home_add_button");
		return screen;
	}

	@Test
	public void logsArePushedWhenTheLastScreenStopsAndDeletedOnOkAck() {
		ActivityController<ToolsActivity> screen = useScreen();
		List<String> ids = storedIds();
		// Setting up the screen and logging one action leave two rows.
		assertEquals(2, ids.size());
		runPushAgent();
		// While the screen is still running, no push is sent.
		assertEquals(0, server.getRequestCount());

		screen.pause().stop();
		runPushAgent();
		List<String> received = server.getReceivedLogIds();
		// Both lists are sorted because the server's receiving order need not match the time order
		// of storedIds.
		Collections.sort(ids);
		Collections.sort(received);
		assertEquals(ids, received);
		assertEquals(0, storedIds().size());
	}

	@Test
	public void refusedLogStaysStored() {
		ActivityController<ToolsActivity> screen = useScreen();
		List<String> ids = storedIds();
		// The server answers "ko" listing this id, so only the other log is taken and deleted.
		server.refuse(ids.get(0));

		screen.pause().stop();
		runPushAgent();
		assertEquals(Arrays.asList(ids.get(1)), server.getReceivedLogIds());
		assertEquals(Arrays.asList(ids.get(0)), storedIds());
	}

	@Test
	public void failedPushKeepsLogs() {
		ActivityController<ToolsActivity> screen = useScreen();
		// Set after the logs are written but before the stop, so the push goes to a path the
		// server answers with 404; that single request fails and both logs stay.
		System.setProperty("canone.server.url", server.getUrl() + "/missing");

		screen.pause().stop();
		runPushAgent();
		assertEquals(1, server.getRequestCount());
		assertEquals(2, storedIds().size());
	}
}
