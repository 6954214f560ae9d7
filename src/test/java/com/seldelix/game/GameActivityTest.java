package com.seldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private Application app;
	private BillingServiceStandIn play;
	private GameActivity activity;

	@Before
	public void bindPlay() {
		// Logs also go to standard output; ShadowLog still keeps them for logged().
		ShadowLog.stream = System.out;
		// The list is static and shared by all tests, so it is emptied before each one.
		GameLib.bought.clear();
		app = RuntimeEnvironment.getApplication();
		play = new BillingServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
	}

	private GooglePlayIAP start() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return GooglePlayIAP.googlePlayIAP;
	}

	// The buyer answers Play's purchase dialog: pays for sku, or cancels when sku is null
	private void answer(String sku) throws Exception {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				sku == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, sku == null ? null : play.pay(sku));
		// Runs whatever the result posted, such as a consume.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String owned() {
		return play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString();
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag(GooglePlayIAP.TAG).stream().anyMatch(log -> log.msg.startsWith(message));
	}

	@Test
	public void startsWithNothingPaid() {
		GooglePlayIAP iap = start();
		assertTrue(logged("In-app Billing is set up OK"));
		assertFalse(iap.isFullPurchased());
		iap.restorePurchase(0);
		assertTrue(GameLib.bought.isEmpty());
	}

	@Test
	public void paidGoldPacksAreHandedOnAndConsumed() throws Exception {
		GooglePlayIAP iap = start();
		List<String> skus = Arrays.asList(GooglePlayIAP.SKU_GOLD1, GooglePlayIAP.SKU_GOLD2, GooglePlayIAP.SKU_GOLD3);
		for (int n = 1; n <= 3; n++) {
			iap.sendBuy(n);
			answer(skus.get(n - 1));
		}
		assertEquals(Arrays.asList(1, 2, 3), GameLib.bought);
		// Gold packs are expected to be consumed, leaving nothing owned.
		assertEquals("[]", owned());
	}

	@Test
	public void paidFullVersionIsHandedOnAndStaysOwned() throws Exception {
		start().sendBuy(0);
		answer(GooglePlayIAP.SKU_FULL);
		assertEquals(Arrays.asList(0), GameLib.bought);
		assertTrue(owned().contains(GooglePlayIAP.SKU_FULL));
	}

	@Test
	public void fullVersionPaidBeforeStartIsCheckedAndRestored() throws Exception {
		// Paid before the activity starts, so the inventory query made at setup sees it.
		play.pay(GooglePlayIAP.SKU_FULL);
		GooglePlayIAP iap = start();
		assertTrue(iap.isFullPurchased());
		iap.restorePurchase(0);
		assertEquals(Arrays.asList(0), GameLib.bought);
	}

	@Test
	public void cancelledOrAlreadyOwnedBuyFailsAndTheOwnedPackIsConsumed() throws Exception {
		GooglePlayIAP iap = start();
		iap.sendBuy(1);
		answer(null);
		// Owned outside the dialog, so getBuyIntent answers 7 and the next buy fails without
		// opening a dialog.
		play.pay(GooglePlayIAP.SKU_GOLD2);
		iap.sendBuy(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Each failed buy is expected to reach the game as -1.
		assertEquals(Arrays.asList(-1, -1), GameLib.bought);
		assertEquals("[]", owned());
	}

	@Test
	public void secondBuyWhileOneIsOpenAsksToRetryAndAnUnknownItemDoesNothing() throws Exception {
		GooglePlayIAP iap = start();
		// Index 9 is expected to open no dialog.
		iap.sendBuy(9);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		iap.sendBuy(1);
		// The first dialog is still open, so this buy is expected to be refused with the retry
		// toast.
		iap.sendBuy(2);
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		answer(GooglePlayIAP.SKU_GOLD1);
		assertEquals(Arrays.asList(1), GameLib.bought);
	}

	@Test
	public void withoutBillingServiceSetupFailsAndNothingIsOwned() {
		// bindService now returns false, so setup fails synchronously with response 3.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		GooglePlayIAP iap = start();
		assertTrue(logged("In-app Billing setup failed"));
		assertFalse(iap.isFullPurchased());
		iap.restorePurchase(0);
		iap.sendBuy(1);
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		assertTrue(GameLib.bought.isEmpty());
	}
}
