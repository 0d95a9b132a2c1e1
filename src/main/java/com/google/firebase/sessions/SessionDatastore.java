package com.google.firebase.sessions;

import unnamed.Checks;
import unnamed.FirebaseAccess;
import unnamed.FirebaseRoot;

/**
 * Callers get the instance through COMPANION rather than constructing one.
 */
public interface SessionDatastore {
  Companion COMPANION = Companion.instance;

  String a();

  void b(String value);

  public static final class Companion {
    public static final Companion instance = new Companion();

    /**
     * Looks the component up from the app on every call; this companion caches nothing.
     */
    public SessionDatastore getInstance() {
      Object component = FirebaseAccess.getApp(FirebaseRoot.INSTANCE).get(SessionDatastore.class);
      Checks.checkNotNullExpressionValue(component, "Firebase.app[SessionDatastore::class.java]");
      return (SessionDatastore) component;
    }
  }
}
