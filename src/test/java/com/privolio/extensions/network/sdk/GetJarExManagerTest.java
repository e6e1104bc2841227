/*
 * Checks that GetJarExManager makes a GetJar context from its token and optional key, shows a page
 * for one consumable product, and turns the page's answer into a native callback. The @After hook
 * clears the static paying flag and releases the singleton, so each test starts unpaid.
 */
package com.privolio.extensions.network.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getjar.sdk.GetJarPage;
import com.privolio.extensions.BridgeTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GetJarExManagerTest extends BridgeTest {

	@After
	public void releaseGetJar() {
		GetJarPage.setPaying(false);
		if (GetJarExManager.getInstance(false) != null) {
			GetJarExManager.getInstance(false).getjarRelease();
		}
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void pageWithoutKeyAnswersUnpaidWithClose() {
		GetJarExManager gj = GetJarExManager.getInstance(true);
		// The expected log lacks "with public key", which createContext writes for any non-null
		// key, so an empty key must reach GetJar as null.
		gj.getjarInit("token-1", "");
		assertEquals(List.of("createContext token-1"), logs("GetJar"));
		// The logged price is 5, not 100, so the last argument becomes the page price.
		gj.getjarPurchase("gems_100", "Gems", "100 gems", 100, 5);
		assertTrue(logs("GetJar").contains("setConsumableProduct gems_100 Gems 100 gems 5"));
		assertTrue(printed().contains("nativeOnUIClosed()"));
		assertFalse(printed().contains("nativeOnPurchaseSucceeded"));
	}

	@Test
	public void payingPageWithKeyReportsThePurchase() {
		GetJarExManager gj = GetJarExManager.getInstance(true);
		gj.getjarInit("token-1", "key-1");
		assertEquals(List.of("createContext token-1 with public key"), logs("GetJar"));
		GetJarPage.setPaying(true);
		gj.getjarPurchase("gems_100", "Gems", "100 gems", 100, 5);
		assertTrue(printed(), printed().matches("(?s).*nativeOnPurchaseSucceeded\\(gems_100, gj-[^)]+\\).*"));
		assertFalse(printed().contains("nativeOnUIClosed"));
	}

	@Test
	public void releaseClearsTheCredentials() {
		GetJarExManager gj = GetJarExManager.getInstance(true);
		gj.getjarInit("token-1", "key-1");
		gj.getjarRelease();
		// Initializing again without new credentials makes no context.
		gj.initialize();
		assertEquals(List.of("createContext token-1 with public key"), logs("GetJar"));
		// The cleared token makes createContext throw, and initialize is expected to log that
		// exception.
		assertTrue(logs("GetJarExManager").stream().anyMatch(l -> l.startsWith("initialize Exception")));
	}
}
