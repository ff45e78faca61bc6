package com.torrevo.oneclick;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on this machine, where Robolectric is the Android host (see README): launches
 * MainActivity with the links in -Dlinks, the first as a cold start and each next one delivered to
 * the running activity, none meaning a launch from the home screen, and prints what the user sees.
 * Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    ActivityController<MainActivity> app = null;
    for (String link : System.getProperty("links", "").trim().split("\\s+")) {
      Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      if (app == null) {
        app = MainActivityTest.launch(intent);
      } else {
        app.newIntent(intent);
      }
      System.out.println("\n" + (link.isEmpty() ? "home screen" : link));
      System.out.println("  WebView: " + MainActivityTest.url(app.get()));
      System.out.println("  Label:   " + MainActivityTest.label(app.get()));
      for (ShortcutInfo shortcut : MainActivityTest.pinned()) {
        System.out.println("  Pinned:  " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\" " + shortcut.getIntent().getData());
      }
    }
  }
}
