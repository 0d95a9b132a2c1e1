/*
 * Holds the app-list screen's two header images, mode text, switch and list as public final
 * fields, each assigned once by the constructor.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout activity_app_list that the code uses; its Impl finds them by id. */
public abstract class ActivityAppListBinding extends ViewDataBinding {
    public final ImageView headerIcon;
    public final ImageView backButton;
    public final TextView modeText;
    /**
     * A SwitchCompat, so the view under this id must be that class or a subclass of it.
     */
    public final SwitchCompat excludeSwitch;
    public final RecyclerView appsRecycler;

    /**
     * Parameters come in field order, and subclasses pass their lookups to them by position.
     */
    protected ActivityAppListBinding(View rootView, ImageView headerIcon, ImageView backButton, TextView modeText,
            SwitchCompat excludeSwitch, RecyclerView appsRecycler) {
        super(rootView);
        this.headerIcon = headerIcon;
        this.backButton = backButton;
        this.modeText = modeText;
        this.excludeSwitch = excludeSwitch;
        this.appsRecycler = appsRecycler;
    }
}
