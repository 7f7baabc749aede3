/*
 * A Gson data record of four strings, each read from the JSON key named in its SerializedName
 * annotation.
 */
package modp.acks.crft14

import com.google.gson.annotations.SerializedName

data class ExtensionModel(
	@SerializedName("1vmd4") val strDescription: String,
	@SerializedName("1vmi1") val strImage: String,
	@SerializedName("1vmf2") val strFile: String,
	@SerializedName("1vmt3") val strTitle: String
)
