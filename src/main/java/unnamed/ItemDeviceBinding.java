package unnamed;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;

/** The views of layout item_device that the code uses; its Impl finds them by id. */
public abstract class ItemDeviceBinding extends ViewDataBinding {
    public final TextView deviceName;
    public final TextView deviceDate;

    protected ItemDeviceBinding(View rootView, TextView deviceName, TextView deviceDate) {
        super(rootView);
        this.deviceName = deviceName;
        this.deviceDate = deviceDate;
    }
}
