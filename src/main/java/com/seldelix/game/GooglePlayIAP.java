/*
 * Connects the game's purchase requests to Google Play In-app Billing through an IabHelper.
 * setupIAPOnCreate must run first: it stores the activity, publishes this instance in a static
 * field, and starts asynchronous setup. That setup saves the owned purchases as JSON text and
 * records ownership of the full-version SKU in default shared preferences. sendBuy maps an index
 * from 0 to 3 to a SKU and a request code and launches the purchase flow. The result returns
 * through onActivityResult to mPurchaseFinishedListener, which reports to GameLib.Buy and, for
 * gold SKUs, queries the inventory so the item can be consumed.
 */
package com.seldelix.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.seldelix.game.iap.util.IabHelper;
import com.seldelix.game.iap.util.IabResult;
import com.seldelix.game.iap.util.Inventory;
import com.seldelix.game.iap.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP implements NativeCalls{
	
    /**
     * Stays null until setupIAPOnCreate assigns it.
     */
    public static GooglePlayIAP googlePlayIAP = null;
    // Debug tag, for logging
    static final String TAG = "TheWarsII";
 
    // Debug mode
    static final Boolean DebugEnabled = false;
 
    // The helper object
    private IabHelper mHelper;
 
    // Request codes
    static final int RC_REQUEST_FULL = 10000;
    /**
     * Each buy index in sendBuy has its own request code, from 10000 for index 0 to 10003 for
     * index 3.
     */
    static final int RC_REQUEST_GOLD1 = 10001;
    static final int RC_REQUEST_GOLD2 = 10002;
    static final int RC_REQUEST_GOLD3 = 10003;
    
    // SKUs for our item
    static final String SKU_FULL = "com.deluxewarecom.thewarsiiintro.unlock";
    static final String SKU_GOLD1 = "com.deluxewarecom.thewarsiiintro.gold50000";
    static final String SKU_GOLD2 = "com.deluxewarecom.thewarsiiintro.gold150000";
    static final String SKU_GOLD3 = "com.deluxewarecom.thewarsiiintro.gold500000";
    
    /**
     * JSON text of all purchases, taken once during setup. It stays null if setup fails or the
     * query throws, and restore reads only this value.
     */
    private String arrayString;
    private SharedPreferences sp;
    
    // Does the user have the item
    private boolean isfullok = false;
    
    /**
     * Static so the UI-thread runnables and listeners can reach the activity.
     */
    static GameActivity gameActivity;
    
    /**
     * Sets sp and mHelper, which every other method uses, so it has to be called before them.
     */
    public void setupIAPOnCreate(GameActivity g) {
    	gameActivity = g;
    	googlePlayIAP = this;
    	sp = PreferenceManager.getDefaultSharedPreferences(g);
        // RSA public key provided by Google
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with 
        mHelper = new IabHelper(gameActivity, base64EncodedPublicKey);
 
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(DebugEnabled);
 
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Cleared first so that a failed setup leaves restore with nothing to replay.
                arrayString = null;
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                    
                } else {
                    // The setup was successful. Now we query for products we own.
                    Log.d(TAG, "In-app Billing is set up OK");
                    try {
                    	// If this throws, arrayString stays null and restore does nothing.
                    	arrayString = mHelper.getAllPurchases().toString();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Listener that's called when we finish querying the items we own
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (!result.isFailure()) {
                            	// The preference is written only when the full SKU is owned, so a
                            	// later query that does not find it never clears an earlier true.
                            	isfullok = inventory.hasPurchase(SKU_FULL);
                                if (isfullok){
                                	SharedPreferences.Editor editor = sp.edit();
                			        editor.putBoolean("isfullok_pref", true);
                			        editor.commit();
                                }
                            }
                        }
                    });
                    // Runs just after the inventory query starts, so isfullok may still be false
                    // here.
                    Log.d("Purchases: ", arrayString + isfullok);
                }
                
            }

        });
        
    }
    
    /**
     * Returns true if either the stored preference or the in-memory flag is set. For example, a
     * full version bought in an earlier session is found through the preference before the
     * inventory query finishes.
     */
    public boolean isFullPurchased(){
    	boolean isfullok_pref = sp.getBoolean("isfullok_pref", false);
    	if(isfullok_pref) return true;
    	return (isfullok == true);
    }
    
	void restore(){
        // Re-grant the full version if it is among the owned purchases
        
        try {
            // Skips parsing when the purchase list is empty.
            if(arrayString != null && !arrayString.equals("[]")) {
                JSONArray items = new JSONArray(arrayString);
                for (int i = 0 ; i < items.length(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    String itemName = json.getString("productId");
                    Log.e("To be restored:", " PRODUCT ID's "+itemName);
                    // Only the full SKU is granted again; gold entries are only logged.
                    if(itemName.equals(SKU_FULL)){
            	    	GameLib.Buy(0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing.
     */
    protected void onResume() {
    	
    }
     
    /**
     * Set by sendBuy just before it launches a flow, so a purchase failure knows which SKU it was
     * for.
     */
    String SKU_buy = null;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	String SKU = "";
        	// On failure purchase can be null; SKU then stays empty and none of the SKU branches
        	// below match.
        	if(purchase!=null){
        		SKU = purchase.getSku();
        		Log.i(TAG, SKU);
        	}
            if (result.isFailure()) {
                // Handle error
            	Log.i(TAG, "Buy Error");
            	Log.i(TAG, "Error purchasing: " + result+", responce = "+result.getResponse());
            	// Item already owned: consume it so it can be bought again
            	if(result.getResponse() == 7){
            		Log.i(TAG, "Buy Error consumeItem");
            		skuConsume = SKU_buy;
            		gameActivity.runOnUiThread(new Runnable() {
         			   public void run() {
         			     consumeItem();
         			   }
         			});
                }
            	GameLib.Buy(-1);
            	return;
            }else if (SKU.equals(SKU_GOLD1)){
            	// skuConsume must be set before consumeItem runs, because the inventory listener
            	// uses it to choose what to consume.
            	skuConsume = SKU_GOLD1;
            	Log.i(TAG, "Buy SKU_GOLD1 Complite");
            	gameActivity.runOnUiThread(new Runnable() {
				   public void run() {
				     consumeItem();
				   }
				});
            	// The gold is granted now, before the asynchronous consume finishes.
            	GameLib.Buy(1);  
            }else if (SKU.equals(SKU_GOLD2)){
            	skuConsume = SKU_GOLD2;
            	Log.i(TAG, "Buy SKU_GOLD2 Complite");
            	gameActivity.runOnUiThread(new Runnable() {
				   public void run() {
				     consumeItem();
				   }
				});
            	GameLib.Buy(2);    
            }else if (SKU.equals(SKU_GOLD3)){
            	skuConsume = SKU_GOLD3;
            	Log.i(TAG, "Buy SKU_GOLD3 Complite");
            	gameActivity.runOnUiThread(new Runnable() {
				   public void run() {
				     consumeItem();
				   }
				});
            	GameLib.Buy(3);
            }else if (SKU.equals(SKU_FULL)){
            	Log.i(TAG, "Buy SKU_FULL Complite");
            	// The full version is not consumed, so it remains owned and restore can find it
            	// again.
            	GameLib.Buy(0);
            }
         }
      };
      /**
       * The SKU waiting to be consumed. It is cleared at the end of each inventory result.
       */
      String skuConsume = null;
	  IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener 
	       = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result,
	                                             Inventory inventory) {
	           Log.i(TAG, "End consumeItem");
	           // A failed query only logs; the pending SKU is still cleared below.
	           if (result.isFailure()) {
	              Log.i(TAG, "Error consumeItem");
	              Log.i(TAG, "Error consumeItem: " + result+", responce = "+result.getResponse()+"skuConsume:"+skuConsume);
	           } else {
	        	  Log.i(TAG, "Ok consumeItem");
	        	  Log.i(TAG, "consumeItem "+skuConsume);
	        	  if (skuConsume.equals(SKU_GOLD1)){
	        		  Log.i(TAG, "consumeItem SKU_GOLD1");
	        		  try{
	        			  // If starting the consume throws, flagEndAsync clears the helper's busy
	        			  // state so later calls are not blocked.
	        			  mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD1),
	        					  mConsumeFinishedListener);
	        		  } catch (Exception e){
	        			  Log.i(TAG, "!!!!-1"+" consumeItem begin");
	        			  mHelper.flagEndAsync();
	        			  Log.i(TAG, "!!!!-1"+" consumeItem end");
	        		  }
	              }else if(skuConsume.equals(SKU_GOLD2)){
	            	  Log.i(TAG, "consumeItem SKU_GOLD2");
	            	  try{
	            		  mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD2),
	    	    				  mConsumeFinishedListener);
	            	  } catch (Exception e){
	            		  Log.i(TAG, "!!!!-2"+" consumeItem begin");
	            		  mHelper.flagEndAsync();
	            		  Log.i(TAG, "!!!!-2"+" consumeItem end");
	            	  }
	              }else if(skuConsume.equals(SKU_GOLD3)){
	            	  Log.i(TAG, "consumeItem SKU_GOLD3");
	            	  try{
	            		  mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD3),
	    	    				  mConsumeFinishedListener);
	            	  } catch (Exception e){
	            		  Log.i(TAG, "!!!!-3"+" consumeItem begin");
	            		  mHelper.flagEndAsync();
	            		  Log.i(TAG, "!!!!-3"+" consumeItem end");
	            	  }
			      }
	           }
	           // Cleared so that a later inventory result does not consume the same SKU again.
	           skuConsume = null;
	        }
	     };
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
       		  new IabHelper.OnConsumeFinishedListener() {
       			  // Only logs; the gold was already granted when the purchase finished.
       			  public void onConsumeFinished(Purchase purchase, IabResult result) {
	              if (result.isSuccess()) {
	            	 Log.i(TAG, "clickButton.setEnabled(true);");
	            	 
	              }
	           }
       };
    
	/**
	 * Returns whether the helper handled this result. false tells the caller to handle the request
	 * code itself.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	return false;
        }
        else {
            return true;
        }
    }
 
    // Starts the purchase flow for the selected item
    @Override
    public void sendBuy(int index) {
        // The same fixed payload is sent with every purchase.
        String payload = "token";
        int RC_REQUEST = 0;
        String SKU = "";
        // Cleared first so an index that is not valid leaves no old SKU behind.
        SKU_buy = null;
        switch (index) {
        	case 0:
        		RC_REQUEST = RC_REQUEST_FULL;
        		SKU = SKU_FULL;
        		break;
        	case 1:
        		RC_REQUEST = RC_REQUEST_GOLD1;
         		SKU = SKU_GOLD1;
         		break;
        	case 2:
        		RC_REQUEST = RC_REQUEST_GOLD2;
         		SKU = SKU_GOLD2;
         		break;
        	case 3:
       			RC_REQUEST = RC_REQUEST_GOLD3;
        		SKU = SKU_GOLD3;
        		break;
        	// Any index outside 0 to 3 returns without launching a flow or calling GameLib.Buy.
        	default:
        		return;
         	}
        
        		// If the helper is missing, nothing launches and no callback follows.
        		if (mHelper != null) try {
        			SKU_buy = SKU;
        			mHelper.launchPurchaseFlow(gameActivity, SKU,
            				RC_REQUEST, mPurchaseFinishedListener, payload);
                     } catch (IllegalStateException e1) {
                       // The helper throws IllegalStateException when it will not start a flow.
                       // The user is asked to retry, and flagEndAsync resets the helper so the
                       // retry can go ahead.
                       gameActivity.runOnUiThread(new Runnable() {
              			   public void run() {
              			     Toast.makeText(gameActivity.getBaseContext(), "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
              			   }
             			});
                       mHelper.flagEndAsync();
                     }
    }
    
    /**
     * Only starts the inventory query; the consume itself happens in mReceivedInventoryListener
     * using skuConsume.
     */
    public void consumeItem() {
    	Log.i(TAG, "Run consumeItem");
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    
    /**
     * No ads are shown; the call does nothing.
     */
    @Override
	public void showAD(int index) {
		
	}
    /**
     * Ignores index and replays only the snapshot from setup, so purchases made after setup are
     * not included.
     */
    @Override
	public void restorePurchase(int index) {
		restore();
	}
    
}
