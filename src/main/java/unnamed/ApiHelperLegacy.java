package unnamed;

/**
 * ApiHelper for devices older than API 28.
 */
public final class ApiHelperLegacy implements ApiHelper {
}
