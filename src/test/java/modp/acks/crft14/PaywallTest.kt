package modp.acks.crft14

import android.view.View
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @Test
    fun launcherShowsVideoAndBuyArea() {
        val activity = Robolectric.buildActivity(preserve::class.java).setup().get()
        assertNotNull(activity.findViewById<VideoView>(R.id.q1))
        assertEquals(View.VISIBLE, activity.findViewById<ConstraintLayout>(R.id.rer).visibility)
    }
}
