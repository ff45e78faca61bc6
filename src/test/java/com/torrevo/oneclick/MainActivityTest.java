package com.torrevo.oneclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.TaskDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The query is appended as given, so a caller must percent-encode it, as in "org=a%20b".
   */
  static Intent link(String query) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("oneclick://app?" + query));
  }

  /**
   * setup() takes the activity through create, start and resume, so it has loaded its first page
   * before a test reads it.
   */
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static String url(MainActivity activity) {
    return activity.getBridge().getWebView().getUrl();
  }

  static String label(MainActivity activity) {
    // Reads the TaskDescription last set on the activity from the Activity's private field,
    // because no public getter returns it.
    return ((TaskDescription) ReflectionHelpers.getField(activity, "mTaskDescription")).getLabel();
  }

  static List<ShortcutInfo> pinned() {
    return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
  }

  private static SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE.
    return RuntimeEnvironment.getApplication().getSharedPreferences("oneclick_org", 0);
  }

  @Test
  public void homeLaunchShowsStartPage() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals("http://localhost", url(activity));
    assertEquals("One Click", label(activity));
    assertTrue(prefs().getAll().isEmpty());
  }

  @Test
  public void linkOpensOrgOnColdStart() {
    MainActivity activity = launch(link("org=42&account=acme&name=Acme&base=https://x.app-suite.example/")).get();
    // The query is built in the order app, account, org, and the base URL keeps its trailing slash
    // before "login.php".
    assertEquals("https://x.app-suite.example/login.php?app=1&account=acme&org=42", url(activity));
    assertEquals("42", prefs().getString("org", null));
    assertEquals("acme", prefs().getString("account", null));
    assertEquals("Acme", prefs().getString("name", null));
    assertEquals("https://x.app-suite.example/", prefs().getString("base", null));
  }

  @Test
  public void extrasWinOverLinkAndEmptyValuesAreNotStored() {
    // The "org" extra of 42 replaces org=1 from the link, and the empty name= is not saved.
    MainActivity activity = launch(link("org=1&account=acme&name=").putExtra("org", "42")).get();
    assertEquals("https://app-suite.example/login.php?app=1&account=acme&org=42", url(activity));
    assertFalse(prefs().contains("name"));
  }

  @Test
  public void baseOffAllowedHostsIsNotStored() {
    MainActivity activity = launch(link("org=42&base=https://xapp-suite.example")).get();
    assertEquals("https://app-suite.example/login.php?app=1&org=42", url(activity));
    assertFalse(prefs().contains("base"));
    activity = launch(link("org=7&base=http://x.app-suite.example")).get();
    assertEquals("https://app-suite.example/login.php?app=1&org=7", url(activity));
    assertFalse(prefs().contains("base"));
  }

  @Test
  public void linkToRunningActivitySwitchesOrg() {
    ActivityController<MainActivity> controller = launch(link("org=42"));
    controller.newIntent(link("org=4"));
    assertEquals("https://app-suite.example/login.php?app=1&org=4", url(controller.get()));
  }

  @Test
  public void linkForShownOrgLoadsNothing() {
    ActivityController<MainActivity> controller = launch(link("org=a%20b"));
    // This page's org query matches the next link's org, so the new intent should leave this URL
    // unchanged.
    controller.get().getBridge().getWebView().loadUrl("https://app-suite.example/home.php?org=a%20b");
    controller.newIntent(link("org=a%20b"));
    assertEquals("https://app-suite.example/home.php?org=a%20b", url(controller.get()));
  }

  @Test
  public void linkLeavesPageWithoutQuery() {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    // about:blank has no org query, so it never matches, and the link loads the login page.
    controller.get().getBridge().getWebView().loadUrl("about:blank");
    controller.newIntent(link("org=42"));
    assertEquals("https://app-suite.example/login.php?app=1&org=42", url(controller.get()));
  }

  @Test
  public void taskLabelIsStoredName() {
    ActivityController<MainActivity> controller = launch(link("org=42&name=Acme"));
    assertEquals("Acme", label(controller.get()));
    // The org=7 link has no name, so the label keeps the saved name, Acme.
    controller.newIntent(link("org=7"));
    assertEquals("Acme", label(controller.get()));
  }

  @Test
  public void pinnedShortcutReopensOrg() {
    launch(link("org=42&account=acme&name=Acme&pin=1"));
    assertEquals(1, pinned().size());
    ShortcutInfo shortcut = pinned().get(0);
    assertEquals("org-42", shortcut.getId());
    assertEquals("Acme", shortcut.getShortLabel());
    // With the preferences cleared, the shortcut's intent must carry org, account and name by
    // itself.
    prefs().edit().clear().commit();
    MainActivity reopened = launch(shortcut.getIntent()).get();
    assertEquals("https://app-suite.example/login.php?app=1&account=acme&org=42", url(reopened));
    assertEquals("Acme", label(reopened));
  }

  @Test
  public void pinNeedsOrgAndRequest() {
    launch(link("name=Acme&pin=1"));
    // pin=true in a link does not pin; only pin=1 does, and the first launch has no org to pin.
    launch(link("org=42&pin=true"));
    assertTrue(pinned().isEmpty());
    // A boolean pin extra set to true does pin, even on an intent with no action or data.
    launch(new Intent().putExtra("org", "7").putExtra("pin", true));
    assertEquals("org-7", pinned().get(0).getId());
  }
}
