/*
 * Starts the shared test server, logs in as admin and checks that the returned UserInfoData holds
 * module 10400005.
 */
package com.ralvolor.wms.server;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.purview.data.UserInfoData;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		WmsTestServer.start();
	}

	@Test
	public void loginReturnsTheUsersRights() {
		ObjectFromServlet ofs = WmsTestServer.login("admin", "admin");
		// On failure the returned value becomes the assertion message.
		assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
		assertTrue(((UserInfoData) ofs.getReturnedValue()).existsUserPurview("10400005"));
	}
}
