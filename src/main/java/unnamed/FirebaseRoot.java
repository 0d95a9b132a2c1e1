package unnamed;

import com.google.firebase.Firebase;

/**
 * Holds Firebase's root object, the receiver of the lookups in FirebaseAccess.
 */
public final class FirebaseRoot {
    public static final Firebase INSTANCE = Firebase.INSTANCE;
}
