/*
 * Launches the activity under Robolectric, takes the WebView as the first child of its content
 * view, and fetches the object registered as the page's "Android" interface. It then calls that
 * interface by reflection, one call at a time from the calls property, and prints each return
 * value. After each call it drains the main looper until the activity stops sending new scripts to
 * the page.
 */
package ph.pririvia.grade1pace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: Robolectric starts MainActivity as Android's launcher would. Then it
 * makes the bridge calls given in -Dcalls (calls split by ';', a call's arguments by ',') as the page
 * would, and prints what each returns and what the activity hands back to the page. Not one of the
 * tests: mvn -B test -Dtest=AppRun -Dcalls='activateLicense,Ana Cruz,PACE1-...;checkForUpdates'
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) shadowOf(web).getJavascriptInterface("Android");
    System.out.println("Page: " + shadowOf(web).getLastLoadedUrl() + "\nBridge: " + bridge.getNativeCapabilities());
    for (String call : System.getProperty("calls", "getLicenseStatus;getUpdateStatus").split(";")) {
      // split drops trailing empty strings, so "x," becomes a call with no arguments, and an
      // argument can never contain a comma.
      String[] parts = call.trim().split(",");
      // A method is matched on name and argument count only, and every argument is passed as a
      // String. If no method matches, get() throws NoSuchElementException. If two overloads share
      // a count, whichever getMethods lists first is used.
      Method method = Arrays.stream(MainActivity.AndroidBridge.class.getMethods())
          .filter(m -> m.getName().equals(parts[0]) && m.getParameterCount() == parts.length - 1).findFirst().get();
      Object result = method.invoke(bridge, (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
      System.out.println("Android." + call.trim() + (result == null ? "" : " -> " + result));
      // Each page callback is a new string, or an update callback with a new update state; the call is
      // done once nothing new came for 2 s.
      String seen = shadowOf(web).getLastEvaluatedJavascript(), seenState = bridge.getUpdateStatus();
      // Polls every 10 ms and drains the main looper each time. It stops after 200 quiet polls in
      // a row (2 s) or after 3000 polls in all, whichever comes first.
      for (int quiet = 0, waited = 0; quiet < 200 && waited < 3000; waited++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(web).getLastEvaluatedJavascript(), state = bridge.getUpdateStatus();
        // The script is compared with == so that a fresh evaluation counts as new even when its
        // text repeats. The update state is compared by value.
        if (script == seen && state.equals(seenState)) { quiet++; continue; }
        seen = script;
        seenState = state;
        quiet = 0;
        System.out.println("  page <- " + script + (script.contains("paceUpdateChanged") ? " with " + state : ""));
      }
    }
  }
}
