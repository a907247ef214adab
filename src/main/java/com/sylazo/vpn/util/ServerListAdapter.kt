/*
 * Answers BindingAdapter's questions from the constructor arguments: the same layout for every
 * view type, the item at each position, the row count and the shared view model.
 */
package com.sylazo.vpn.util

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import app.common.BindingAdapter
import app.main.ServerListViewModel
import com.sylazo.vpn.dto.SelectiveServerResponse.SelectiveServerResponseItem

/**
 * Rows of the server picker: one layout for every row, each bound to its item (BR.item) and the
 * list view model (BR.viewModel); onBind then sets the row's own variables.
 */
class ServerListAdapter(
    private val layoutId: Int,
    private val items: List<SelectiveServerResponseItem>,
    private val viewModel: ServerListViewModel,
    onBind: (ViewDataBinding, Int) -> Unit,
) : BindingAdapter(onBind) {

    override fun getViewModel(): ViewModel = viewModel

    /**
     * viewType is ignored, so rows never differ in layout.
     */
    override fun getLayoutId(viewType: Int): Int = layoutId

    /**
     * position must lie in 0 until items.size, or the list lookup throws.
     */
    override fun getItem(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size
}
