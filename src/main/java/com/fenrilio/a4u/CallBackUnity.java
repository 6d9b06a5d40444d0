/*
 * Declares a callback contract with one method per value type, plus one debug-message method.
 */
package com.fenrilio.a4u;

public interface CallBackUnity {
  public void IntCallBack(int value);
  public void FloatCallBack(float value);
  public void BoolCallBack(boolean value);
  public void StringCallBack(String value);
  public void ByteCallBack(byte[] value);
  public void FloatArryCallBack(float[] value);
  public void JavaObjectCallBack(Object value);
  public void DebugCallBack(String message);
}
