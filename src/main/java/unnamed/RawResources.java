package unnamed;

/** The raw resource ids the code names as RawResources.x (R.raw.x). */
public final class RawResources {
    public static final int netshare = R.raw.netshare;
}
