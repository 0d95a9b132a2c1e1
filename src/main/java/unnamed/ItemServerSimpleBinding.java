package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout item_server_simple that the code uses; its Impl finds them by id. */
public abstract class ItemServerSimpleBinding extends ViewDataBinding {
    public final ImageView imgFlag;
    public final TextView tvName;
    public final TextView tvPing;

    protected ItemServerSimpleBinding(View rootView, ImageView imgFlag, TextView tvName, TextView tvPing) {
        super(rootView);
        this.imgFlag = imgFlag;
        this.tvName = tvName;
        this.tvPing = tvPing;
    }
}
