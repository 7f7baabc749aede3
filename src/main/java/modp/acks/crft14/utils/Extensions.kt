package modp.acks.crft14.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import modp.acks.crft14.ExtensionModel
import modp.acks.crft14.ExtensionsList
import modp.acks.crft14.model.ModElement

object Extensions {

    /**
     * Asset name of the JSON index that getMods parses.
     */
    const val JSONNAME = "vital.json"
    /**
     * Folder prefix added to paths in getBitmapFromAsset.
     */
    const val FILES = "chorba/"

    /**
     * Keeps the list's element type, which erasure would otherwise hide from Gson.
     */
    private val exListToken = object : TypeToken<List<ExtensionsList>>() {}.type
    val gson = Gson()

    /**
     * use closes the stream even if decoding fails; decodeStream returns null for data it cannot
     * decode.
     */
    fun getBitmapFromAsset(context: Context, assetPath: String): Bitmap? {
        return context.assets.open(FILES + assetPath).use { istr ->
            BitmapFactory.decodeStream(istr)
        }
    }

    fun getMods(context: Context) : List<ModElement> {
        val list : MutableList<ModElement> = mutableListOf()
        val json = context.assets.open(JSONNAME).bufferedReader().readText()
        gson.fromJson<List<ExtensionsList>>(json, exListToken).also {
            // Only the first top-level entry is read; an empty JSON array throws here.
            val extensions = it[0].extrList
            // The list position becomes the id, so ids run 0..n-1 in file order and shift if
            // entries are reordered.
            extensions.forEachIndexed { index, extension -> list.add(extension.toModElement(index)) }
        }
        return list
    }

    /**
     * Fields are copied one to one, and each element starts unfavourited.
     */
    fun ExtensionModel.toModElement(id: Int) : ModElement{
        return ModElement(
            name = this.strTitle,
            shortDesc = this.strDescription,
            pictureResource = this.strImage,
            fileResource = this.strFile,
            id = id,
            isFavourite = false
        )
    }
}
