/*
 * Declares a session store with a String getter a and a setter b. Its Companion's getInstance
 * looks up the implementation registered on the default Firebase app.
 */
package com.google.firebase.sessions;

import com.google.firebase.Firebase;
import com.google.firebase.FirebaseKt;
import kotlin.jvm.internal.Intrinsics;

public interface SessionDatastore {
  Companion COMPANION = Companion.instance;

  String a();

  void b(String value);

  public static final class Companion {
    public static final Companion instance = new Companion();

    public SessionDatastore getInstance() {
      SessionDatastore component = FirebaseKt.getApp(Firebase.INSTANCE).get(SessionDatastore.class);
      // Throws NullPointerException, using this expression text as the message, if the component
      // lookup yields null.
      Intrinsics.checkNotNullExpressionValue(component, "Firebase.app[SessionDatastore::class.java]");
      return component;
    }
  }
}
