/*
 * Declares a publisher whose a method takes SessionDetails. The Companion's getInstance fetches
 * the implementation registered on the default Firebase app.
 */
package com.google.firebase.sessions;

import com.google.firebase.Firebase;
import com.google.firebase.FirebaseKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.SessionDetails;

public interface SessionFirelogPublisher {
  Companion COMPANION = Companion.instance;

  void a(SessionDetails sessionDetails);

  final class Companion {
    public static final Companion instance = new Companion();

    public SessionFirelogPublisher getInstance() {
      SessionFirelogPublisher component = FirebaseKt.getApp(Firebase.INSTANCE).get(SessionFirelogPublisher.class);
      // The lookup result must be non-null, otherwise this throws NullPointerException naming the
      // lookup expression.
      Intrinsics.checkNotNullExpressionValue(component, "Firebase.app[SessionFirelogPublisher::class.java]");
      return component;
    }
  }
}
