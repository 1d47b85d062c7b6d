/*
 * Drives InAppSdk's static entry points as the game would, and checks the JSON callbacks that
 * reach Unity on channel 4. OpenIabHelper's static flags decide whether store setup succeeds and
 * whether a purchase gets paid. Before each test the base class clears Unity's messages, and then
 * this class drops the plug-in's instance, empties the price map and resets both flags. That way
 * no state from one test leaks into the next.
 */
package cn.branefen.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.onepf.oms.OpenIabHelper;

public class InAppSdkTest extends UnityHostTest {
	@Before
	public void newPlugin() throws Exception {
		// InAppSdk keeps its instance in a static field, so clearing it through reflection leaves
		// each test with no plug-in from an earlier one.
		Field instance = InAppSdk.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Init writes prices into this static map, so a new map keeps one test's prices out of the
		// next.
		InAppConfig.STORE_PRICE_MAP = new HashMap<String, String>();
		// The store's flags are static as well, so both go back to setup succeeding and purchases
		// staying unpaid.
		OpenIabHelper.setStoreAvailable(true);
		OpenIabHelper.setPaying(false);
	}

	private static void init() throws Exception {
		InAppSdk.Init();
		// Code 0 means setup succeeded, and it must be the very first message, which is why
		// helpers count from 1.
		assertCallback(message(1), 4, "InitSDK", 0);
	}

	private static void assertPaid(JSONObject message, String sku, String orderId, String price) throws Exception {
		assertCallback(message, 4, "Pay", 0);
		JSONObject data = message.getJSONObject("data");
		assertEquals(sku, new JSONObject(data.getString("purchase")).getString("productId"));
		assertEquals(orderId, data.getString("orderId"));
		assertEquals("", data.getString("signature"));
		assertEquals("stand-in store", data.getString("store"));
		assertEquals(price, data.getString("price"));
	}

	@Test
	public void initReportsOkAndFetchesThePrices() throws Exception {
		InAppSdk.Init();
		JSONObject init = message(1);
		assertCallback(init, 4, "InitSDK", 0);
		assertTrue(init.getString("data").startsWith("init ok:"));
		// The prices only arrive with a later answer on the main looper, so the map is empty until
		// it has run.
		idle();
		assertEquals("0.99 USD", InAppConfig.STORE_PRICE_MAP.get("coins_100"));
		assertEquals("3.99 USD", InAppConfig.STORE_PRICE_MAP.get("coins_500"));
	}

	@Test
	public void payBeforeSetupOrAfterAFailedOneOnlyComplains() throws Exception {
		InAppSdk.Pay("coins_100", "order-1");
		idle();
		// With no Init before it, Pay reaches no store and sends Unity nothing.
		assertTrue(UnityPlayer.messages.isEmpty());

		OpenIabHelper.setStoreAvailable(false);
		InAppSdk.Init();
		JSONObject init = message(1);
		assertCallback(init, 4, "InitSDK", 1);
		assertTrue(init.getString("data").startsWith("init failed:"));
		InAppSdk.Pay("coins_100", "order-1");
		idle();
		// After a failed setup, Pay still sends nothing: the single message is the init failure.
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void paidPurchaseIsReported() throws Exception {
		init();
		OpenIabHelper.setPaying(true);
		InAppSdk.Pay("coins_500", "order-2");
		// The price comes from the map filled at Init: coins_500 is 3.99 USD there.
		assertPaid(message(2), "coins_500", "order-2", "3.99 USD");
	}

	@Test
	public void unpaidPurchaseIsRefused() throws Exception {
		init();
		// Paying was left false, so the store answers code 1, which the plug-in reports as a Pay
		// failure saying "not paid".
		InAppSdk.Pay("coins_100", "order-3");
		JSONObject pay = message(2);
		assertCallback(pay, 4, "Pay", 1);
		assertTrue(pay.getString("data").contains("not paid"));
	}

	@Test
	public void consumeDropsTheOwnedPurchase() throws Exception {
		init();
		OpenIabHelper.setPaying(true);
		InAppSdk.Pay("coins_100", "order-4");
		// Consumes the purchase message, so the count stands at 2 before Consume.
		message(2);
		InAppSdk.Consume("coins_100");
		idle();
		assertTrue(InAppSdk.getInstance().OwnedPurchaseList.isEmpty());
		InAppSdk.queryInventory();
		idle();
		// Still two messages: once consumed, the purchase is no longer owned, so the inventory
		// query has nothing to report.
		assertEquals(2, UnityPlayer.messages.size());
	}

	@Test
	public void queryInventoryRestoresOwnedPurchases() throws Exception {
		init();
		OpenIabHelper.setPaying(true);
		InAppSdk.Pay("coins_100", "order-5");
		message(2);
		InAppSdk.queryInventory();
		// The store kept the purchase as owned, so the query reports it again as a Pay callback
		// with the same order id and price.
		assertPaid(message(3), "coins_100", "order-5", "0.99 USD");
	}
}
