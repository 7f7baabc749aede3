/*
 * A Gson wrapper that holds the ExtensionModel list found under its annotated JSON key.
 */
package modp.acks.crft14

import com.google.gson.annotations.SerializedName

data class ExtensionsList(
	@SerializedName("1vm_list") val extrList: List<ExtensionModel>
)
