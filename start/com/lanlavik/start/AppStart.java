package com.lanlavik.start;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanlavik.NativeCallsShadow;
import com.lanlavik.R;
import com.lanlavik.mobile.MobileActivity;

import heartserver.HeartServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start in its host here, Robolectric: the heart server stand-in on the origin's port,
 * the Application and MobileActivity from the manifest. With -Dcalls=FILE it plays the web page:
 * each line `method arg...` calls that JSAndroid method, and each call the app makes back to the
 * page is printed. Run as README says: mvn -q test -Dtest=AppStart [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallsShadow.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    String origin = RuntimeEnvironment.getApplication().getString(R.string.origin);
    HeartServer server = HeartServer.start(Uri.parse(origin).getPort());
    try {
      MobileActivity activity = Robolectric.buildActivity(MobileActivity.class).setup().get();
      WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
      settle();
      System.out.println("Profile page: " + NativeCallsShadow.page);
      printCalls(0);
      Object bridge = shadowOf(webView).getJavascriptInterface("JSAndroid");
      String calls = System.getProperty("calls");
      if (calls == null || calls.isEmpty()) {
        return;
      }
      for (String line : Files.readAllLines(Paths.get(calls))) {
        if (line.isBlank() || line.startsWith("#")) {
          continue;
        }
        String[] words = line.trim().split("\\s+");
        System.out.println("> " + line.trim());
        int seen = NativeCallsShadow.CALLS.size();
        call(bridge, words);
        settle();
        printCalls(seen);
      }
    } finally {
      server.stop();
    }
  }

  private static void printCalls(int from) {
    for (String cb : NativeCallsShadow.CALLS.subList(from, NativeCallsShadow.CALLS.size())) {
      System.out.println("window.nativeCbs." + cb);
    }
  }

  /** Calls the bridge method of that name and argument count, each word read as its parameter's type. */
  private static void call(Object bridge, String[] words) throws Exception {
    for (Method m : bridge.getClass().getMethods()) {
      Class<?>[] types = m.getParameterTypes();
      if (!m.getName().equals(words[0]) || types.length != words.length - 1) {
        continue;
      }
      Object[] args = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        String w = words[i + 1];
        Class<?> t = types[i];
        args[i] = t == boolean.class ? Boolean.parseBoolean(w) : t == int.class ? Integer.parseInt(w)
            : t == Double.class ? Double.valueOf(w) : t == String[].class ? w.split(",") : w;
      }
      Object result = m.invoke(bridge, args);
      if (m.getReturnType() != void.class) {
        System.out.println("returned " + result);
      }
      return;
    }
    System.out.println("no such bridge call: " + words[0] + " with " + (words.length - 1) + " arguments");
  }

  /** Lets the main looper and the app's background work run. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
