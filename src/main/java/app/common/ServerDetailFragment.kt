/*
 * Shows the details of one server, rebuilds that server from the fragment arguments and hands it
 * to an activity-wide selection model when the user confirms. newInstance stores id, location,
 * persianLocation and flag in a Bundle, and createItemFromArguments reads the same keys back. That
 * rebuild runs twice: once for the layout binding in onViewCreated and once in submitSelection.
 * Two events from the fragment-scoped list model drive navigation: backEvent submits the selection
 * and unwinds the back stack, while popEvent only pops one entry. The binding exists only between
 * onCreateView and onDestroyView, and the styling helpers and observers all run inside that
 * window.
 */
package app.common

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.sylazo.vpn.databinding.ServerDetailBinding
import app.main.ServerListViewModel
import app.main.ServerSelectionViewModel
import com.sylazo.vpn.dto.SelectiveServerResponse
import com.sylazo.vpn.util.StatusFormatter
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ServerDetailFragment : BaseHiltFragment() {

    /**
     * Holds the binding only while the view exists. onDestroyView sets it back to null so the
     * fragment does not keep the destroyed view hierarchy.
     */
    private var binding: ServerDetailBinding? = null
    /**
     * Throws IllegalStateException if used before onCreateView or after onDestroyView, so b must
     * only be touched while the view is alive.
     */
    private val b get() = checkNotNull(binding)

    /**
     * Scoped to this fragment, so the back and pop events observed below come from a model that
     * lives only as long as this fragment.
     */
    private val sharedViewModel: ServerListViewModel by viewModels()
    /**
     * Scoped to the activity, so a selection made here is still there after this fragment is
     * popped.
     */
    private val selectionViewModel: ServerSelectionViewModel by activityViewModels()

    companion object {
        fun newInstance(
            id: Long,
            location: String,
            persianLocation: String,
            flag: String
        ): ServerDetailFragment {
            val fragment = ServerDetailFragment()
            // These keys must match the ones read in createItemFromArguments. A renamed key would
            // silently fall back to 0 or an empty string.
            val args = Bundle().apply {
                putLong("id", id)
                putString("location", location)
                putString("persianLocation", persianLocation)
                putString("flag", flag)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private fun createItemFromArguments(): SelectiveServerResponse.SelectiveServerResponseItem {
        // Missing arguments fall back to 0 or an empty string, so none of the four values is ever
        // null. That is why the !! calls in submitSelection cannot throw.
        val id = arguments?.getLong("id") ?: 0L
        val location = arguments?.getString("location") ?: ""
        val persianLocation = arguments?.getString("persianLocation") ?: ""
        val flag = arguments?.getString("flag") ?: ""

        return SelectiveServerResponse.SelectiveServerResponseItem(
            id = id,
            location = location,
            persianLocation = persianLocation,
            flag = flag,
            isPremium = true
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        b.viewModel = sharedViewModel

        // Detect RTL from the description text
        b.isRtl = StatusFormatter.isRtl(b.descriptionText.text.toString())
        b.item = createItemFromArguments()

        applyGradient(b.watchAds)
        styleButton(b.buttonPositive)
        applyBoldSpan()

        // Submit the selection and go back
        sharedViewModel.backEvent.observe(viewLifecycleOwner) { handleBack(it) }
        // Pop the back stack only
        sharedViewModel.popEvent.observe(viewLifecycleOwner) { popBackStackOnly(it) }
    }

    private fun handleBack(isConnected: Boolean) {
        submitSelection()

        // The activity is taken first: popping the single entry below detaches this fragment.
        val activity = requireActivity()
        val fm = activity.supportFragmentManager
        // With three entries, for example, this pops entry 0 and everything above it, which
        // empties the stack asynchronously. With one entry or none, the else branch pops
        // immediately and closes the activity.
        if (fm.backStackEntryCount > 1) {
            // Pop everything down to and including the first entry
            fm.popBackStack(
                fm.getBackStackEntryAt(0).id,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } else {
            fm.popBackStackImmediate()
            activity.finish()
        }
    }

    private fun popBackStackOnly(isConnected: Boolean){
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    private fun submitSelection() {
        val item = createItemFromArguments()

        selectionViewModel.select(
            item.id!!,
            item.location!!,
            item.persianLocation!!,
            item.flag!!
        )
    }

    private fun applyBoldSpan() {
        // Check if text is RTL to apply bold to correct section
        val isRtl = StatusFormatter.isRtl(b.descriptionText.text.toString())

        // The bold range is fixed character offsets into the layout text, and a different pair is
        // used depending on the text direction.
        if (isRtl) {
            val text = b.descriptionText.text
            val spannable = SpannableString(text)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                76,
                104,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The spannable is assigned back because setSpan only changes the new copy, not the
            // text already shown.
            b.descriptionText.text = spannable
        } else {
            val text = b.descriptionText.text
            val spannable = SpannableString(text)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                84,
                108,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            b.descriptionText.text = spannable
        }
    }

    private fun applyGradient(textView: TextView) {
        val paint = textView.paint
        val width = paint.measureText(textView.text.toString())
        // The gradient runs from x 0 to the measured text width and from y 0 to the text size, so
        // its colors spread across the visible text. Passing null positions spaces the four colors
        // evenly, and CLAMP repeats the end colors beyond that box.
        val shader = LinearGradient(
            0f, 0f, width, textView.textSize,
            intArrayOf(
                0xFF00287A.toInt(),
                0xFF0D68C1.toInt(),
                0xFF9C02D8.toInt(),
                0xFFFF07CD.toInt(),
            ), null, Shader.TileMode.CLAMP
        )
        paint.shader = shader
        // Changing the paint shader does not redraw the view by itself, so invalidate forces a
        // redraw with the gradient.
        textView.invalidate()
    }

    private fun styleButton(button: Button) {
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                0xFF00287A.toInt(),
                0xFF0D68C1.toInt(),
                0xFF9C02D8.toInt(),
                0xFFFF07CD.toInt()
            )
        ).apply {
            // The corner radius is in pixels, so the rounding does not scale with screen density.
            cornerRadius = 40f
        }

        // With a null mask the white ripple is drawn over the gradient content, so the button
        // keeps its gradient and still shows touch feedback.
        val rippleDrawable = RippleDrawable(
            ColorStateList.valueOf(Color.WHITE),
            gradientDrawable,
            null
        )
        button.background = rippleDrawable
        button.setTextColor(Color.WHITE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = ServerDetailBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
