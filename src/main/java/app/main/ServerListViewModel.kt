/*
 * The server list is fetched once from the repository: serversResource goes to loading, then takes
 * whatever the repository callback delivers. The picker fragments observe it, along with the
 * events that onSelect, onBack and onPop fire from their layouts.
 */
package app.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.vpn.core.ApiRepository
import app.vpn.core.Resource
import com.sylazo.vpn.dto.SelectiveServerResponse.SelectiveServerResponseItem
import com.sylazo.vpn.util.SingleLiveEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * State of the server picker (ServerSelectFragment, ServerDetailFragment): the selective server
 * list, loaded once when the view model is created, and the click events of their layouts.
 */
@HiltViewModel
class ServerListViewModel @Inject constructor(
    private val repository: ApiRepository,
) : ViewModel() {

    /** The rows shown by the picker; ServerSelectFragment fills it from serversResource. */
    val serverList: MutableList<SelectiveServerResponseItem> = mutableListOf()

    /**
     * It is set to loading before the request starts, so an observer never sees it empty once the
     * view model exists.
     */
    val serversResource = MutableLiveData<Resource<List<SelectiveServerResponseItem>>>()

    /** Position of the tapped row. */
    val selectionEvent = SingleLiveEvent<Int>()

    /** Back (list) or confirm (detail). */
    val backEvent = SingleLiveEvent<Boolean>()

    /** Back from the detail screen to the list. */
    val popEvent = SingleLiveEvent<Boolean>()

    /**
     * This is a plain MutableLiveData, so unlike the single-shot events above, a newly attached
     * observer receives its last value again.
     */
    val closeEvent = MutableLiveData<Boolean>()

    init {
        serversResource.value = Resource.loading()
        // The callback assigns value directly, so the repository must invoke it on the main
        // thread.
        repository.fetchSelectiveList { serversResource.value = it }
    }

    fun onSelect(index: Int) {
        selectionEvent.value = index
    }

    fun onBack() {
        backEvent.value = true
    }

    fun onPop() {
        popEvent.value = true
    }
}
