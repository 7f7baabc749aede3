/*
 * An Application subclass that builds a Play Billing client and a Room database once at process
 * start, and exposes the database's DAO through a companion getter. An activity of type preserve
 * must call initializeActivityVariables first. That call stores the activity, which the purchase
 * callback and doText later read, and it sets the layout, loops a bundled video and wires a click
 * that starts the billing flow. Purchases for this package are acknowledged, and on OK the stored
 * activity's goTo is called.
 */
package modp.acks.crft14

import android.app.Application
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.room.Room

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import modp.acks.crft14.favestorage.SavedKeyDao
import modp.acks.crft14.favestorage.SavedKeysDb

class TwoPoundsOfShit : Application(), PurchasesUpdatedListener {
	companion object {
		/**
		 * Assigned in onCreate, so any savedKeyDao access before Application.onCreate throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var db: SavedKeysDb
		/**
		 * Asks db for the DAO on each access rather than caching it.
		 */
		val savedKeyDao: SavedKeyDao
			get() = db.savedKeyDao()
	}

	private val dbFile = "niggers.gay"
	lateinit var billingClient: BillingClient
	/**
	 * Set only by initializeActivityVariables, and onPurchasesUpdated and doText throw if they run
	 * before it.
	 */
	lateinit var startedActivity: preserve
	override fun onCreate() {
		super.onCreate()
		billingClient = BillingClient.newBuilder(applicationContext).enablePendingPurchases().setListener(this)
						.build()
		// allowMainThreadQueries lets DAO calls run on the UI thread without Room raising an
		// exception.
		db = Room.databaseBuilder(applicationContext, SavedKeysDb::class.java, dbFile)
						.allowMainThreadQueries()
						.build()
	}
	
	fun initializeActivityVariables(activity: preserve) {
		startedActivity = activity
		startedActivity.setContentView(R.layout.prouch_tessstst_aurre)
		val video = startedActivity.findViewById<VideoView>(R.id.q1)
		video.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.yoink}"))
		// Looping is set here because the MediaPlayer is only available once the video is
		// prepared.
		video.setOnPreparedListener { media ->
			media.isLooping = true
			video.start()
		}
		startedActivity.findViewById<ConstraintLayout>(R.id.rer).setOnClickListener {
			// A null skuDetails shows an error Toast instead of launching billing.
			if (startedActivity.skuDetails != null) {
				billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
					.setSkuDetails(startedActivity.skuDetails).build())
			} else {
				Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT).show()
			}
		}
	}
	
	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
		if (purchases != null) {
			for (purchase in purchases) {
				// Only purchases whose package matches this app are acknowledged.
				if (purchase.packageName == packageName) {
					billingClient.acknowledgePurchase(
						AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.purchaseToken).build()
					) {
						if (it.responseCode == BillingClient.BillingResponseCode.OK) {
							// goTo runs only after the acknowledgement returns OK.
							startedActivity.goTo()
						}
					}
				}
			}
		}
	}
	
	fun doText() {
		val t1 = startedActivity.findViewById<TextView>(R.id.t1)
		val t2 = startedActivity.findViewById<TextView>(R.id.t2)
		// This reads skuDetails without a null check, so it must be non-null here. Its price is
		// placed between string resources.
		t1.text = "${getString(R.string.op)} ${startedActivity.skuDetails.price} ${getString(R.string.hop)}"
		t2.text =
			"${getString(R.string.bhop)} ${startedActivity.skuDetails.price} ${getString(R.string.ibhop)} ${startedActivity.skuDetails.price} ${getString(
				R.string.sibhop
			)}"
	}
}
