/*
 * Exposes a formula check to JavaScript as the FormulaValidator module: the formula string goes to
 * Industrialmobile.evaluateFormula and its returned string settles the promise.
 */
package com.garvarex.troy;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import industrialmobile.Industrialmobile;

class FormulaValidatorModule extends ReactContextBaseJavaModule {
  public FormulaValidatorModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void evaluateFormula(String formula, Promise promise) {
    try {
      // The returned string resolves the promise as it is; only an IllegalViewOperationException
      // becomes a rejection.
      String error = Industrialmobile.evaluateFormula(formula);
      promise.resolve(error);
    } catch (IllegalViewOperationException e) {
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    return "FormulaValidator";
  }
}
