/*
 * Checks that a request the web service refuses comes back from Services as a ServiceException
 * carrying the HTTP status. Each test starts a local server, which also sets the service URL
 * properties, and stops it afterwards.
 */
package com.eldetec.ontrack.v40.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldetec.ontrack.standin.WebServiceStandIn;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.impl.ClientInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.DeviceInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EMailSendRequestImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EnrolmentImpl;
import com.torvifen.lib.net.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private WebServiceStandIn server;

	@Before
	public void setUp() throws Exception {
		server = WebServiceStandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static EMailSendRequest request(String email) {
		// The server keeps enrolled addresses only in memory, and this address is never enrolled,
		// so its opt-out answers 404.
		return new EMailSendRequestImpl(new EnrolmentImpl(email, "password"),
				new ClientInfoImpl(1, "+0100", "Europe/Rome", "it_IT", new DeviceInfoImpl("15", "android", "model", "NULL", "dev-1")));
	}

	@Test
	public void refusedRequestRaisesItsHttpCode() throws Exception {
		Services services = new Services(RuntimeEnvironment.getApplication(), new RestClient());
		try {
			services.optout(request("nobody@example.com"));
			// Reached only if optout returns normally instead of throwing.
			fail();
		} catch (ServiceException e) {
			assertEquals(404, e.getErrorCode());
		}
	}
}
