package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment

/** Something sharing needs: [title] names it, [fix] takes the user where to meet it, [isMet] checks it. */
class RequirementItem(val title: String, val fix: () -> Unit, val isMet: () -> Boolean)

/**
 * Lists the requirements (fragment_task_list, one item_task row each); tapping a row runs its fix.
 * Each time the dialog resumes (back from the settings a fix opened) it checks them again, and once
 * every one is met it closes and calls [onAllMet].
 */
class RequirementsDialog(
    private val items: List<RequirementItem>,
    private val onAllMet: () -> Unit
) : DialogFragment() {

    private val rows = mutableListOf<ItemTaskBinding>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DataBindingUtil.inflate<FragmentTaskListBinding>(inflater, R.layout.fragment_task_list, container, false)
        items.forEach { item ->
            val row = DataBindingUtil.inflate<ItemTaskBinding>(inflater, R.layout.item_task, binding.taskList, true)
            row.taskTitle.text = item.title
            row.root.setOnClickListener { item.fix() }
            rows += row
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val met = items.map { it.isMet() }
        met.forEachIndexed { i, done -> rows[i].taskDone.isChecked = done }
        if (met.all { it }) {
            dismiss()
            onAllMet()
        }
    }
}
