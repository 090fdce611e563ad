/*
 * Unit tests for two security behaviours: password hashing through PwdEncryptor, and how
 * RegInfoStore reacts when its registration file is absent. The first test checks that "admin"
 * comes back unchanged and that other passwords become a signed decimal digit string. It also
 * checks that the static and instance paths agree and that an unknown class named under CLASS_KEY
 * falls back to returning the input.
 */
package com.zaldeza.security;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrinix.purview.data.UserInfoData;

public class SecurityTest {

	/**
	 * TemporaryFolder gives each test a fresh directory, so "none.rgs" under it cannot already
	 * exist.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordsAreHashedExceptTheDefault() {
		assertEquals("admin", new String(PwdEncryptor.encyptBySubClass("admin".toCharArray())));
		String once = new String(PwdEncryptor.encyptBySubClass("secret".toCharArray()));
		assertTrue(once, once.matches("-?[0-9]+"));
		assertEquals(once, new String(new PwdEncryptor().encyptPassword("secret".toCharArray())));
		assertNotEquals(once, new String(PwdEncryptor.encyptBySubClass("secret2".toCharArray())));
		System.setProperty(PwdEncryptor.CLASS_KEY, "no.such.Encryptor");
		try {
			assertEquals("secret", new String(PwdEncryptor.encyptBySubClass("secret".toCharArray())));
		} finally {
			// Clearing the property in finally stops the bogus class name from reaching other
			// tests that share the JVM's system properties.
			System.clearProperty(PwdEncryptor.CLASS_KEY);
		}
	}

	@Test
	public void registrationCheckRefusesWithoutRegistrationFile() throws Exception {
		File none = new File(tmp.getRoot(), "none.rgs");
		RegInfoStore store = new RegInfoStore(none);
		UserInfoData user = new UserInfoData();
		try {
			store.fetchRegisterInfo(user);
			fail();
		} catch (SecurityException expected) {
		}
		// The refused check must leave nothing behind: no expiry set on the user, no login count,
		// and no registration file created.
		assertNull(user.get("reg.expire"));
		assertNull(store.loginTimes(true));
		assertFalse(none.exists());
	}
}
