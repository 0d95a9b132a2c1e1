package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout item_app that the code uses; its Impl finds them by id. */
public abstract class ItemAppBinding extends ViewDataBinding {
    public final ImageView icon;
    public final TextView title;
    public final CheckBox checkBox;

    protected ItemAppBinding(View rootView, ImageView icon, TextView title, CheckBox checkBox) {
        super(rootView);
        this.icon = icon;
        this.title = title;
        this.checkBox = checkBox;
    }
}
