package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alsanex.mtvpn.models.ExpandableItem;

import java.util.List;

import kotlin.Unit;

/**
 * Builds one expandable row per submitted item directly into a parent ViewGroup; rows are inflated
 * once by buildItems and never recycled.
 */
public final class ExpandableAdapter {
    public List<ExpandableItem> items;
    /**
     * Both defaults do nothing, so clicks are harmless until setOnItemClickListener or
     * setOnItemActionListener replaces them.
     */
    public OnButtonClickListener onItemClickListener = expandableItem -> ignoreItemClick((ExpandableItem) expandableItem);

    public OnItemActionListener onItemActionListener = (expandableItem, recyclerView, view, view2) -> ignoreItemAction(
            (ExpandableItem) expandableItem, (RecyclerView) recyclerView, (View) view, (View) view2);

    /**
     * Height scales the fixed target i by the fraction and ignores the animated int value, e.g.
     * i=1000 at fraction 0.25 gives 250. The arrow turns toward 90 degrees, or -90 when layout
     * direction is not 0 (left-to-right).
     */
    public static final void animateExpansion$lambda$4(View view, int i, View view2, ValueAnimator valueAnimator) {
        Checks.checkNotNullParameter(valueAnimator, "animation");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (i * valueAnimator.getAnimatedFraction());
        view.setLayoutParams(layoutParams);
        float rotation;
        if (view2.getLayoutDirection() == 0) {
            rotation = 90.0f;
        } else {
            rotation = -90.0f;
        }

        view2.setRotation(rotation * valueAnimator.getAnimatedFraction());
    }

    /**
     * A height other than WRAP_CONTENT (-2) means the sub list is collapsed, so this expands it; a
     * row at wrap content collapses. The item listener runs after the animation starts.
     */
    public static final void bindItem$lambda$12$lambda$9$lambda$7(ExpandableAdapter expandableAdapter, ItemExpandableBinding binding, ExpandableItem expandableItem, View view) {
        RecyclerView recyclerView = binding.rcSub;
        Checks.checkNotNullExpressionValue(recyclerView, "rcSub");
        ImageView imageView = binding.imgArrow;
        Checks.checkNotNullExpressionValue(imageView, "imgArrow");
        expandableAdapter.animateExpansion(recyclerView, imageView, binding.rcSub.getLayoutParams().height != -2);
        expandableAdapter.onItemClickListener.invoke(expandableItem);
    }

    /**
     * Hands the item, its sub list, the ping card and the ping image to the action listener so it
     * can update those views itself.
     */
    public static final void bindItem$lambda$12$lambda$11$lambda$10(ExpandableAdapter expandableAdapter, ExpandableItem expandableItem, ItemExpandableBinding binding, View view) {
        OnItemActionListener processRunner = expandableAdapter.onItemActionListener;
        RecyclerView recyclerView = binding.rcSub;
        Checks.checkNotNullExpressionValue(recyclerView, "rcSub");
        CardView cardView = binding.cardPing;
        Checks.checkNotNullExpressionValue(cardView, "cardPing");
        ImageView imageView = binding.imgPing;
        Checks.checkNotNullExpressionValue(imageView, "imgPing");
        processRunner.invoke(expandableItem, recyclerView, cardView, imageView);
    }

    public static final Unit ignoreItemClick(ExpandableItem expandableItem) {
        return Unit.INSTANCE;
    }

    /**
     * Still rejects null arguments even though none is used.
     */
    public static final Unit ignoreItemAction(ExpandableItem expandableItem, RecyclerView recyclerView, View view, View view2) {
        Checks.checkNotNullParameter(expandableItem, "<unused var>");
        Checks.checkNotNullParameter(recyclerView, "<unused var>");
        Checks.checkNotNullParameter(view, "<unused var>");
        Checks.checkNotNullParameter(view2, "<unused var>");
        return Unit.INSTANCE;
    }

