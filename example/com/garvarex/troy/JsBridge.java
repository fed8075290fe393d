/*
 * Runs a script of calls against the app's native modules inside Robolectric, playing the JS side
 * and the device around them. run installs the agent binder and two settings screens, then reads
 * each line of the file named by the calls property and hands it to call. call either acts as the
 * device (resume, attach, grant, accessory, detach) or falls through to callModule, a reflective
 * call on a module method marked ReactMethod. After each line the main looper is idled, and only
 * the new log entries under the JS and agent tags and any started activities are printed. Line
 * order matters: grant uses the accessory that the last attach stored.
 */
package com.garvarex.troy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.garvarex.agent.ForegroundService;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays React Native and the device (the agent app, settings screens, USB accessory) for
 * the calls in the file that -Dcalls names:
 * mvn -q test -Dtest=JsBridge -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridge {
  /**
   * Must equal the tag under which the context's getJSModule proxy logs, or no JS event is ever
   * printed or awaited.
   */
  static final String JS = "ReactNativeJS";

  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Fields initialize in textual order, so mApp and mContext must stay above mModules, which reads
   * mContext.
   */
  private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);
  private final Map<String, NativeModule> mModules = createModules(mContext);
  /**
   * Set only by an attach line and read by grant; a grant before any attach passes null.
   */
  private UsbAccessory mAccessory;
  /**
   * Counts of log entries already printed per tag, so show prints each entry once.
   */
  private int mEventsShown;
  private int mPayloadsShown;

  /** The app's native modules by name, as React Native keeps them. */
  static Map<String, NativeModule> createModules(ReactApplicationContext context) {
    // A later module with a name already present replaces the earlier one.
    Map<String, NativeModule> modules = new HashMap<>();
    // The cast needs the running Application to implement ReactApplication, as MainApplication
    // does, or it throws ClassCastException.
    Application app = (Application) context.getApplicationContext();
    for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
    }
    return modules;
  }

  /** The agent app, installed on the device. */
  static void installAgent(Application app) {
    // The binder comes from a ForegroundService made directly, so none of the service's lifecycle
    // runs; bindService for this component then connects to it.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("com.garvarex.agent", "com.garvarex.agent.ForegroundService"),
        new ForegroundService().onBind(null));
  }

  /** A settings screen that answers the action. */
  static void installSettings(Context context, String action) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "com.android.settings.Settings";
    // Only intents with exactly this action resolve to the settings activity; without this, no
    // activity answers the action.
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
  }

  /** The accessory plugged in. */
  static UsbAccessory attach(Context context, String manufacturer, String model) {
    // Description, version and uri are null and the serial is "1".
    UsbAccessory accessory = new UsbAccessory(manufacturer, model, null, null, null, "1");
    shadowOf(usbManager(context)).setAttachedUsbAccessory(accessory);
    return accessory;
  }

  /** The user allows the app to use the accessory. */
  static void grant(Context context, UsbAccessory accessory) {
    // Permission is granted before the broadcast, so a receiver that checks the UsbManager already
    // sees it.
    shadowOf(usbManager(context)).grantPermission(accessory);
    context.sendBroadcast(new Intent("com.garvarex.Driver.action.USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    // Idling delivers the queued broadcast on the main looper before this returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The accessory unplugged. */
  static void detach(Context context) {
    // The accessory is removed first, so whatever handles the broadcast no longer finds it
    // attached.
    shadowOf(usbManager(context)).setAttachedUsbAccessory(null);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static UsbManager usbManager(Context context) {
    return (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  /** What the accessory sends: its 4-byte little-endian length, then the UTF-8 text. */
  static void accessorySends(String text) throws Exception {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    // For "hi" the frame is 6 bytes: the length 2 as 02 00 00 00, then the two text bytes.
    byte[] frame = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array();
    // Counted before the write, so an event logged the moment the frame lands still counts as new.
    int events = ShadowLog.getLogsForTag(JS).size();
    // APPEND keeps earlier frames in the file, so frames sent by later lines follow them.
    Files.write(accessoryFile(), frame, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    // Waits until a new JS event appears, for at most 100 polls of 10 ms (about 1 s); on timeout
    // it returns without error.
    for (int i = 0; i < 100 && ShadowLog.getLogsForTag(JS).size() == events; i++) {
      Thread.sleep(10);
    }
  }

  /** The file that Robolectric's UsbManager.openAccessory opens. */
  static Path accessoryFile() throws Exception {
    return RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
  }

  @Test
  public void run() throws Exception {
    // Done before any call line, so a script can bind to the agent or open either screen from its
    // first line.
    installAgent(mApp);
    installSettings(mApp, "android.settings.WIFI_SETTINGS");
    installSettings(mApp, "com.samsung.settings.ETHERNET_SETTINGS");
    // Lines run in file order; without -Dcalls, getProperty gives null and Paths.get throws
    // NullPointerException.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      System.out.println("> " + line);
      call(line.trim());
      // Runs work the call posted to the main looper, such as service connections, before its
      // output is printed.
      shadowOf(Looper.getMainLooper()).idle();
      mEventsShown = show(JS, mEventsShown, "JS event: ");
      mPayloadsShown = show(ForegroundService.TAG, mPayloadsShown, "agent received: ");
      // Drains every activity started during this line, so none is printed twice.
      for (Intent i = shadowOf(mApp).getNextStartedActivity(); i != null; i = shadowOf(mApp).getNextStartedActivity()) {
        System.out.println("activity started: " + i);
      }
    }
  }

  private void call(String line) throws Exception {
    // Splits at the first space only: "accessory a b" gives "accessory" and "a b"; an empty line
    // gives "" and ends in "no such call".
    String[] words = line.split(" ", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "resume":
        mContext.onHostResume();
        break;
      case "attach":
        // Needs two words: "attach Maker Model" gives Maker and Model; with one word names[1]
        // throws ArrayIndexOutOfBoundsException, and extra words are ignored.
        String[] names = rest.split(" ");
        mAccessory = attach(mApp, names[0], names[1]);
        break;
      case "grant":
        grant(mApp, mAccessory);
        break;
      case "accessory":
        accessorySends(rest);
        break;
      case "detach":
        detach(mApp);
        break;
      default:
        callModule(words[0], rest);
    }
  }

  /** Calls Module.method as JS would: strings get the argument, promises and callbacks print. */
  private void callModule(String target, String argument) throws Exception {
    // "UsbAccessory.connect" gives the module and method names; with no dot, names has one
    // element, so the whole target serves as both.
    String[] names = target.split("\\.", 2);
    NativeModule module = mModules.get(names[0]);
    // An unknown module gives an empty array, so the loop is skipped and "no such call" is
    // printed.
    for (Method method : module == null ? new Method[0] : module.getClass().getMethods()) {
      // The first public method with this name and the ReactMethod annotation is called; among
      // overloads, getMethods fixes no order.
      if (method.getName().equals(names[names.length - 1]) && method.isAnnotationPresent(ReactMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int callbacks = 0;
        for (int i = 0; i < args.length; i++) {
          // Every String parameter gets the same argument and each other parameter gets its own
          // Recorder, numbered only among those: (String, Callback, Callback) gives argument,
          // "callback 1", "callback 2".
          args[i] = types[i] == String.class ? argument : new Recorder("callback " + ++callbacks);
        }
        // An exception thrown by the module arrives wrapped in InvocationTargetException and ends
        // the test.
        method.invoke(module, args);
        return;
      }
    }
    System.out.println("no such call: " + target);
  }

  /** The JS side of a promise or callback: prints and keeps what it is given. */
  static class Recorder implements Promise, Callback {
    /**
     * Package-private so tests can assert on what a module handed back.
     */
    final List<Object> mValues = new ArrayList<>();
    private final String mName;

    Recorder(String name) {
      mName = name;
    }

    @Override
    public void resolve(Object value) {
      keep("resolve", value);
    }

    @Override
    public void reject(Throwable throwable) {
      keep("reject", throwable);
    }

    @Override
    public void invoke(Object... args) {
      // One argument is kept as itself and any other count as a list: invoke("a", "b") keeps [a,
      // b].
      keep(mName, args.length == 1 ? args[0] : Arrays.asList(args));
    }

    private void keep(String what, Object value) {
      System.out.println(what + ": " + value);
      mValues.add(value);
    }
  }

  /** What was logged under the tag. */
  static List<String> logged(String tag) {
    // Message texts in the order they were logged.
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private static int show(String tag, int shown, String label) {
    List<String> messages = logged(tag);
    // Prints only the entries after the first shown ones; the returned size becomes the new count.
    for (String message : messages.subList(shown, messages.size())) {
      System.out.println(label + message);
    }
    return messages.size();
  }
}
