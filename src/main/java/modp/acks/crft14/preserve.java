/*
 * The launcher activity registers itself with the application, then connects the application's
 * billing client. Once setup succeeds, it asks for the details of a single in-app product. When
 * the store answers with at least one item, the first one goes into skuDetails, and the
 * application's doText runs on the UI thread to show the price. goTo starts complacency without
 * finishing this activity.
 */
package modp.acks.crft14;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;

import modp.acks.crft14.screens.mainview.complacency;

/**
 * The paywall: the launcher activity. It loads the one product's SkuDetails, shows its price
 * and opens the main screen once a purchase is acknowledged (TwoPoundsOfShit.onPurchasesUpdated).
 */
public class preserve extends AppCompatActivity {
    /**
     * The query's list holds only this id, so list.get(0) is the one match the code expects.
     */
    static final String PRODUCT_ID = "full_access";

    /** Null until the store answers; TwoPoundsOfShit checks it before launching the billing flow. */
    public SkuDetails skuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwoPoundsOfShit app = (TwoPoundsOfShit) getApplication();
        // doText is later called with no arguments, so the application works on the activity
        // handed over here.
        app.initializeActivityVariables(this);
        BillingClient billingClient = app.getBillingClient();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any setup code other than OK ends here: no query runs, skuDetails stays null and
                // nothing retries.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(PRODUCT_ID))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // runOnUiThread posts doText to the main thread, or runs it at once if the
                // callback already runs there.
                billingClient.querySkuDetailsAsync(params, (queryResult, list) -> {
                    // A null or empty list leaves skuDetails null, and the price text stays unset.
                    if (list != null && !list.isEmpty()) {
                        skuDetails = list.get(0);
                        runOnUiThread(app::doText);
                    }
                });
            }

            // A disconnection is ignored: nothing reconnects, and skuDetails keeps its last value.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Nothing finishes this activity after starting complacency, so it stays in the task below the
     * new screen.
     */
    public void goTo() {
        startActivity(new Intent(this, complacency.class));
    }
}
