package unnamed;

import com.google.firebase.Firebase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseKt;

/**
 * Java access to Kotlin's Firebase.app: getApp returns the default FirebaseApp.
 */
public final class FirebaseAccess {
    public static FirebaseApp getApp(Firebase firebase) {
        return FirebaseKt.getApp(firebase);
    }
}
