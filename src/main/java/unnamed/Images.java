package unnamed;

/** The picture ids the code names as Images.x (R.drawable.x). */
public final class Images {
    public static final int img_notifications = R.drawable.img_notifications;
    public static final int img_vpn = R.drawable.img_vpn;
}
