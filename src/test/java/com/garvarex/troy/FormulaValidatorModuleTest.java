/*
 * Checks that FormulaValidator hands JS the result of evaluateFormula through its callback, and
 * pins the parser's precedence and exact error messages.
 */
package com.garvarex.troy;

import static industrialmobile.Industrialmobile.evaluateFormula;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormulaValidatorModuleTest {
  @Test
  public void resolvesWhatIsWrongWithTheFormula() {
    // The module is taken from createModules under its JS name, as React Native would register it.
    FormulaValidatorModule module = (FormulaValidatorModule) JsBridge.createModules(
        new ReactApplicationContext(RuntimeEnvironment.getApplication())).get("FormulaValidator");
    JsBridge.Recorder good = new JsBridge.Recorder("callback");
    JsBridge.Recorder bad = new JsBridge.Recorder("callback");
    module.evaluateFormula("2 * (3 + 4)", good);
    module.evaluateFormula("2 * (3 +", bad);
    // A valid formula calls back exactly once, with the empty string.
    assertEquals(List.of(""), good.mValues);
    assertEquals(1, bad.mValues.size());
    // Only that the message is non-empty is checked here; rules pins the wording.
    assertNotEquals("", bad.mValues.get(0));
  }

  @Test
  public void rules() {
    // 1/2-2 divides by zero unless / binds tighter than -
    for (String good : new String[] {"1/2-2", " -(1.5 + 2) * -3 "}) {
      // The formula is the assertion message, so a failure names it.
      assertEquals(good, "", evaluateFormula(good));
    }
    assertEquals("the formula is empty", evaluateFormula(" "));
    // 'x' is at index 2, reported as position 3.
    assertEquals("the character 'x' has no place in a formula at position 3", evaluateFormula("2*x"));
    // After '+' the space is skipped to the end, so mPos is 3 and the message says position 4.
    assertEquals("an operand is missing at position 4", evaluateFormula("1 +"));
    assertEquals("an operand is missing before '*' at position 3", evaluateFormula("1+*2"));
    assertEquals("an operator is missing before '3' at position 3", evaluateFormula("2 3"));
    assertEquals("malformed number '1.2.3' at position 1", evaluateFormula("1.2.3"));
    assertEquals("the parenthesis is not closed at position 1", evaluateFormula("(1+2"));
    assertEquals("the parenthesis is not opened at position 4", evaluateFormula("1+2)"));
    assertEquals("division by zero at position 3", evaluateFormula("1/(2-2)"));
  }
}
