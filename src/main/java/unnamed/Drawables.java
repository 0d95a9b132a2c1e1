package unnamed;

/** The drawable ids the code names as Drawables.x (R.drawable.x). */
public final class Drawables {
    public static final int ic_info = R.drawable.ic_info;
    public static final int ic_logo = R.drawable.ic_logo;
    public static final int ic_tile_connect = R.drawable.ic_tile_connect;
}
