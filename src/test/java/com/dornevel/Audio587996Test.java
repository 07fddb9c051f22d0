package com.dornevel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio587996Test extends ScreenTest {
  @Override
  String screenName() {
    return "Audio587996";
  }

  @Override
  String[] rows() {
    return new String[] {"Tone A", "Remote A", "Live Radio", "Remote A", "Remote B"};
  }

  @Override
  boolean expandable() {
    return true;
  }
}
