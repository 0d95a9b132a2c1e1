/*
 * Binds one Message to a recycled RecyclerView row: it picks the sender icon, shows or hides the
 * banner, type label, title and content, fills the date by locale, and gives the message's buttons
 * their own list adapter. The locale, color profile, image loader and click callback are fixed at
 * construction and shared by every bind call.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alsanex.mtvpn.R;
import com.alsanex.mtvpn.models.Message;
import com.bumptech.glide.RequestManager;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
  public final ItemMessageBinding binding;
  public final String locale;
  public final ColorProfileStore colorProfile;
  public final RequestManager requestManager;
  public final Function1<Object, Unit> onButtonClicked;

  public MessageViewHolder(ItemMessageBinding binding, String locale, ColorProfileStore colorProfile, RequestManager requestManager, Function1<Object, Unit> onButtonClicked) {
    super(binding.getRoot());
    this.binding = binding;
    this.locale = locale;
    this.colorProfile = colorProfile;
    this.requestManager = requestManager;
    this.onButtonClicked = onButtonClicked;
  }

  /**
   * Each view's visibility and text is set both ways because a recycled holder still carries the
   * previous message's state; a banner hidden before must be shown again here.
   */
  public final void bind(Message item) {
    Integer sender = item.getSender();
    // A missing sender counts as 1, so null or any positive value shows the employee icon, and
    // only zero or negative shows the administrator icon.
    this.binding.senderIcon.setImageResource(
      ((sender != null ? sender : 1) > 0) ? R.drawable.ic_employee : R.drawable.ic_administrator
    );
    String banner = item.getBanner();
    if (banner == null || isBlank(banner)) {
      this.binding.bannerImage.setVisibility(View.GONE);
    } else {
      this.binding.bannerImage.setVisibility(View.VISIBLE);
      // Glide loads the banner string asynchronously into the image view through the shared
      // request manager.
      this.requestManager.load(item.getBanner()).into(this.binding.bannerImage);
    }
    String type = item.getType();
    // A null type becomes the empty string, which matches no case and falls to the default branch.
    switch (type == null ? "" : type) {
      case "alert" -> {
        this.binding.typeIcon.setVisibility(View.VISIBLE);
        this.binding.typeIcon.setImageResource(R.drawable.ic_message_square_exclamation);
        this.binding.typeLabel.setText(this.binding.getRoot().getContext().getString(R.string.alert_message));
      }
      case "announcement" -> {
        this.binding.typeIcon.setVisibility(View.VISIBLE);
        this.binding.typeIcon.setImageResource(R.drawable.ic_announcement);
        this.binding.typeLabel.setText(this.binding.getRoot().getContext().getString(R.string.announcement));
      }
      case "notification" -> {
        this.binding.typeIcon.setVisibility(View.VISIBLE);
        this.binding.typeIcon.setImageResource(R.drawable.ic_message_square_dots);
        this.binding.typeLabel.setText(this.binding.getRoot().getContext().getString(R.string.status_notification));
      }
      default -> {
        this.binding.typeIcon.setVisibility(View.GONE);
        // Clearing the label keeps a recycled row from showing the previous message's type.
        this.binding.typeLabel.setText(null);
      }
    }
    // A fresh button adapter is made on each bind, passing the color profile, locale and click
    // callback down to the buttons.
    MessageButtonAdapter adapter = new MessageButtonAdapter(
      this.colorProfile, this.locale, this.onButtonClicked
    );
    adapter.submitList(item.getButtons());
    this.binding.buttonList.setAdapter(adapter);
    // Only the "fa" locale uses getDateGregorian; any other locale, including null, uses
    // getDateChristian.
    this.binding.dateText.setText(
      (Objects.equals(this.locale, "fa")) ? item.getDateGregorian() : item.getDateChristian()
    );
    String title = item.localizedTitle(this.locale);
    if (isBlank(title)) {
      this.binding.titleText.setVisibility(View.GONE);
    } else {
      this.binding.titleText.setVisibility(View.VISIBLE);
      this.binding.titleText.setText(title);
    }
    String content = item.localizedContent(this.locale);
    if (isBlank(content)) {
      this.binding.contentText.setVisibility(View.GONE);
    } else {
      this.binding.contentText.setVisibility(View.VISIBLE);
      this.binding.contentText.setText(content);
    }
  }

  // Blank means empty or made only of whitespace or space characters
  private static boolean isBlank(CharSequence text) {
    // An empty string counts as blank, since the loop never runs and true is returned.
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
        return false;
      }
    }
    return true;
  }
}
