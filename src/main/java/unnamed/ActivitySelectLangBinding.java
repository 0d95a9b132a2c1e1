package unnamed;

import android.view.View;
import android.widget.ImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** The views of layout activity_select_lang that the code uses; its Impl finds them by id. */
public abstract class ActivitySelectLangBinding extends ViewDataBinding {
    public final ImageView headerIcon;
    public final ImageView backButton;
    public final RecyclerView languageList;

    protected ActivitySelectLangBinding(View rootView, ImageView headerIcon, ImageView backButton,
            RecyclerView languageList) {
        super(rootView);
        this.headerIcon = headerIcon;
        this.backButton = backButton;
        this.languageList = languageList;
    }
}
