/*
 * Shows ModElement items in a RecyclerView, with each row inflated from modlistitem to show a
 * title, a short description, a favourite star and an asset image. ListAdapter diffs each
 * submitted list by id and redraws a row only when its name or favourite flag changes. The two
 * optional callbacks get the bound item when a row or its star is tapped. The adapter never
 * changes isFavourite itself, so the star updates only after a list with the new flag is
 * submitted.
 */
package modp.acks.crft14.screens.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView

import modp.acks.crft14.R
import modp.acks.crft14.model.ModElement
import modp.acks.crft14.utils.Extensions

class GriddyAdapter(
    openItemListener: ((ModElement) -> Unit)?,
    processFave: ((ModElement) -> Unit)?
) :
    ListAdapter<ModElement, GriddyAdapter.ModElementViewHolder>(object : DiffUtil.ItemCallback<ModElement>(){
        override fun areItemsTheSame(
            oldItem: ModElement,
            newItem: ModElement
        ): Boolean {
            // Rows are matched by id alone, so an element with a new id is treated as an insertion
            // even if its other fields are unchanged.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: ModElement,
            newItem: ModElement
        ): Boolean {
            // A change only to shortDesc or pictureResource still returns true here, so that row
            // is not rebound and keeps its old text and image.
            return oldItem.name == newItem.name && oldItem.isFavourite == newItem.isFavourite
        }
    }) {

    private var openItemListener : ((ModElement) -> Unit)? = openItemListener
    private var processFave : ((ModElement) -> Unit)? = processFave

    inner class ModElementViewHolder(private val itView: View) : RecyclerView.ViewHolder(itView) {
        fun setViewInfo(me: ModElement) {
            itView.findViewById<TextView>(R.id.modslisttitle).run {
                text=me.name
            }

            itView.findViewById<TextView>(R.id.modslistdec).run {
                text=me.shortDesc
            }

            // The star icon is picked from isFavourite on every bind, so a recycled row never
            // keeps the previous item's state.
            val img = ContextCompat.getDrawable(itView.context, if (me.isFavourite) R.drawable.ic_selectedstar else R.drawable.ic_deselectedstar)
            itView.findViewById<ImageView>(R.id.modlistitemfave).run {
                this.background = img
            }

            itView.findViewById<ShapeableImageView>(R.id.modlistitemimage).run {
                setImageBitmap(
                    Extensions.getBitmapFromAsset(
                        itView.context,
                        me.pictureResource
                    )
                )
            }

            // Both listeners are set again on every bind so they capture the item shown now, not
            // the item from an earlier use of this recycled view.
            itView.setOnClickListener{
                openItemListener?.invoke(me)
            }

            itView.findViewById<ImageView>(R.id.modlistitemfave).setOnClickListener {
                this@GriddyAdapter.processFave?.invoke(me)
            }

        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ModElementViewHolder {
        val listelement =
            LayoutInflater.from(parent.context).inflate(R.layout.modlistitem, parent, false)
        return ModElementViewHolder(listelement)
    }

    override fun onBindViewHolder(holder: ModElementViewHolder, position: Int) {
        holder.setViewInfo(getItem(position))
    }
}
