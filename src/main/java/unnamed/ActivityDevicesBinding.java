package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout activity_devices that the code uses; its Impl finds them by id. */
public abstract class ActivityDevicesBinding extends ViewDataBinding {
    public final ImageView navigateUp;
    public final TextView maxConnections;
    public final RecyclerView devicesList;

    protected ActivityDevicesBinding(View rootView, ImageView navigateUp, TextView maxConnections,
            RecyclerView devicesList) {
        super(rootView);
        this.navigateUp = navigateUp;
        this.maxConnections = maxConnections;
        this.devicesList = devicesList;
    }
}
