/*
 * Builds accordion rows into a parent ViewGroup from a submitted list of ExpandableItem and
 * animates each row's sub list open or shut. submitList must be called first; buildItems then
 * inflates and binds one row per item, wiring the header to the expand toggle and the ping card to
 * the action listener. Header clicks go through animateExpansion, which sends each frame to
 * updateExpansion and hands the end of the animation to ExpandAnimatorListener. The sub list's
 * layout height is the shared state: WRAP_CONTENT after an expand and 0 after a collapse.
 * onHeaderClick reads that height to choose the next direction.
 */
package unnamed;

import android.animation.ValueAnimator;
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
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ExpandableAdapter {
    /**
     * Null until submitList is called, and buildItems throws while it is null.
     */
    public List<ExpandableItem> items;
    /**
     * No-op default, so a header click can invoke the listener before one is set;
     * setOnItemClickListener replaces it.
     */
    public Function1<Object, Unit> onItemClickListener = expandableItem -> ignoreItemClick((ExpandableItem) expandableItem);

    /**
     * No-op default for the ping card. Its four arguments are the item, the sub list, the ping
     * card and the ping image, in the order onPingClick passes them.
     */
    public Function4<Object, Object, Object, Object, Unit> onItemActionListener = (expandableItem, recyclerView, view, view2) -> ignoreItemAction(
            (ExpandableItem) expandableItem, (RecyclerView) recyclerView, (View) view, (View) view2);

    /**
     * Height scales the fixed target height by the fraction and ignores the animated int value, e.g.
     * 1000 at fraction 0.25 gives 250. The arrow turns toward 90 degrees, or -90 when layout
     * direction is not left-to-right.
     */
    public static final void updateExpansion(View view, int targetHeight, View arrow, ValueAnimator valueAnimator) {
        Intrinsics.checkNotNullParameter(valueAnimator, "animation");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (targetHeight * valueAnimator.getAnimatedFraction());
        // Setting the params again makes the view lay out at the new height on this frame;
        // changing the height field alone would not do that.
        view.setLayoutParams(layoutParams);
        float rotation;
        if (arrow.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            rotation = 90.0f;
        } else {
            rotation = -90.0f;
        }

        // Example: at fraction 0.5 in left-to-right layout the arrow sits at 45 degrees. During a
        // collapse the fraction runs back toward 0, so the arrow returns to 0.
        arrow.setRotation(rotation * valueAnimator.getAnimatedFraction());
    }

    /**
     * A height other than WRAP_CONTENT means the sub list is collapsed, so this expands it; a
     * row at wrap content collapses. The item listener runs after the animation starts.
     */
    public static final void onHeaderClick(ExpandableAdapter expandableAdapter, ItemAccordionBinding binding, ExpandableItem expandableItem, View view) {
        RecyclerView recyclerView = binding.rcSub;
        Intrinsics.checkNotNullExpressionValue(recyclerView, "rcSub");
        ImageView imageView = binding.imgArrow;
        Intrinsics.checkNotNullExpressionValue(imageView, "imgArrow");
        // Trace: after a collapse the end listener left 0, and 0 differs from WRAP_CONTENT, so the
        // click expands. After an expand the height is WRAP_CONTENT, so the next click collapses.
        // A click during an animation sees a numeric height and expands.
        expandableAdapter.animateExpansion(recyclerView, imageView, binding.rcSub.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT);
        expandableAdapter.onItemClickListener.invoke(expandableItem);
    }

    /**
     * The clicked view is not used. The listener gets the item together with this row's sub list,
     * ping card and ping image.
     */
    public static final void onPingClick(ExpandableAdapter expandableAdapter, ExpandableItem expandableItem, ItemAccordionBinding binding, View view) {
        RecyclerView recyclerView = binding.rcSub;
        Intrinsics.checkNotNullExpressionValue(recyclerView, "rcSub");
        CardView cardView = binding.cardPing;
        Intrinsics.checkNotNullExpressionValue(cardView, "cardPing");
        ImageView imageView = binding.imgPing;
        Intrinsics.checkNotNullExpressionValue(imageView, "imgPing");
        expandableAdapter.onItemActionListener.invoke(expandableItem, recyclerView, cardView, imageView);
    }

    public static final Unit ignoreItemClick(ExpandableItem expandableItem) {
        return Unit.INSTANCE;
    }

    /**
     * The null checks run even though the method does nothing else, so a null argument still fails
     * here.
     */
    public static final Unit ignoreItemAction(ExpandableItem expandableItem, RecyclerView recyclerView, View view, View view2) {
        Intrinsics.checkNotNullParameter(expandableItem, "<unused var>");
        Intrinsics.checkNotNullParameter(recyclerView, "<unused var>");
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Intrinsics.checkNotNullParameter(view2, "<unused var>");
        return Unit.INSTANCE;
    }

    /**
     * expand true expands and false collapses. The target is a fixed 1000 px, not the content height;
     * the measured height only sets the animator's start value, which the update listener never
     * reads.
     */
    public final void animateExpansion(final View view, final View arrow, boolean expand) {
        final int targetHeight = 1000;
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The start height is set first so the first frame does not jump: 0 before growing and the
        // full 1000 before shrinking. These match the fraction that start() or reverse() begins
        // from.
        if (expand) {
            view.getLayoutParams().height = 0;
        } else {
            view.getLayoutParams().height = targetHeight;
        }
        // A view left GONE would not show the animation.
        view.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{view.getMeasuredHeight(), targetHeight});
        // updateExpansion reads getAnimatedFraction, which is the interpolated fraction, so the
        // height grows slowly at first and quickly at the end.
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(100L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { 
            @Override 
            public final void onAnimationUpdate(ValueAnimator valueAnimator2) {
                updateExpansion(view, targetHeight, arrow, valueAnimator2);
            }
        });
        // Runs once the animation ends and leaves the final height, WRAP_CONTENT or 0, which the
        // next header click reads.
        valueAnimator.addListener(new ExpandAnimatorListener(view, expand));
        // start() runs the fraction from 0 to 1, so the height goes from 0 to 1000 and the arrow
        // turns to 90 or -90 degrees. reverse() runs it from 1 to 0, which shrinks the height from
        // 1000 to 0 and turns the arrow back to 0.
        if (expand) {
            valueAnimator.start();
        } else {
            valueAnimator.reverse();
        }
    }

    public final void bindItem(LayoutInflater layoutInflater, ViewGroup viewGroup, final ExpandableItem expandableItem, final Function2<Object, Object, Unit> setAdapter) {
        // attachToRoot is true, so each row is added to viewGroup at once. Calling buildItems a
        // second time appends another full set of rows.
        final ItemAccordionBinding binding = ItemAccordionBinding.inflate(layoutInflater, viewGroup, true);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        binding.tvTitle.setText(expandableItem.getTitle());
        // The URL branch sets no tint, so starting with no filter leaves remote images untinted.
        binding.imgIcon.clearColorFilter();
        // A null or blank URL uses the local icon, falling back to R.drawable.ic_info. A raw tint
        // color int takes precedence over a tint resource id.
        if (expandableItem.getIconUrl() == null || StringsKt.isBlank(expandableItem.getIconUrl())) {
            Integer icon = expandableItem.getIcon();
            binding.imgIcon.setImageDrawable(ContextCompat.getDrawable(binding.getRoot().getContext(), icon != null ? icon.intValue() : R.drawable.ic_info));
            if (expandableItem.getIconTintColor() != null) {
                binding.imgIcon.setColorFilter(expandableItem.getIconTintColor().intValue(), PorterDuff.Mode.SRC_IN);
            } else if (expandableItem.getIconTint() != null) {
                binding.imgIcon.setColorFilter(ContextCompat.getColor(binding.getRoot().getContext(), expandableItem.getIconTint().intValue()), PorterDuff.Mode.SRC_IN);
            }
        } else {
            com.bumptech.glide.Glide.with(binding.imgIcon).load(expandableItem.getIconUrl()).into(binding.imgIcon);
        }
        // A raw color int takes precedence over a color resource id. With neither set, the card
        // keeps its layout background.
        if (expandableItem.getBackgroundColorInt() != null) {
            binding.cardIcon.setCardBackgroundColor(expandableItem.getBackgroundColorInt().intValue());
        } else if (expandableItem.getBackgroundColor() != null) {
            binding.cardIcon.setCardBackgroundColor(ContextCompat.getColor(binding.getRoot().getContext(), expandableItem.getBackgroundColor().intValue()));
        }
        binding.layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override 
            public final void onClick(View view) {
                onHeaderClick(ExpandableAdapter.this, binding, expandableItem, view);
            }
        });
        binding.cardPing.setOnClickListener(new View.OnClickListener() {
            @Override 
            public final void onClick(View view) {
                onPingClick(ExpandableAdapter.this, expandableItem, binding, view);
            }
        });
        // Without sub items, setAdapter is skipped. Otherwise setAdapter receives the RecyclerView
        // first and the list second.
        List items = expandableItem.getItems();
        if (items != null) {
            RecyclerView recyclerView = binding.rcSub;
            Intrinsics.checkNotNullExpressionValue(recyclerView, "rcSub");
            setAdapter.invoke(recyclerView, items);
        }
    }

    /**
     * Items are bound in list order, and an empty list adds no rows.
     */
    public final void buildItems(ViewGroup viewGroup, Function2<Object, Object, Unit> setAdapter) {
        try {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            Intrinsics.checkNotNullParameter(setAdapter, "setAdapter");
            // Thrown as a checked Exception; the catch below passes it out unwrapped.
            if (this.items == null) {
                throw new Exception("Please submit list first.");
            }
            LayoutInflater layoutInflaterFrom = LayoutInflater.from(viewGroup.getContext());
            List<ExpandableItem> list = this.items;
            if (list != null) {
                for (ExpandableItem expandableItem : list) {
                    Intrinsics.checkNotNull(layoutInflaterFrom);
                    bindItem(layoutInflaterFrom, viewGroup, expandableItem, setAdapter);
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping, so callers see the same exception
            // type.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The null check means this setter never stores null.
     */
    public final void setOnItemClickListener(Function1<Object, Unit> onClickListener) {
        Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
        this.onItemClickListener = onClickListener;
    }

    public final void setOnItemActionListener(Function4<Object, Object, Object, Object, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.onItemActionListener = listener;
    }

    /**
     * Stores the list reference as given and returns this, so a buildItems call can be chained
     * onto it.
     */
    public final ExpandableAdapter submitList(List<ExpandableItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
        return this;
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so any
        // throwable, checked or not, leaves unchanged.
        throw (T) throwable;
    }
}
