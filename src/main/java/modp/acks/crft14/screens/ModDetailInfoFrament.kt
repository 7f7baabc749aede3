/*
 * Shows one mod's name, short description, picture and favourite star, all read from a ModElement
 * kept in the fragment arguments. The star hands a copy of the mod to the parent
 * ListPickerFragment and flips the local flag and icon. The main button checks the write-storage
 * permission and requests it if needed. Once the permission is granted, it copies the mod's asset
 * into the app's external files directory, then rewires itself to export that file. Export relies
 * on the copy running first, because modFile is assigned only there.
 */
package modp.acks.crft14.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.imageview.ShapeableImageView

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import modp.acks.crft14.R
import modp.acks.crft14.model.ModElement
import modp.acks.crft14.utils.Extensions

class ModDetailInfoFrament() : Fragment(R.layout.moddetailfragmentlayout) {
    // The mod travels in the arguments, so the fragment manager can rebuild this screen after a
    // rotation or process restart.
    constructor(modElement: ModElement) : this() {
        arguments = Bundle().apply { putSerializable("modElement", modElement) }
    }
    /**
     * Read on first use: requireArguments throws if the fragment was built without the ModElement
     * constructor.
     */
    private val modElement: ModElement by lazy { requireArguments().getSerializable("modElement") as ModElement }
    /**
     * Assigned on the IO thread in downloadProcess; copyFileFromAndTo and createModIntent both
     * read it afterwards.
     */
    lateinit var modFile: File

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 2032 must match the request code passed in requestStoragePermission.
        if (requestCode == 2032) {
            // The download runs only if no requested permission was denied, and an empty result
            // array also counts as granted.
            if(!grantResults.contains(PackageManager.PERMISSION_DENIED))
            {
                downloadProcess()
            }
            else
            {
                showtoast()
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Both helpers call requireView, so they can only run from this point on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fillData()
        setClicks()
    }

    private fun setClicks() {
        requireView().findViewById<ImageView>(R.id.fragmentfavebutton).setOnClickListener {
            // The copy keeps the state before the tap, and the local flag becomes its opposite.
            // For example, if isFavourite is false, the parent receives false, then the flag turns
            // true and the star shows as selected.
            val toTransfer = modElement.copy()
            (parentFragment as ListPickerFragment).onFaveClicked(toTransfer)
            modElement.isFavourite = !toTransfer.isFavourite
            context?.let { fragmentContext ->
                requireView().findViewById<ImageView>(R.id.fragmentfavebutton).background =
                    if (!modElement.isFavourite) ContextCompat.getDrawable(
                        fragmentContext,
                        R.drawable.ic_deselectedstar
                    ) else ContextCompat.getDrawable(
                        fragmentContext,
                        R.drawable.ic_selectedstar
                    )

            }
        }


        //Back to main Frag
        requireView().findViewById<LinearLayout>(R.id.topmanublock)
            .setOnClickListener { parentFragment?.childFragmentManager?.popBackStack() }

        requireView().findViewById<Button>(R.id.fragmentmodbutton).setOnClickListener {

            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                downloadProcess()
            } else {
                requestStoragePermission()
            }

        }
    }

    private fun requestStoragePermission() {
        // The user's answer arrives in onRequestPermissionsResult under this same code.
        requestPermissions(
            Array(1) { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            2032
        )
    }

    private fun fillData() {
        requireView().findViewById<TextView>(R.id.fragmentdesctitle).text = modElement.shortDesc
        requireView().findViewById<TextView>(R.id.fragmenttitle).text = modElement.name
        context?.let { fragmentContext ->
            requireView().findViewById<ShapeableImageView>(R.id.fragmentimage)
                .setImageBitmap(
                    Extensions.getBitmapFromAsset(
                        fragmentContext,
                        modElement.pictureResource
                    )
                )
        }
        // Not favourite shows the deselected star, and favourite shows the selected one, matching
        // the toggle in setClicks.
        context?.let { fragmentContext ->
            requireView().findViewById<ImageView>(R.id.fragmentfavebutton).background =
                if (!modElement.isFavourite) ContextCompat.getDrawable(
                    fragmentContext,
                    R.drawable.ic_deselectedstar
                ) else ContextCompat.getDrawable(fragmentContext, R.drawable.ic_selectedstar)
        }
    }

    private fun downloadProcess() {
        val modButton = requireView().findViewById<Button>(R.id.fragmentmodbutton)
        // Set on the main thread before the coroutine starts, so the label changes right after the
        // tap.
        modButton.text = getString(R.string.processbuttontext)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The target is named after fileResource. createNewFile leaves an existing file in
                // place, and the copy's output stream then truncates it.
                modFile = File(context!!.getExternalFilesDir(null), modElement.fileResource)
                modFile.createNewFile()
                copyFileFromAndTo()
                withContext(Dispatchers.Main) {
                    // Keeps the processing label visible for 3.2 seconds after the copy completes.
                    delay(3200)
                    val modButton = requireView().findViewById<Button>(R.id.fragmentmodbutton)
                    modButton.text = getString(R.string.intl_btn_txt)
                    // Replaces the download listener, so later taps export the copied file instead
                    // of copying it again.
                    modButton.setOnClickListener {
                        exportMod()
                    }

                }
            }
        }
    }

    /**
     * modFile must be assigned before this runs; reading an unset lateinit throws.
     */
    internal fun copyFileFromAndTo() {

        // The asset path is Extensions.FILES followed by the same fileResource name used for the
        // target file. Both streams are closed by use, even if the copy throws.
        context!!.assets.open(Extensions.FILES + modElement.fileResource).use { asset ->
            modFile.outputStream().use {
                asset.copyTo(it)
            }
        }
    }

    internal fun exportMod() {
        val export = createModIntent()
        try {
            startActivity(export)
        } catch (e: Exception) {
            // Any failure to open the mod, such as the target package being absent, falls back to
            // the market page.
            startActivity(getMarketIntent())
        }
    }
    private fun showtoast() {
        context?.let {
            Toast.makeText(
                it,
                getString(R.string.fggfg),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun createModIntent() =
        Intent(Intent.ACTION_VIEW).apply {
            // Restricted to one package, so startActivity throws when that app is not installed.
            setPackage(getString(R.string.pack_mn))
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the receiving app read the content URI without storage access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority must match a FileProvider declared with this name whose paths cover
            // the external files directory. Otherwise getUriForFile throws
            // IllegalArgumentException.
            data = FileProvider.getUriForFile(
                context!!,
                "${context!!.packageName}.tripper",
                modFile
            )
        }

    private fun getMarketIntent() =
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(getString(R.string.mrk_url))
            // Assigning flags replaces any flags set earlier rather than adding to them.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
}
