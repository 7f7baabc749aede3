/*
 * Robolectric tests of complacency: the loading animation, the mod list from Extensions.getMods,
 * favourites kept through TwoPoundsOfShit.savedKeyDao, the details fragment, and the install flow.
 * The tests move the main looper's clock by hand, and they poll with idleUntil wherever work runs
 * off the main thread. DAO reads run inside runBlocking. Most tests start from openList, which
 * waits past the loading screen until three rows exist; openDetails then clicks one row and takes
 * the details fragment from the list fragment's child manager.
 */
package modp.acks.crft14.screens

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import modp.acks.crft14.R
import modp.acks.crft14.TwoPoundsOfShit
import modp.acks.crft14.favestorage.SavedKey
import modp.acks.crft14.screens.mainview.complacency
import modp.acks.crft14.utils.Extensions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: complacency
    private lateinit var controller: ActivityController<complacency>

    /**
     * This advances the paused main looper's clock by ms and runs whatever falls due, so timed
     * posts and animations move without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the background threads work and the main looper's clock run until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 1000 rounds of 10 ms looper time plus 2 ms of real sleep, so about 10 s of looper
        // time. Idling the looper never waits for other threads, so the real sleep gives database
        // work time to finish.
        repeat(1000) {
            idleFor(10)
            if (done()) return
            Thread.sleep(2)
        }
        fail("timed out")
    }

    /**
     * This reads the DAO directly and keeps only the primeIds as a set, so order and duplicates
     * don't matter.
     */
    private fun saved() = runBlocking { TwoPoundsOfShit.savedKeyDao.getSaved() }.map { it.primeId }.toSet()

    private fun recycler() = activity.findViewById<RecyclerView>(R.id.modsRecycler)

    /**
     * Only rows attached to the RecyclerView count, so waiting for childCount == 3 means all three
     * mods are laid out.
     */
    private fun rows() = (0 until recycler().childCount).map { recycler().getChildAt(it) }

    private fun titles() = rows().map { it.findViewById<TextView>(R.id.modslisttitle).text.toString() }

    /**
     * Stars are compared by the resource id their background drawable was created from, as
     * Robolectric's shadow records it.
     */
    private fun star(view: View) = shadowOf(view.background).createdFromResId

    private fun openList() {
        controller = Robolectric.buildActivity(complacency::class.java).setup()
        activity = controller.get()
        // 3300 ms passes the 3200 ms loading time checked below; then the test polls until the
        // rows are attached.
        idleFor(3300)
        idleUntil { recycler().childCount == 3 }
    }

    private fun openDetails(position: Int): ModDetailInfoFrament {
        openList()
        rows()[position].performClick()
        // idleFor(0) runs the transaction the click posted without moving the clock.
        idleFor(0)
        // fragments[0] is the list fragment; the details fragment sits in that fragment's child
        // manager, in nestedFragmentHolder, not in the activity's.
        val list = activity.supportFragmentManager.fragments[0]
        return list.childFragmentManager.findFragmentById(R.id.nestedFragmentHolder) as ModDetailInfoFrament
    }

    @Test
    fun loadingShowsGrowingDotsFor3200msThenTheList() {
        // Without visible() the window isn't shown yet, so the loading fragment is in place and
        // the watcher can be attached before any frame changes the text.
        val controller = Robolectric.buildActivity(complacency::class.java).create().start().resume()
        activity = controller.get()
        assertTrue(activity.supportFragmentManager.fragments[0] is AnimLoadingFargment)
        val started = SystemClock.uptimeMillis()
        val shown = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.loadingTitletext).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown.add(s.toString()) }
        })
        // Robolectric runs the animation's frames as the window shows, moving its clock along.
        controller.visible()
        idleFor(0)
        // The text changes six times in order, from "Loading." with one dot to "Loading......"
        // with six.
        assertEquals((1..6).map { "Loading" + ".".repeat(it) }, shown)
        // At least 3200 ms of looper clock passed before the list fragment replaced the loading
        // one.
        assertTrue(SystemClock.uptimeMillis() - started >= 3200)
        assertTrue(activity.supportFragmentManager.fragments[0] is ListPickerFragment)
    }

    @Test
    fun leavingTheAppOrTheLoadingScreenEarlyDoesNotCrash() {
        // Frames follow the clock in steps, so the animation can be left halfway.
        ShadowChoreographer.setPaused(true)
        // Each call moves the clock 10 ms so frames come one at a time; for example, steps(1000)
        // makes 100 calls.
        val steps = { ms: Int -> repeat(ms / 10) { idleFor(10) } }
        controller = Robolectric.buildActivity(complacency::class.java).setup()
        steps(1000)
        // The app is left 1000 ms into the animation and stays stopped for 4000 ms.
        controller.pause().stop()
        steps(4000)
        controller.restart().resume()
        steps(1000)
        // After 6000 ms of looper time in all, loading still shows, so the stopped stretch did not
        // finish it; 2500 ms more brings the list.
        assertTrue(controller.get().supportFragmentManager.fragments[0] is AnimLoadingFargment)
        steps(2500)
        assertTrue(controller.get().supportFragmentManager.fragments[0] is ListPickerFragment)

        // This second run destroys the activity mid-animation; the test passes if nothing throws
        // during the next 4000 ms.
        controller = Robolectric.buildActivity(complacency::class.java).setup()
        steps(1000)
        controller.pause().stop().destroy()
        steps(4000)
    }

    @Test
    fun rotationKeepsOneListAndTheOpenDetails() {
        openDetails(1)
        // recreate rebuilds the activity as a rotation would, so the rows must be awaited again.
        activity = controller.recreate().get()
        idleUntil { recycler().childCount == 3 }
        // One top-level fragment shows the restored list was not added a second time.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertEquals("Forest Animals", activity.findViewById<TextView>(R.id.fragmenttitle).text.toString())
        // The top block still closes the restored details, and afterwards the title view is gone.
        activity.findViewById<View>(R.id.topmanublock).performClick()
        idleFor(0)
        assertTrue(activity.findViewById<View>(R.id.fragmenttitle) == null)
    }

    @Test
    fun getModsKeepsFileOrderAndFields() {
        val mods = Extensions.getMods(app)
        // Ids follow the order of the entries in the file: 0, 1, 2.
        assertEquals(listOf(0, 1, 2), mods.map { it.id })
        with(mods[1]) {
            assertEquals("Forest Animals", name)
            assertEquals("Adds deer, foxes and owls to every forest.", shortDesc)
            assertEquals("animals.png", pictureResource)
            assertEquals("animals.mcaddon", fileResource)
            // getMods reports isFavourite false here, even though other tests save key 1.
            assertFalse(isFavourite)
        }
    }

    @Test
    fun listShowsEveryModWithItsSavedStar() {
        // The key is saved before the list opens, so the list must read it on load; id 1 is the
        // second mod.
        runBlocking { TwoPoundsOfShit.savedKeyDao.insert(SavedKey(1)) }
        openList()
        assertEquals(listOf("Stone Castle", "Forest Animals", "Ocean Textures"), titles())
        val row = rows()[0]
        assertEquals(
            "A walled castle with towers and a keep, ready to explore.",
            row.findViewById<TextView>(R.id.modslistdec).text.toString()
        )
        assertNotNull(row.findViewById<ImageView>(R.id.modlistitemimage).drawable)
        // Only row 1, the saved one, shows the selected star.
        assertEquals(
            listOf(R.drawable.ic_deselectedstar, R.drawable.ic_selectedstar, R.drawable.ic_deselectedstar),
            rows().map { star(it.findViewById(R.id.modlistitemfave)) }
        )
    }

    @Test
    fun starsAndTabsKeepFavourites() {
        openList()
        rows()[0].findViewById<View>(R.id.modlistitemfave).performClick()
        // The test waits for both the database write and the redrawn star, since they finish at
        // different times.
        idleUntil { saved() == setOf(0) && star(rows()[0].findViewById(R.id.modlistitemfave)) == R.drawable.ic_selectedstar }
        rows()[0].findViewById<View>(R.id.modlistitemfave).performClick()
        idleUntil { saved().isEmpty() }
        rows()[2].findViewById<View>(R.id.modlistitemfave).performClick()
        idleUntil { saved() == setOf(2) }

        val mods = activity.findViewById<TextView>(R.id.bottomnavmods)
        val faves = activity.findViewById<TextView>(R.id.bottomnavfaves)
        // The faves tab lists only saved mods, so only mod 2 remains.
        faves.performClick()
        idleUntil { titles() == listOf("Ocean Textures") }
        // The chosen tab turns white and the other takes textmenucolor.
        assertEquals(app.getColor(R.color.white), faves.currentTextColor)
        assertEquals(app.getColor(R.color.textmenucolor), mods.currentTextColor)

        // Unstarring inside the faves tab deletes the key and drops the row from this list.
        rows()[0].findViewById<View>(R.id.modlistitemfave).performClick()
        idleUntil { saved().isEmpty() && titles().isEmpty() }

        // Going back to the mods tab lists all three again and swaps the tab colours.
        mods.performClick()
        idleUntil { titles().size == 3 }
        assertEquals(app.getColor(R.color.white), mods.currentTextColor)
        assertEquals(app.getColor(R.color.textmenucolor), faves.currentTextColor)
    }

    @Test
    fun detailsShowTheModAndCloseByTopBlockOrBack() {
        val details = openDetails(1)
        assertEquals("Forest Animals", activity.findViewById<TextView>(R.id.fragmenttitle).text.toString())
        assertEquals(
            "Adds deer, foxes and owls to every forest.",
            activity.findViewById<TextView>(R.id.fragmentdesctitle).text.toString()
        )
        assertNotNull(activity.findViewById<ImageView>(R.id.fragmentimage).drawable)
        val star = activity.findViewById<View>(R.id.fragmentfavebutton)
        star.performClick()
        idleUntil { saved() == setOf(1) }
        // The details star switches to selected once the key is saved.
        assertEquals(R.drawable.ic_selectedstar, star(star))

        activity.findViewById<View>(R.id.topmanublock).performClick()
        idleFor(0)
        // Clicking the top block removes the details fragment itself, not just its views.
        assertFalse(details.isAdded)

        rows()[0].performClick()
        idleFor(0)
        // The first back closes the details without finishing; the second finishes the activity.
        activity.onBackPressed()
        idleFor(0)
        assertTrue(activity.findViewById<View>(R.id.fragmenttitle) == null)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installCopiesTheModThenOpensItInTheGameOrTheStore() {
        // With the permission granted, no request is made and the click goes straight to copying.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openDetails(0)
        val button = activity.findViewById<Button>(R.id.fragmentmodbutton)
        button.performClick()
        // The text changes at once on click, then switches to intl_btn_txt only after at least
        // 3200 ms of looper time.
        assertEquals(app.getString(R.string.processbuttontext), button.text.toString())
        val clicked = SystemClock.uptimeMillis()
        idleUntil { button.text.toString() == app.getString(R.string.intl_btn_txt) }
        assertTrue(SystemClock.uptimeMillis() - clicked >= 3200)
        // The copy in the external files dir must match the asset chorba/castle.mcworld byte for
        // byte.
        val original = app.assets.open("chorba/castle.mcworld").use { it.readBytes() }
        assertTrue(File(app.getExternalFilesDir(null), "castle.mcworld").readBytes().contentEquals(original))

        // Once installed, the same button sends ACTION_VIEW for a content URI, aimed at the
        // pack_mn package.
        button.performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(app.getString(R.string.pack_mn), sent.`package`)
        assertEquals("content://modp.acks.crft14.tripper/mods/castle.mcworld", sent.data.toString())

        // Without the game app the store page opens instead.
        shadowOf(app).checkActivities(true)
        // checkActivities makes startActivity need a matching activity. The game intent has none,
        // while this mrk_url intent is given one, so the store page is what opens.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.mrk_url)))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        button.performClick()
        // Only the data URI is compared, not the action or component.
        assertEquals(store.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun refusedPermissionToasts() {
        openDetails(0)
        // No grant this time, so the click asks for WRITE_EXTERNAL_STORAGE.
        activity.findViewById<Button>(R.id.fragmentmodbutton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The denial is fed back by hand with the request's own code; the toast then shows fggfg.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        idleFor(0)
        assertEquals(app.getString(R.string.fggfg), ShadowToast.getTextOfLatestToast())
    }
}
