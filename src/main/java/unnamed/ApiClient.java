package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The GMS GoogleApiClient under this project's name.
 */
public abstract class ApiClient extends GoogleApiClient {
}
