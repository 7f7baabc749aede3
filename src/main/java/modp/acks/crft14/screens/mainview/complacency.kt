package modp.acks.crft14.screens.mainview

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import modp.acks.crft14.R
import modp.acks.crft14.TwoPoundsOfShit
import modp.acks.crft14.screens.AnimLoadingFargment
import modp.acks.crft14.screens.ListPickerFragment
import modp.acks.crft14.usecase.SharedViewModel
import modp.acks.crft14.utils.Extensions

class complacency : AppCompatActivity() {
    lateinit var sharedViewModel: SharedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is built before super.onCreate, which re-attaches the fragments restored
        // after a rotation, and before the loading fragment is added, so they can read it.
        startLoading()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // After a rotation the restored screens stay, so the loading screen is added only once.
        if (savedInstanceState == null) showAnimLoading()
    }

    private fun startLoading(){
        sharedViewModel = SharedViewModel(TwoPoundsOfShit.savedKeyDao, Extensions.getMods(this))
    }

    fun showAnimLoading () {
        supportFragmentManager.beginTransaction().add(R.id.mainFrame, AnimLoadingFargment()).commit()
    }

    fun navigateToMainContent(){
        // Replace removes the loading fragment from mainFrame instead of stacking the list on top
        // of it.
        supportFragmentManager.beginTransaction().replace(R.id.mainFrame, ListPickerFragment()).commit()
    }

    // Pops the current screen's own back stack before leaving the activity
    override fun onBackPressed() {
        // Only the first fragment's child manager is checked; its nested screens are popped one at
        // a time before the activity handles back.
        val fg = supportFragmentManager.fragments[0].childFragmentManager
        if (fg.backStackEntryCount > 0) {
            fg.popBackStack()
        } else {
            super.onBackPressed()
        }
    }




}
