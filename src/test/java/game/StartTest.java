/*
 * Walks from start to the main menu with sound off: DOWN then FIRE at the sound choice leaves the
 * volume at 0, and key 53 passes the title.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
  @Test
  public void loadingLeadsThroughSoundChoiceAndTitleToMainMenu()
  {
    Harness.start();
    Harness.waitState(4);
    Harness.waitFrames(20);
    Harness.press(Harness.DOWN);
    Harness.press(Harness.FIRE);
    Harness.waitState(0);
    assertEquals(0, ((Integer)Harness.get(Harness.get(Harness.scene(), "cmdIdle").getClass(), "volume")).intValue());
    Harness.press(53);
    Harness.waitState(1);
  }
}
