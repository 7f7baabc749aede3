package modp.acks.crft14.screens

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import modp.acks.crft14.R
import modp.acks.crft14.screens.mainview.complacency

class AnimLoadingFargment :
    Fragment(R.layout.animloadingfragment),
    Animator.AnimatorListener {
    lateinit var animtxtview: TextView
    var shownSteps: Int = 0
    /**
     * Runs 0 to 6 over 3200 ms; the update listener adds one dot each time the integer step
     * changes.
     */
    val textAnim: ValueAnimator = ValueAnimator.ofInt(0, 6)
    var dotsBuffer = "."


    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        this.animtxtview = view.findViewById(R.id.loadingTitletext)

        textAnim.duration = 3200
        textAnim.addUpdateListener { animation: ValueAnimator ->
            Log.d("AVAL", animation.animatedValue.toString())
            val step = animation.animatedValue as Int
            // Append one more dot each time the animated step changes
            if (step != shownSteps) {
                this.animtxtview.text = getString(R.string.animloadingtitle) + this.dotsBuffer
                this.dotsBuffer += "."
                shownSteps++
            }
        }
        textAnim.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Paused in onPause, so a return to the app continues the animation instead of restarting
        // it past the counters, and it never ends while the activity is stopped.
        if (textAnim.isPaused) textAnim.resume() else textAnim.start()
    }

    override fun onPause() {
        super.onPause()
        textAnim.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners hold the old views and this fragment; they go before cancel, which would
        // otherwise report the end and navigate.
        textAnim.removeAllUpdateListeners()
        textAnim.removeAllListeners()
        textAnim.cancel()
    }

    override fun onAnimationStart(animation: Animator) {
    }

    /**
     * Navigation happens only when the animation ends, and this fragment's activity must be a
     * complacency or the cast throws.
     */
    override fun onAnimationEnd(animation: Animator) {
        (activity as complacency).navigateToMainContent()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
