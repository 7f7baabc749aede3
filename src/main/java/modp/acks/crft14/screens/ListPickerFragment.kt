/*
 * Shows a vertical list of ModElement items taken from the host activity's shared view model, with
 * two tabs: 0 for all items and 1 for favourites. onAttach fetches the view model, then
 * onViewCreated wires the tab clicks, builds the adapter and starts observing itemsToShow. Each
 * tab click calls loadItems with whether tab 1 is active, and the observer pushes the new list
 * into the adapter. Row clicks open a details fragment inside nestedFragmentHolder, and favourite
 * clicks hand the element to addOrDelete.
 */
package modp.acks.crft14.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import modp.acks.crft14.R
import modp.acks.crft14.model.ModElement
import modp.acks.crft14.screens.adapters.GriddyAdapter
import modp.acks.crft14.screens.mainview.complacency
import modp.acks.crft14.usecase.SharedViewModel

class ListPickerFragment : Fragment(R.layout.listpickerlayout) {
    /**
     * This is a fragment field, not view state, so it keeps its value when the view is recreated.
     */
    private var currentTab = 0
    private lateinit var grAdapter: GriddyAdapter
    private lateinit var sharedVm: SharedViewModel

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setupList creates grAdapter before observeItems observes into it, and
        // observeItems needs sharedVm from onAttach.
        setupMenu()
        setupList()
        observeItems()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host activity is not complacency.
        sharedVm = (activity as complacency).sharedViewModel
    }

    private fun observeItems() {
        // Tying the observer to viewLifecycleOwner drops it when the view is destroyed, so a
        // recreated view does not get a second observer.
        sharedVm.itemsToShow.observe(viewLifecycleOwner, Observer<List<ModElement>> { list ->
            grAdapter.submitList(list)
            grAdapter.notifyDataSetChanged()
        })
        // Loads for the current tab; after the view is recreated this reloads the tab that was
        // last chosen.
        sharedVm.loadItems(currentTab==1)
    }

    private fun setupList() {
        val recycler = view!!.findViewById<RecyclerView>(R.id.modsRecycler)
        recycler.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        setupAdapter()
        this.view!!.findViewById<RecyclerView>(R.id.modsRecycler).adapter = grAdapter
    }

    private fun setupAdapter() {
        // These references are bound to this fragment: row clicks go to openModDetails, and
        // favourite clicks go to onFaveClicked.
        grAdapter = GriddyAdapter(::openModDetails, ::onFaveClicked)
    }

    fun onFaveClicked(element: ModElement){
        sharedVm.addOrDelete(element)
    }

    private fun setupMenu() {
        // Both tab listeners follow the same steps: set currentTab, reload, then colour the active
        // tab white and the other textmenucolor.
        this.view!!.findViewById<TextView>(R.id.bottomnavmods).setOnClickListener {
            currentTab = 0
            sharedVm.loadItems(currentTab==1)
            view!!
                .findViewById<TextView>(R.id.bottomnavmods)
                .setTextColor(ContextCompat.getColor(context!!, R.color.white))
            view!!
                .findViewById<TextView>(R.id.bottomnavfaves)
                .setTextColor(ContextCompat.getColor(context!!, R.color.textmenucolor))
        }

        this.view!!.findViewById<TextView>(R.id.bottomnavfaves).setOnClickListener {
            currentTab = 1
            sharedVm.loadItems(currentTab==1)
            view!!
                .findViewById<TextView>(R.id.bottomnavfaves)
                .setTextColor(ContextCompat.getColor(context!!, R.color.white))
            view!!
                .findViewById<TextView>(R.id.bottomnavmods)
                .setTextColor(ContextCompat.getColor(context!!, R.color.textmenucolor))
        }
    }

    fun openModDetails(modElement: ModElement){
        // Each call adds a new details fragment on top without replacing the old one, and the back
        // stack entry lets Back remove it.
        this.childFragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .add(R.id.nestedFragmentHolder, ModDetailInfoFrament(modElement))
            .commit()
    }
}
