package modp.acks.crft14

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric from the manifest's launcher and prints what its first screen
 * shows. Surefire's default includes miss this name: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        /** Starts the activity that the manifest names as launcher, as Android would. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // This is null, and !! throws, when the manifest declares no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() runs create, start, postCreate, resume and visible. The idle then flushes
            // the work those posted.
            val activity = Robolectric.buildActivity(launcher, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }
    }

    @Test
    fun start() {
        val activity = launch()
        println("Started ${activity.javaClass.name}; its screen:")
        show(activity.findViewById(android.R.id.content), "")
    }

    private fun show(view: View, indent: String) {
        // Views without an id hold NO_ID (-1). Only positive ids have a resource entry name.
        val id = if (view.id > 0) " " + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
    }
}
