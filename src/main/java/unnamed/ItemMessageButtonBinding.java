package unnamed;

import android.view.View;
import android.widget.Button;
import androidx.databinding.ViewDataBinding;

/** The views of layout item_message_button that the code uses; its Impl finds them by id. */
public abstract class ItemMessageButtonBinding extends ViewDataBinding {
    public final Button button;

    protected ItemMessageButtonBinding(View rootView, Button button) {
        super(rootView);
        this.button = button;
    }
}
