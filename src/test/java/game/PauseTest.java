package game;

import static game.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: hiding the canvas pauses the game (the pause screen); the left soft key resumes. */
public class PauseTest
{
  static final int HELP_LIST = 0x093D6B;

  static boolean paused(Object canvas)
  {
    return (Boolean)get(canvas.getClass(), "paused");
  }

  /** The pixel at x 5, y 100 two frames on, without alpha. */
  static int pixel()
  {
    waitFrames(2);
    return lastFrame[100 * 240 + 5] & 0xFFFFFF;
  }

  @Test
  public void hiddenCanvasShowsPauseScreenUntilLeftSoftKey()
  {
    Screens.toMainMenu(true);
    press(UP, 2);
    press(LEFT_SOFT); // opens 帮助关于
    waitState(3);
    assertEquals("the help page's list", HELP_LIST, pixel());

    // The host hides the canvas (another screen comes up) and shows it again.
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    Displayable canvas = display.getCurrent();
    display.setCurrent(new Form("call"));
    for (int i = 0; i < 200 && !paused(canvas); i++)
      sleep(10L);
    assertTrue("hiding the canvas did not pause", paused(canvas));
    // The left soft key that opened help was the last key before the pause; it must not end it.
    display.setCurrent(canvas);
    assertEquals("the pause screen is not shown", 0, pixel());
    assertTrue("the game resumed without a key", paused(canvas));

    press(RIGHT_SOFT); // keys other than the left soft key do not reach the paused game
    assertTrue(paused(canvas));
    assertEquals(3, state());
    press(LEFT_SOFT);
    assertFalse("the left soft key did not resume", paused(canvas));
    assertEquals(HELP_LIST, pixel());
    press(RIGHT_SOFT);
    waitState(1);
  }
}
