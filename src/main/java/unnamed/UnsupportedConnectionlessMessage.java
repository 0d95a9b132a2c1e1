/*
 * An abstract GoogleApiClient subclass that holds one fixed error message. Its constructor does
 * not store the string it receives.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class UnsupportedConnectionlessMessage extends GoogleApiClient {
    public final String message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";

    public UnsupportedConnectionlessMessage(String str) {
    }
}
