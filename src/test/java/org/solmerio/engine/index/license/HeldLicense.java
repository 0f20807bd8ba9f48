package org.solmerio.engine.index.license;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Test helper: lets the {@link LicenseManager} of the test's process hold the licence it would hold after a valid
 * check (of the languages given, all if none; a day on either side of now), so that a test begins behind the licence's
 * language and connector checks. No key and no file: the licence exists only in the test's process, until
 * {@link #release()}.
 */
public final class HeldLicense {

	/** Lets the licence manager hold a valid licence for the languages (all if none are given). */
	public static void hold(ELanguage... languages) throws ReflectiveOperationException {
		long now = System.currentTimeMillis();
		set(new License("test", new Date(now - 86_400_000L), new Date(now + 86_400_000L), 100, false,
				Set.of(languages), "test"));
	}

	/** Lets the licence manager hold no licence again, as without a licence file. */
	public static void release() throws ReflectiveOperationException {
		set(null);
	}

	/** Sets the held licence; the licence file (absent in tests) counts as read, so the licence is kept. */
	private static void set(License license) throws ReflectiveOperationException {
		LicenseManager manager = LicenseManager.getInstance();
		synchronized (manager) {
			manager.getLicense();
			Field field = LicenseManager.class.getDeclaredField("license");
			field.setAccessible(true);
			field.set(manager, license);
		}
	}
}
