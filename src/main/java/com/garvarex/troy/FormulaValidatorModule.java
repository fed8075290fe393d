package com.garvarex.troy;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

import industrialmobile.Industrialmobile;

class FormulaValidatorModule extends ReactContextBaseJavaModule {
  public FormulaValidatorModule(ReactApplicationContext rctx) {
    super(rctx);
  }

  @ReactMethod
  public void evaluateFormula(String f, Promise p) {
    try {
      String error = Industrialmobile.evaluateFormula(f);
      p.resolve(error);
    } catch (IllegalViewOperationException e) {
      p.reject(e);
    }
  }

  @Override
  public String getName() {
    return "FormulaValidator";
  }
}
