package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs when the expand or collapse animation ends: an expanded view goes back to WRAP_CONTENT
 * so it fits its content, and a collapsed one stays at 0.
 */
public final class ExpandAnimatorListener extends AnimatorListenerAdapter {

        public final View view;

        public ExpandAnimatorListener(View view, boolean expand) {
            super();
            this.view = view;
            this.expand = expand;
        }

        public final boolean expand;

        @Override
        public void onAnimationEnd(Animator animator) {
            Intrinsics.checkNotNullParameter(animator, "animation");
            ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
            if (this.expand) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.height = 0;
            }
        }
    }
