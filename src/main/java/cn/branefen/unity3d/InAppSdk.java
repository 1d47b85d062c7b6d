package cn.branefen.unity3d;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class InAppSdk {
	private static InAppSdk instance = null;
	/**
	 * setupDone has three states: null means setup has not finished (or not started), false means
	 * setup failed, true means billing is ready. Buy reports each state with a different message.
	 */
	private Boolean setupDone;
	private static final String TAG = "OPENIAB_TAG";
	private boolean NeedDialog = false;

	public static InAppSdk getInstance() {
		if (instance == null) {
			instance = new InAppSdk();
		}
		return instance;
	}

	protected void initSdk() {
		// Setup runs again while setupDone is null or false. Init after a failure builds a new
		// helper, and so does a second Init before the first setup finishes.
		if (setupDone==null||!setupDone) {
			Log.d(TAG, "Creating IAB helper.");
			OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
					.setStoreSearchStrategy(2)
					.setVerifyMode(2)
					.addStoreKeys(InAppConfig.STORE_KEYS_MAP);
			mHelper = new OpenIabHelper(UnityPlayer.currentActivity,
					builder.build());
			mHelper.enableDebugLogging(true);
			Log.d(TAG, "Starting setup.");

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
					if (!result.isSuccess()) {
						setupDone = false; // ошибка инициализации
						complain("Problem setting up in-app billing: " + result);
						Unity3DCallback.doInitResultCallback(
								4,
								1,
								"init failed:" + result);
						return;
					}
					// Init success is reported before setupDone is set and before prices are
					// queried. A Pay callback sent before the price query returns has no price.
					Unity3DCallback.doInitResultCallback(
							4,
							0, "init ok:" + result);
					setupDone = true;
					// Queries with details for ProductList so checkProductListener can fill
					// STORE_PRICE_MAP.
					mHelper.queryInventoryAsync(true,
							InAppConfig.ProductList, checkProductListener);
				}
			});
		}
	}

	private IabHelper.QueryInventoryFinishedListener checkProductListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)  
		{   
      if (result.isFailure()) {  
          complain("Failed to query inventory: " + result);  
          return;
      }  
  
        // The map is rebuilt on every query. SKUs without details are left out, so later lookups
        // return null and JSONObject.put drops the "price" key.
        InAppConfig.STORE_PRICE_MAP=new HashMap<String,String>();
        for (int i=0;i<InAppConfig.ProductList.size();i++)
        {
        	String skuName = InAppConfig.ProductList.get(i);
			// 你填写的商品id
			String price = "";
			// A SKU without details throws inside this try and is only logged, so the remaining
			// products are still priced.
			try {
				price = inventory.getSkuDetails(skuName).getPrice();
				InAppConfig.STORE_PRICE_MAP.put(skuName, price);
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			}            	
		}
		}  
   };

	
	/**
	 * Restores owned purchases. Each owned SKU is sent to Unity as a successful Pay callback so
	 * unconsumed items can be granted. "orderId" carries the developer payload, which Buy set from
	 * the game's orderId.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			// The list is replaced, so purchases added earlier by the purchase listener are
			// dropped. Only entries in this list can be consumed.
			OwnedPurchaseList = new ArrayList<Purchase>();

			List<String> skus = inventory.getAllOwnedSkus();
			for (String sku : skus) {
				Purchase purchase = inventory.getPurchase(sku);
				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				String payload = purchase.getDeveloperPayload();
				OwnedPurchaseList.add(inventory.getPurchase(sku));
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("purchase", originalJson);
					jobj.put("signature", signature);
					jobj.put("orderId", payload);
					jobj.put("store", mHelper.getConnectedAppstoreName());
					jobj.put(
							"price",
							InAppConfig.STORE_PRICE_MAP.get(purchase
									.getSku()));
					Unity3DCallback.doPayCallback(4,
							0, jobj);
				} catch (Throwable e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}

				if (purchase != null && verifyDeveloperPayload(purchase)) {
				}

			}
			setWaitScreen(false);
		}
	};

	List<Purchase> OwnedPurchaseList = new ArrayList<Purchase>();
	/**
	 * On failure, Pay is reported with code 1 and the result text. A failed payload check sends no
	 * callback. On success, the purchase is added to OwnedPurchaseList before the callback so
	 * ConsumeFinish can find it.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				Unity3DCallback.doPayCallback(4,
						1, result.toString());
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}
			OwnedPurchaseList.add(purchase);
			Log.d(TAG, "Purchase successful.");
			try {
				// This SKU is only logged. The price lookup is keyed on purchase.getSku().
				String sku = SkuManager
						.getInstance()
						.getStoreSku(mHelper.getConnectedAppstoreName(),
								purchase.getSku());
				Log.d(TAG, "Sku=" + sku);
				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				String payload = purchase.getDeveloperPayload();

				JSONObject jobj = new JSONObject();
				jobj.put("purchase", originalJson);
				jobj.put("signature", signature);
				jobj.put("orderId", payload);
				jobj.put("store",
						mHelper.getConnectedAppstoreName());
				jobj.put("price",
						InAppConfig.STORE_PRICE_MAP.get(purchase.getSku()));
				Unity3DCallback.doPayCallback(4,
						0, jobj);
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * On success, the purchase is removed so a repeated Consume will not consume it again. On
	 * failure it stays in the list for a retry. Removal matches by equals.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				OwnedPurchaseList.remove(purchase);
			} else {
				complain("Error while consuming: " + result);
			}
			setWaitScreen(false);
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		try {
			String purchase = p.getOriginalJson();
			String signature = p.getSignature();
			JSONObject jobj = new JSONObject();
			jobj.put("purchase", purchase);
			jobj.put("signature", signature);
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}

		return true;
	}

	void setWaitScreen(boolean set) {

	}

	void complain(String message) {

		// Nothing in this class sets NeedDialog to true, so errors reach Unity only through
		// callbacks.
		if (NeedDialog) {
			Log.e(TAG, "**** TrivialDrive Error: " + message);
			if (AmazonAppstore.hasAmazonClasses()) {
				Toast.makeText(UnityPlayer.currentActivity,
						"Welcome back, Driver!", Toast.LENGTH_SHORT).show();
			} else {
				alert(message);
			}
		}
	}

	/**
	 * This creates a dialog, so it must run on the UI thread.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(
				UnityPlayer.currentActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	public OpenIabHelper mHelper;
	boolean mIsPremium = false;
	static final int RC_REQUEST = 10001;

	/**
	 * Runs on the main thread via Pay. orderId is passed as the developer payload and comes back
	 * as "orderId" in Pay callbacks. If setup is unfinished or failed, Unity gets no Pay callback.
	 */
	public void Buy(String sku, String orderId) {
		if (setupDone==null) {
			complain("Billing Setup is not completed yet");
		} else if (!setupDone) {
			complain("Billing Setup failed");
		} else {
			// if set to true, screen disappears while purchase completes
			setWaitScreen(true);
			mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku,
					RC_REQUEST, mPurchaseFinishedListener, orderId);
		}
	}

	/**
	 * Unity calls this from its own thread. Posting to the main looper starts the purchase flow on
	 * the UI thread.
	 */
	public static void Pay(final String sku,final String orderId)
	{
		Handler mainHandler =new Handler(Looper.getMainLooper()); 
		mainHandler.post(new Runnable(){ 
		@Override 
			public void run() { 
			Log.d(TAG, "Buy calling");
			getInstance().Buy(sku,orderId);
			Log.d(TAG, "Buy called");
		} 
		}); 
	}

	public static void Init()
	{
		Handler mainHandler =new Handler(Looper.getMainLooper()); 
		mainHandler.post(new Runnable(){ 
		@Override 
			public void run() { 
			InAppSdk.getInstance().initSdk();
		} 
		}); 
	}
	
	/**
	 * Runs on the caller's thread, unlike Pay and Init.
	 */
	public static void Consume(String productID) {
		getInstance().ConsumeFinish(productID);
	}

	/**
	 * Compares the store-specific SKU of each owned purchase with productID, so Unity must pass
	 * the store SKU. Every matching entry is consumed. No match does nothing and sends no
	 * callback.
	 */
	public void ConsumeFinish(String productID) {
		for (int i = 0; i < OwnedPurchaseList.size(); i++) {
			String sku = SkuManager.getInstance().getStoreSku(
					mHelper.getConnectedAppstoreName(),
					OwnedPurchaseList.get(i).getSku());
			if (sku.equals(productID)) {
				Log.d(TAG, "ConsumeFinish");
				mHelper.consumeAsync(OwnedPurchaseList.get(i),
						mConsumeFinishedListener);
			}
		}
	}

	/**
	 * Exceptions are only logged, including the NullPointerException thrown when Init has not
	 * created mHelper.
	 */
	public static void queryInventory() {
		try {
			getInstance().DoQueryInventory();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	public void DoQueryInventory() {
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
}
