package com.google.firebase.sessions;

import unnamed.Checks;
import unnamed.FirebaseAccess;
import unnamed.FirebaseRoot;
import unnamed.SessionDetails;

public interface SessionFirelogPublisher {
  Companion COMPANION = Companion.instance;

  void a(SessionDetails sessionDetails);

  /**
   * Shared singleton reached through COMPANION.
   */
  final class Companion {
    public static final Companion instance = new Companion();

    /**
     * Looks the publisher up from the app again on each call; this companion keeps no reference of
     * its own.
     */
    public SessionFirelogPublisher getInstance() {
      Object component = FirebaseAccess.getApp(FirebaseRoot.INSTANCE).get(SessionFirelogPublisher.class);
      Checks.checkNotNullExpressionValue(component, "Firebase.app[SessionFirelogPublisher::class.java]");
      return (SessionFirelogPublisher) component;
    }
  }
}
