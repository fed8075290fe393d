/*
 * The keys of createModules must be exactly these four JS names, so renaming a module's getName or
 * dropping one from TroyPackage fails this test.
 */
package com.garvarex.troy;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  @Test
  public void reactNativeGetsTheFourModulesUnderTheirJsNames() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    assertEquals(Set.of("FormulaValidator", "GarvarexAgentBinding", "OpenEthCfg", "UsbAccessory"),
        JsBridge.createModules(context).keySet());
  }
}
