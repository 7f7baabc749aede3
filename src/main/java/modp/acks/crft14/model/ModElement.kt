/*
 * Serializable list item whose id and favourite flag can change; the flag starts false.
 */
package modp.acks.crft14.model

import java.io.Serializable

data class ModElement(
    val name: String,
    val shortDesc: String,
    val pictureResource: String,
    val fileResource: String,
    var id: Int,
    var isFavourite: Boolean = false
) : Serializable
