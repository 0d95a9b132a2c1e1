package unnamed;

/**
 * ApiHelper for API 28 (Android 9) and newer.
 */
public final class ApiHelperV28 implements ApiHelper {
}
