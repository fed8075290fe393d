package com.garvarex.troy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.garvarex.agent.ForegroundService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarvarexAgentBindingModuleTest {
  @Test
  public void bindsToTheAgentAndHandsItPayloads() {
    Application app = RuntimeEnvironment.getApplication();
    GarvarexAgentBindingModule module = (GarvarexAgentBindingModule) JsBridge.createModules(
        new ReactApplicationContext(app)).get("GarvarexAgentBinding");
    module.sendStringPayloadToAgent("before bind");
    JsBridge.installAgent(app);

    JsBridge.Recorder bound = new JsBridge.Recorder("callback");
    module.bindToAgent(bound);
    assertTrue(bound.mValues.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonList(null), bound.mValues);

    module.sendStringPayloadToAgent("{\"event\":\"shift-start\"}");
    assertEquals(List.of("{\"event\":\"shift-start\"}"), JsBridge.logged(ForegroundService.TAG));

    JsBridge.Recorder again = new JsBridge.Recorder("callback");
    module.bindToAgent(again);
    assertEquals(Collections.singletonList(null), again.mValues);
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }
}
