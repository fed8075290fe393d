package com.garvarex.troy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbAccessory;

import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryModuleTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);
  private final UsbAccessoryModule mModule =
      (UsbAccessoryModule) JsBridge.createModules(mContext).get("UsbAccessory");

  @Test
  public void connectsToAGarvarexAccessoryOnceAllowed() {
    // Neither of these pairs connects, even after resume and grant.
    for (String[] other : new String[][] {{"Acme", "VG34"}, {"Garvarex", "X1"}}) {
      UsbAccessory accessory = JsBridge.attach(mApp, other[0], other[1]);
      mContext.onHostResume();
      JsBridge.grant(mApp, accessory);
      assertEquals(List.of(false), isConnected());
    }
    UsbAccessory vg34 = JsBridge.attach(mApp, "Garvarex", "VG34");
    mContext.onHostResume();
    // Attached and resumed but not yet allowed: not connected and no event.
    assertEquals(List.of(false), isConnected());
    assertEquals(List.of(), events());

    JsBridge.grant(mApp, vg34);
    // Captured before detaching and asserted after, so detach runs whatever the result.
    List<Object> connected = isConnected();
    JsBridge.detach(mApp);
    assertEquals(List.of(true), connected);
    assertEquals(List.of(false), isConnected());
    // The stub logs each emit as "emit [name, data]".
    assertEquals(List.of("emit [UsbDeviceChange, {state=true}]", "emit [UsbDeviceChange, {state=false}]"), events());
  }

  @Test
  public void sendsTheLengthThenTheMessage() throws Exception {
    JsBridge.Recorder sent = new JsBridge.Recorder("callback");
    JsBridge.Recorder failed = new JsBridge.Recorder("callback");
    mModule.send("early", sent, failed);
    // Only the failure callback answers; sent stays empty until the connected send.
    assertEquals(List.of("USB accessory not connected"), failed.mValues);

    connect();
    mModule.send("héllo", sent, failed);
    JsBridge.detach(mApp);
    // 6 is the UTF-8 byte count of "héllo", where 'é' takes two bytes, not its 5 characters.
    assertEquals(List.of(6), sent.mValues);
    // The file holds only this frame, so the early send wrote nothing.
    assertArrayEquals(new byte[] {6, 0, 0, 0, 'h', (byte) 0xc3, (byte) 0xa9, 'l', 'l', 'o'},
        Files.readAllBytes(JsBridge.accessoryFile()));
  }

  @Test
  public void emitsEachMessageFromTheAccessory() throws Exception {
    connect();
    // Returns once "ping" is emitted, so the raw writes below follow it.
    JsBridge.accessorySends("ping");
    // a negative size, then two messages in one read
    for (byte[] read : new byte[][] {{-1, -1, -1, -1}, {1, 0, 0, 0, 'a', 1, 0, 0, 0, 'b'}}) {
      Files.write(JsBridge.accessoryFile(), read, StandardOpenOption.APPEND);
      // The pause lets each write be read on its own.
      Thread.sleep(200);
    }
    JsBridge.accessorySends("c");
    JsBridge.detach(mApp);
    String message = "emit [UsbMessageReceived, {data=";
    // Index 0 is the state=true event from connect().
    assertEquals(List.of(message + "ping}]", message + "a}]", message + "c}]"), events().subList(1, 4));
  }

  private void connect() {
    UsbAccessory accessory = JsBridge.attach(mApp, "Garvarex", "Thor");
    mContext.onHostResume();
    JsBridge.grant(mApp, accessory);
  }

  private List<Object> isConnected() {
    JsBridge.Recorder connected = new JsBridge.Recorder("callback");
    mModule.isConnected(connected);
    return connected.mValues;
  }

  private static List<String> events() {
    return JsBridge.logged(JsBridge.JS);
  }
}
