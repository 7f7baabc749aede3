/*
 * Robolectric tests of the paywall. Each test starts the app through StartApp.launch, so the
 * activity comes from the manifest's launcher, and the cast proves that launcher is preserve. The
 * tests never wait for the store: they set skuDetails from JSON and call the application's doText
 * and onPurchasesUpdated directly, then read views by id, toasts and started intents.
 */
package modp.acks.crft14

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import modp.acks.crft14.screens.mainview.complacency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    /**
     * RuntimeEnvironment returns the same application the activity used in onCreate, so doText
     * here writes into the launched activity.
     */
    private val app = RuntimeEnvironment.getApplication() as TwoPoundsOfShit

    /**
     * The cast throws ClassCastException if the manifest's launcher is not preserve.
     */
    private fun launch() = StartApp.launch() as preserve

    @Test
    fun launcherIsPaywallWithVideoAndBuyArea() {
        val activity = launch()
        val video = activity.findViewById<VideoView>(R.id.q1)
        assertEquals("android.resource://modp.acks.crft14/${R.raw.yoink}", shadowOf(video).videoURIString)
        assertTrue(activity.findViewById<ConstraintLayout>(R.id.rer).isShown)
        // The store query has not filled skuDetails even after launch idles the main looper.
        assertNull(activity.skuDetails)
    }

    @Test
    fun doTextWritesThePrice() {
        val activity = launch()
        // doText reads the price "$2.49" from this JSON. In a Kotlin raw string, a "$" followed by
        // a digit is not a template, so it stays literal.
        activity.skuDetails = SkuDetails(
            """{"productId":"full_access","type":"inapp","price":"$2.49","price_amount_micros":2490000,"price_currency_code":"USD"}"""
        )
        app.doText()
        // The one price fills both texts: once in t1 and twice in t2.
        assertEquals("Unlock every mod for $2.49 only", activity.findViewById<TextView>(R.id.t1).text.toString())
        assertEquals(
            "Full access costs $2.49 once: pay $2.49 and keep it for good.",
            activity.findViewById<TextView>(R.id.t2).text.toString()
        )
    }

    @Test
    fun buyWithoutSkuDetailsToastsError() {
        // With skuDetails still null, clicking rer takes the error path that shows the "Error"
        // toast.
        launch().findViewById<ConstraintLayout>(R.id.rer).performClick()
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unacknowledgedPurchaseStaysOnPaywallAndGoToOpensMainScreen() {
        val activity = launch()
        // A purchase built from JSON with purchaseState 0 for the full_access product.
        val purchase = Purchase(
            """{"orderId":"o1","packageName":"modp.acks.crft14","productId":"full_access","purchaseToken":"t1","purchaseState":0}""",
            "signature"
        )
        app.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(purchase)
        )
        // This runs anything the callback posted to the main thread before checking that no
        // activity was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // goTo is called by hand to check its intent on its own, apart from the purchase path.
        activity.goTo()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(complacency::class.java.name, next.component!!.className)
    }
}
