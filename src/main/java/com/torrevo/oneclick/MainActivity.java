package com.torrevo.oneclick;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Name of the preference file holding the keys org, account, name and base.
   */
  private static final String PREFS = "oneclick_org";
  /**
   * Fallback base whenever no accepted base is stored; buildStartUrl strips any trailing slashes
   * from whichever base it uses.
   */
  private static final String DEFAULT_BASE = "https://app-suite.example";

  // A deep link received on a COLD START arrives before the WebView exists,
  // so loading it there is deferred and stored here instead.
  private String pendingLoadUrl = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, so the preferences already hold the new org when the task label
    // and shortcut read them; the queued URL waits for onStart.
    applyOrgFromIntent(getIntent());
    super.onCreate(savedInstanceState);
    applyTaskLabel();
    pinIfRequested(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent() calls see this link, not the one that first
    // started the activity.
    setIntent(intent);
    applyOrgFromIntent(intent);
    applyTaskLabel();
    pinIfRequested(intent);
    // onNewIntent fires on a WARM start (activity already running), where the
    // deep link is navigated directly.
    loadOrgUrl();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Cold-start deep links are deferred by applyOrgFromIntent() (stored in
    // pendingLoadUrl); navigate only once the WebView actually exists.
    loadOrgUrl();
  }

  /**
   * Every read and write in this activity goes through this one private file.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  /**
   * Capture the org from the intent. It may arrive as plain extras or as a
   * oneclick://app?... deep link (every shortcut). Either way it is persisted
   * and a start URL is queued for the WebView.
   */
  private void applyOrgFromIntent(Intent intent) {
    if (intent == null) return;

    String org = intent.getStringExtra("org");
    String account = intent.getStringExtra("account");
    String name = intent.getStringExtra("name");
    String base = intent.getStringExtra("base");

    Uri data = intent.getData();
    if (data != null) {
      // Extras take priority, and a query parameter fills a field only when its extra is null or
      // empty.
      if (TextUtils.isEmpty(org)) org = data.getQueryParameter("org");
      if (TextUtils.isEmpty(account)) account = data.getQueryParameter("account");
      if (TextUtils.isEmpty(name)) name = data.getQueryParameter("name");
      if (TextUtils.isEmpty(base)) base = data.getQueryParameter("base");
    }

    // Persist whatever was supplied. A re-launch may carry only the org id
    // (deep link), so define the org from whichever part of the payload is
    // present rather than requiring every field at once. `base` is only ever
    // accepted from an allowed host so a tampered link can't persist an
    // arbitrary endpoint for the WebView to load; anything else is ignored
    // and buildStartUrl() keeps the default.
    SharedPreferences.Editor editor = prefs().edit();
    boolean changed = false;
    // Empty values are skipped, so a link without a name keeps the previously stored name instead
    // of clearing it.
    if (!TextUtils.isEmpty(org))       { editor.putString("org", org);         changed = true; }
    if (!TextUtils.isEmpty(account))   { editor.putString("account", account); changed = true; }
    if (!TextUtils.isEmpty(name))      { editor.putString("name", name);       changed = true; }
    if (!TextUtils.isEmpty(base) && isAllowedBase(base)) {
                                         editor.putString("base", base);       changed = true; }

    if (changed) {
      // apply() updates the in-memory preferences at once, so buildStartUrl below already sees the
      // new values even though the disk write is asynchronous.
      editor.apply();

      // A freshly-arrived org can't be loaded here on a COLD start (onCreate
      // runs before the Bridge/WebView exist), so this DEFERS the load by
      // stashing the /login.php?app=1 URL. onStart() then drives the actual
      // getWebView().loadUrl().
      pendingLoadUrl = buildStartUrl();
    }
  }

  /** True when the base URL is https and points at an allowed host (or one of its subdomains). */
  private boolean isAllowedBase(String base) {
    try {
      // A string without a scheme, such as a bare host, parses with a null host and is rejected, as
      // is any scheme other than https (http, file, javascript).
      Uri uri = Uri.parse(base);
      String host = uri.getHost();
      if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
      // Lower-casing lets mixed-case hosts match, and the endsWith checks include the dot, so a
      // host like xapp-suite.example does not count as a subdomain.
      host = host.toLowerCase();
      return host.equals("vendor-group.example") || host.endsWith(".vendor-group.example") || host.equals("app-suite.example") || host.endsWith(".app-suite.example");
    } catch (Exception e) {
      return false;
    }
  }

  /** The org URL this launch should be showing. */
  private String buildStartUrl() {
    SharedPreferences sp = prefs();
    String base = sp.getString("base", DEFAULT_BASE);
    // Guard against a tampered preference flipping the endpoint off the allowed hosts.
    if (TextUtils.isEmpty(base) || !isAllowedBase(base)) {
      base = DEFAULT_BASE;
    }
    String org = sp.getString("org", "");
    String account = sp.getString("account", "");
    StringBuilder url = new StringBuilder(base.replaceAll("/+$", ""));
    url.append("/login.php?app=1");
    if (!TextUtils.isEmpty(account)) url.append("&account=").append(Uri.encode(account));
    if (!TextUtils.isEmpty(org))     url.append("&org=").append(Uri.encode(org));
    return url.toString();
  }

  /**
   * Navigate the WebView to the pending org URL, unless the WebView is already
   * showing a page for the stored org.
   *
   * The deferred URL is cleared before navigating so a later onStart() cannot
   * load it a second time.
   */
  private void loadOrgUrl() {
    // With nothing queued, the call made on every onStart, such as a return to the foreground,
    // does nothing.
    if (pendingLoadUrl == null) {
      return;
    }

    Bridge bridge = getBridge();
    // Returning here keeps the URL queued, so a later onStart can still load it once the WebView
    // exists.
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }

    final String nextUrl = pendingLoadUrl;
    String currentUrl = bridge.getWebView().getUrl();
    String currentOrg = prefs().getString("org", "");

    // A page counts as current when its URL's org query parameter equals the stored id; a URL with
    // no query, or one that is not hierarchical (about:blank), never does.
    Uri current = currentUrl == null ? null : Uri.parse(currentUrl);
    if (current != null && current.isHierarchical() && !currentOrg.isEmpty()
        && currentOrg.equals(current.getQueryParameter("org"))) {
      // Already on this org. Ignore the re-delivered link.
      pendingLoadUrl = null;
      return;
    }

    pendingLoadUrl = null;
    bridge.getWebView().loadUrl(nextUrl);
  }

  /**
   * Show the org name in the recents / overview screen, since every org app
   * shares the same launcher icon.
   */
  private void applyTaskLabel() {
    // Falls back to a fixed label when no name has been stored.
    String name = prefs().getString("name", "");
    if (TextUtils.isEmpty(name)) {
      name = "One Click";
    }
    try {
      // From API 28 the constructor takes an icon resource id; older versions get only the label.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setTaskDescription(new ActivityManager.TaskDescription(
            name, R.mipmap.ic_launcher, Color.WHITE));
      } else {
        //noinspection deprecation
        setTaskDescription(new ActivityManager.TaskDescription(name));
      }
    } catch (Exception ignored) {
      // Cosmetic only — never block startup on it.
    }
  }

  /**
   * Pin a home-screen shortcut to THIS org, if requested via a pin=1 deep link
   * or the "pin" intent extra. Silently does nothing if the launcher doesn't
   * support pinning.
   */
  private void pinIfRequested(Intent intent) {
    if (intent == null) return;

    boolean pinExtra = intent.getBooleanExtra("pin", false);
    Uri data = intent.getData();
    // Only the exact value "1" requests pinning; any other value, or none at all, does not.
    boolean pinParam = (data != null && "1".equals(data.getQueryParameter("pin")));
    if (!pinExtra && !pinParam) return;

    String org = prefs().getString("org", "");
    if (TextUtils.isEmpty(org)) return; // never pin an org-less shortcut

    // The default applies only when no name key exists, because applyOrgFromIntent never stores an
    // empty name.
    String name = prefs().getString("name", "One Click");
    String account = prefs().getString("account", "");
    String base = prefs().getString("base", DEFAULT_BASE);

    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) return;

    // Rebuilds the same deep link format that applyOrgFromIntent parses, so tapping the shortcut
    // restores this org's preferences.
    Uri deep = Uri.parse("oneclick://app?org=" + Uri.encode(org)
        + "&account=" + Uri.encode(account)
        + "&name=" + Uri.encode(name)
        + "&base=" + Uri.encode(base));

    Intent launch = new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(deep);

    // The id is derived from the org, so each org maps to a single shortcut id and a repeat
    // request reuses it.
    ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "org-" + org)
        .setShortLabel(name)
        .setLongLabel(name)
        .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
        .setIntent(launch)
        .build();

    try {
      // A null callback means no notice is given when the user accepts or declines the pin.
      ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
    } catch (Exception ignored) {
      // Cosmetic only — never block startup on it.
    }
  }
}