    /**
     * z true expands and false collapses. The target is a fixed 1000 px, not the content height;
     * the measured height only sets the animator's start value, which the update listener never
     * reads.
     */
    public final void animateExpansion(final View view, final View view2, boolean z) {
        final int i = 1000;
        view.measure(-1, -2);

        if (z) {
            // Starts at 0 when expanding and at full height when collapsing, so the first frame
            // does not jump.
            view.getLayoutParams().height = 0;
        } else {
            view.getLayoutParams().height = i;
        }
        // 0 is View.VISIBLE; a view left GONE would not show the animation.
        view.setVisibility(0);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{view.getMeasuredHeight(), i});
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(100L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { 
            @Override 
            public final void onAnimationUpdate(ValueAnimator valueAnimator2) {
                animateExpansion$lambda$4(view, i, view2, valueAnimator2);
            }
        });
        // On end the fixed height is swapped for wrap content or 0, so an expanded row fits its
        // real content.
        valueAnimator.addListener(new ExpandAnimatorListener(view, z));
        // reverse() plays from the end, so the fraction falls from 1 to 0 and the row shrinks
        // while the arrow turns back.
        if (z) {
            valueAnimator.start();
        } else {
            valueAnimator.reverse();
        }
    }

    /**
     * attachToRoot is true, so each call appends a row to viewGroup; running buildItems twice
     * duplicates every row.
     */
    public final void bindItem(LayoutInflater layoutInflater, ViewGroup viewGroup, final ExpandableItem expandableItem, final ComposableFunction2 composableFunction2) {
        ItemExpandableBinding inflatedBinding = ItemExpandableBinding.inflate(layoutInflater, viewGroup, true);
        Checks.checkNotNullExpressionValue(inflatedBinding, "inflate(...)");
        final ItemExpandableBinding binding = inflatedBinding;
        binding.tvTitle.setText(expandableItem.getTitle());
        binding.imgIcon.clearColorFilter();
        // A null or blank URL uses the local icon, falling back to Drawables.ic_info. A raw tint
        // color int takes precedence over a tint resource id.
        if (expandableItem.getIconUrl() == null || StringSearch.isBlank(expandableItem.getIconUrl())) {
            ImageView imageView = binding.imgIcon;
            Context context = binding.getRoot().getContext();
            Integer icon = expandableItem.getIcon();
            imageView.setImageDrawable(ContextCompat.getDrawable(context, icon != null ? icon.intValue() : Drawables.ic_info));
            if (expandableItem.getIconTintColor() != null) {
                ImageView imageView2 = binding.imgIcon;
                Integer iconTintColor = expandableItem.getIconTintColor();
                imageView2.setColorFilter(iconTintColor.intValue(), PorterDuff.Mode.SRC_IN);
            } else if (expandableItem.getIconTint() != null) {
                ImageView imageView3 = binding.imgIcon;
                Number iconTint = expandableItem.getIconTint();
                imageView3.setColorFilter(ContextCompat.getColor(binding.getRoot().getContext(), iconTint.intValue()), PorterDuff.Mode.SRC_IN);
            }
        } else {
            // The Glide path applies no tint.
            com.bumptech.glide.Glide.with(binding.imgIcon).load(expandableItem.getIconUrl()).into(binding.imgIcon);
        }
        // Same precedence for the card: a raw color int beats a color resource id; with neither,
        // the layout background stays.
        if (expandableItem.getBackgroundColorInt() != null) {
            CardView cardView = binding.cardIcon;
            Integer backgroundColorInt = expandableItem.getBackgroundColorInt();
            cardView.setCardBackgroundColor(backgroundColorInt.intValue());
        } else if (expandableItem.getBackgroundColor() != null) {
            CardView cardView2 = binding.cardIcon;
            Number backgroundColor = expandableItem.getBackgroundColor();
            cardView2.setCardBackgroundColor(ContextCompat.getColor(binding.getRoot().getContext(), backgroundColor.intValue()));
        }
        binding.layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override 
            public final void onClick(View view) {
                bindItem$lambda$12$lambda$9$lambda$7(ExpandableAdapter.this, binding, expandableItem, view);
            }
        });
        binding.cardPing.setOnClickListener(new View.OnClickListener() {
            @Override 
            public final void onClick(View view) {
                bindItem$lambda$12$lambda$11$lambda$10(ExpandableAdapter.this, expandableItem, binding, view);
            }
        });
        // The sub list is wired only when the item has children; the callback receives the sub
        // RecyclerView and the list as is.
        List items = expandableItem.getItems();
        if (items != null) {
            RecyclerView recyclerView = binding.rcSub;
            Checks.checkNotNullExpressionValue(recyclerView, "rcSub");
            composableFunction2.invoke(recyclerView, items);
        }
    }

    /**
     * Throws if submitList was not called first. sneakyThrow rethrows the checked Exception
     * unchanged, so callers get it without a throws clause.
     */
    public final void buildItems(ViewGroup viewGroup, ComposableFunction2 composableFunction2) {
        try {
            Checks.checkNotNullParameter(viewGroup, "parent");
            Checks.checkNotNullParameter(composableFunction2, "setAdapter");
            if (this.items == null) {
                throw new Exception("Please submit list first.");
            }
            LayoutInflater layoutInflaterFrom = LayoutInflater.from(viewGroup.getContext());
            List<ExpandableItem> list = this.items;
            if (list != null) {
                for (ExpandableItem expandableItem : list) {
                    Checks.checkNotNull(layoutInflaterFrom);
                    bindItem(layoutInflaterFrom, viewGroup, expandableItem, composableFunction2);
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void setOnItemClickListener(OnButtonClickListener onButtonClickListener) {
        Checks.checkNotNullParameter(onButtonClickListener, "onClickListener");
        this.onItemClickListener = onButtonClickListener;
    }

    public final void setOnItemActionListener(OnItemActionListener processRunner) {
        Checks.checkNotNullParameter(processRunner, "listener");
        this.onItemActionListener = processRunner;
    }

    /**
     * Stores the list itself and returns this, so calls chain as
     * submitList(list).buildItems(parent, setAdapter).
     */
    public final ExpandableAdapter submitList(List<ExpandableItem> list) {
        Checks.checkNotNullParameter(list, "list");
        this.items = list;
        return this;
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast lets the throwable escape as its real type; the return type exists only so
        // callers can write throw.
        throw (T) throwable;
    }
}
