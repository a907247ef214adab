/*
 * Shows a dialog that lists servers loaded through a fragment-scoped list view model and reacts to
 * its LiveData events. Once the view exists, onViewCreated registers observers for the load state,
 * row selection, back and close events. A tapped row becomes the only highlighted one. Half a
 * second later the code either connects through the activity-shared view model and clears the back
 * stack, or pushes a detail fragment into the detail container. The view binding exists only
 * between onCreateView and onDestroyView.
 */
package app.common

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.sylazo.vpn.databinding.FragmentServerSelectBinding
import com.sylazo.vpn.databinding.ItemBinder
import app.main.ServerListViewModel
import app.main.ServerSelectionViewModel
import com.sylazo.vpn.R
import app.vpn.core.Resource
import com.sylazo.vpn.dto.SelectiveServerResponse
import com.sylazo.vpn.util.ServerListAdapter
import com.sylazo.vpn.util.StatusFormatter
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ServerSelectFragment : BaseHiltDialogFragment() {

    /**
     * Scoped to this fragment, so the loaded list and its events live as long as the fragment
     * does.
     */
    @get:JvmName("listViewModelDelegate") private val listViewModel: ServerListViewModel by viewModels()
    /**
     * Scoped to the activity, so the connection state and connect call are shared with other
     * screens.
     */
    @get:JvmName("connectionViewModelDelegate") private val connectionViewModel: ServerSelectionViewModel by activityViewModels()

    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that window.
     */
    private var binding: FragmentServerSelectBinding? = null

    private fun getBinding(): FragmentServerSelectBinding = binding!!
    private fun getListViewModel(): ServerListViewModel = listViewModel
    private fun getConnectionViewModel(): ServerSelectionViewModel = connectionViewModel

    /**
     * Notifies only rows whose flag changes: picking position 2 while row 0 is selected refreshes
     * rows 0 and 2 only. Position must index serverList, and the chosen item's id, location,
     * persianLocation and flag must be non-null.
     */
    private fun selectServer(position: Int) {
        if (!isAdded) return

        val serverList = getListViewModel().serverList
        for (i in serverList.indices) {
            if (position == i) {
                serverList[i].selected = true
                getBinding().adapter?.notifyItemChanged(i)
            } else if (serverList[i].selected) {
                serverList[i].selected = false
                getBinding().adapter?.notifyItemChanged(i)
            }
        }

        val server = serverList[position]
        val detailFragment =
            ServerDetailFragment.newInstance(server.id!!, server.location!!, server.persianLocation!!, server.flag!!)

        if (activity != null) {
            // The delay lets the new highlight show before navigating, which is why
            // openServerDetails checks isAdded again.
            Handler(Looper.getMainLooper()).postDelayed({
                openServerDetails(server, detailFragment)
            }, 500)
        }
    }

    private fun openServerDetails(server: SelectiveServerResponse.SelectiveServerResponseItem, detailFragment: ServerDetailFragment) {
        if (!isAdded) return

        // When already connected, a pick switches server at once and pops inclusively to the first
        // back stack entry, removing every entry.
        if (getConnectionViewModel().isConnected) {
            connectToServer(server)
            requireActivity().supportFragmentManager.run {
                // Skipping transactions after state is saved avoids the IllegalStateException
                // FragmentManager throws then.
                if (!isStateSaved) popBackStack(
                    getBackStackEntryAt(0).id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
        } else {
            requireActivity().supportFragmentManager.run {
                if (!isStateSaved) {
                    beginTransaction()
                        .setCustomAnimations(
                            R.anim.slide_in_left, R.anim.slide_out_left,
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                        .replace(R.id.serverDetailContainer, detailFragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }

    /**
     * The adapter renders serverItems, but selectServer indexes serverList, which is refilled here
     * from the resource's data.
     */
    private fun populateServers(serverItems: List<SelectiveServerResponse.SelectiveServerResponseItem>) {
        getBinding().adapter = ServerListAdapter(
            R.layout.item_server,
            serverItems,
            getListViewModel()
        ) { binding, position ->
            configureAdapter(serverItems, binding as ItemBinder, position)
        }

        getListViewModel().serverList.clear()
        getListViewModel().serverList.addAll(getListViewModel().serversResource.value!!.data!!)
    }

    private fun configureAdapter(
        serverItems: List<SelectiveServerResponse.SelectiveServerResponseItem>,
        binder: ItemBinder,
        position: Int,
    ) {
        binder.setIndex(position)
        // Every row's title comes from the current search text, not from the item.
        binder.setTitle(StatusFormatter.format(getBinding().searchEdit.text.toString()))
        binder.setCount(serverItems.size)
    }

    private fun connectToServer(server: SelectiveServerResponse.SelectiveServerResponseItem) {
        getConnectionViewModel().connect(
            server.id!!,
            server.location!!,
            server.persianLocation!!,
            server.flag!!
        )
    }

    private fun handleServerListState(resource: Resource<List<SelectiveServerResponse.SelectiveServerResponseItem>>) {
        when (resource.status) {
            // Loading leaves the progress bar as it is.
            Resource.Status.LOADING -> {
            }

            Resource.Status.SUCCESS -> {
                getBinding().progressBar.visibility = View.GONE
                resource.data?.let { populateServers(it) }
            }

            Resource.Status.ERROR -> {
                getBinding().progressBar.visibility = View.GONE
                // Setting closeEvent makes the observer in onViewCreated pop this screen.
                getListViewModel().closeEvent.value = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lets the layout's data-binding expressions reach the list view model.
        getBinding().viewModel = getListViewModel()

        // Observers use viewLifecycleOwner so they stop when the view, and with it the binding, is
        // destroyed.
        getListViewModel().selectionEvent.observe(viewLifecycleOwner) {
            selectServer(it)
        }

        getListViewModel().backEvent.observe(viewLifecycleOwner) {
            requireActivity().supportFragmentManager.popBackStack()
        }

        getListViewModel().closeEvent.observe(viewLifecycleOwner) {
            requireActivity().supportFragmentManager.popBackStack()
        }

        getListViewModel().serversResource.observe(viewLifecycleOwner) {
            handleServerListState(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentServerSelectBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy so the fragment does not hold it after the view is gone.
        binding = null
    }
}
