package game;

import static game.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: 退出游戏 → "确认退出？" (124) → the more-games page (123) → 退出 ends the MIDlet. */
public class ExitTest
{
  /** Presses the key that should end the MIDlet and waits for notifyDestroyed (MIDlet.destroyed). */
  static void assertEndsWith(int key, Object midlet)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
      sleep(10L);
    assertTrue("the MIDlet did not end (notifyDestroyed)", (Boolean)get(midlet, "destroyed"));
    assertNotSame("the emulator still runs the game", midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void exitConfirmThenMoreGamesPageThenQuit()
  {
    Object midlet = Screens.toMainMenu(true);
    press(UP); // wraps to 退出游戏
    press(FIRE);
    waitState(124);
    press(RIGHT_SOFT); // 否 goes back to the main menu
    waitState(1);
    press(FIRE);
    waitState(124);
    press(LEFT_SOFT); // 是
    waitState(123);
    assertEndsWith(RIGHT_SOFT, midlet); // 退出
    assertEquals("退出 requests no page", 0, requests.size());
  }
}
