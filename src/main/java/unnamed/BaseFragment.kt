/*
 * Base dialog fragment that inflates its layout through data binding in onCreateView, keeps the
 * binding, and then hands control to the subclass's no-argument onViewCreated once the view
 * exists.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel

/** Base of the dialog fragments: shows the fragment's layout through its binding. */
abstract class BaseFragment<VM : ViewModel, VB : ViewDataBinding>(private val layoutId: Int) : DialogFragment() {

    abstract val viewModel: VM

    /**
     * Set only in onCreateView; reading it earlier throws, as the lateinit is still uninitialized.
     */
    lateinit var binding: VB
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated()
    }

    /** Runs once the binding's views exist. */
    protected abstract fun onViewCreated()
}
