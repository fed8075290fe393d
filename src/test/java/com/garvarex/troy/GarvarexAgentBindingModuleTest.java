/*
 * Drives GarvarexAgentBinding against the agent service's binder, or against an unbindable agent,
 * and checks what JS would receive through the callbacks and what the agent logs.
 */
package com.garvarex.troy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final GarvarexAgentBindingModule mModule = (GarvarexAgentBindingModule) JsBridge.createModules(
      new ReactApplicationContext(mApp)).get("GarvarexAgentBinding");

  @Test
  public void bindsToTheAgentAndHandsItPayloads() {
    // Sent before any binding; the test expects no exception, and the log check below shows the
    // agent never received it.
    mModule.sendStringPayloadToAgent("before bind");
    JsBridge.installAgent(mApp);

    JsBridge.Recorder replaced = new JsBridge.Recorder("callback");
    JsBridge.Recorder bound = new JsBridge.Recorder("callback");
    // Two binds before the looper runs: the test expects the first callback to get an
    // IllegalStateException and the second to wait for the connection.
    mModule.bindToAgent(replaced);
    mModule.bindToAgent(bound);
    assertTrue(bound.mValues.isEmpty());
    // The connection is delivered only when the main looper runs, and only then does bound get
    // null.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonList(null), bound.mValues);
    assertTrue(replaced.mValues.get(0) instanceof IllegalStateException);

    mModule.sendStringPayloadToAgent("{\"event\":\"shift-start\"}");
    // Only the payload sent after binding reaches the agent.
    assertEquals(List.of("{\"event\":\"shift-start\"}"), JsBridge.logged(ForegroundService.TAG));

    JsBridge.Recorder again = new JsBridge.Recorder("callback");
    mModule.bindToAgent(again);
    // A bind after the connection is expected to call back at once with null.
    assertEquals(Collections.singletonList(null), again.mValues);
    // The test expects two service connections held by the app at this point.
    assertEquals(2, shadowOf(mApp).getBoundServiceConnections().size());
  }

  @Test
  public void rejectsWhenTheAgentCannotBeBound() {
    // bindService for this component then returns false, and the test expects an
    // IllegalStateException in the callback without idling the looper.
    shadowOf(mApp).declareComponentUnbindable(
        new ComponentName("com.garvarex.agent", "com.garvarex.agent.ForegroundService"));
    JsBridge.Recorder refused = new JsBridge.Recorder("callback");
    mModule.bindToAgent(refused);
    assertTrue(refused.mValues.get(0) instanceof IllegalStateException);
  }
}
