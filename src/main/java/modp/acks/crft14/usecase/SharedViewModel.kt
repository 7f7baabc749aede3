package modp.acks.crft14.usecase

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import modp.acks.crft14.favestorage.SavedKeyDao
import modp.acks.crft14.favestorage.SavedKey
import modp.acks.crft14.model.ModElement

class SharedViewModel(
    private val dbInterface: SavedKeyDao,
    private val immutableItems: List<ModElement>
) :
    ViewModel() {

    var faveFilterOn: Boolean = false
    val itemsToShow = MutableLiveData<List<ModElement>>()

    suspend fun prepareItems(filterApplied: Boolean) {
        if (filterApplied) {
            /*
             If we are filtering then we are showing only the saved data
              */
            val newList = mutableListOf<ModElement>()
            immutableItems.forEach { mod ->
                val savedDbKeys = dbInterface.getSaved().map {
                    it.primeId
                }
                if (mod.id in savedDbKeys) {
                    newList.add(mod.copy())
                }
            }
            newList.forEach {
                it.isFavourite = true
            }
            // postValue is used because this runs on Dispatchers.IO, not the main thread.
            itemsToShow.postValue(newList)
        } else {
            // Each item is copied, so setting isFavourite below leaves the objects held in
            // immutableItems and in the list already shown unchanged, and the diff sees the change.
            val newItems = immutableItems.map { it.copy() }
            newItems.forEach { mod ->
                val savedDbKeys = dbInterface.getSaved().map {
                    it.primeId
                }
                mod.isFavourite = mod.id in savedDbKeys
            }
            itemsToShow.postValue(newItems)
        }
    }

    fun addOrDelete(modElement: ModElement) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // isFavourite true means the id is already saved, so a tap removes it and
                // otherwise adds it.
                if (modElement.isFavourite) {
                    dbInterface.delete(SavedKey(modElement.id))
                } else {
                    dbInterface.insert(SavedKey(modElement.id))
                }
                // Rebuilding with the current filter refreshes every checked flag, and under the
                // filter drops an item that was just removed.
                prepareItems(faveFilterOn)
            }
        }
    }

    fun loadItems(filterFave: Boolean) {
        // Stored so that later addOrDelete calls rebuild with the same filter.
        faveFilterOn = filterFave
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                prepareItems(faveFilterOn)
            }
        }
    }
}
