package unnamed;

/** The colour ids the code names as Colors.x (R.color.x). */
public final class Colors {
    public static final int colorPrimaryVariant = R.color.colorPrimaryVariant;
    public static final int glass_stroke_strong = R.color.glass_stroke_strong;
    public static final int gray = R.color.gray;
    public static final int gray_light = R.color.gray_light;
    public static final int green = R.color.green;
    public static final int light_gray = R.color.light_gray;
}
