package game;

import static game.Harness.*;

import org.microemu.MIDletBridge;

/** Starts the game up to its main menu, and paints it faster. */
class Screens
{
  /** Start → sound choice (on or off) → title → any key → main menu; returns the running MIDlet. */
  static Object toMainMenu(boolean soundOn)
  {
    start();
    waitState(4);
    waitFrames(20);
    if (!soundOn)
      press(DOWN);
    press(FIRE);
    waitState(0);
    press(53);
    waitState(1);
    return MIDletBridge.getCurrentMIDlet();
  }

  /** Repaints as fast as the game paints (it runs by frames, not by the clock). */
  static void turbo()
  {
    final Object canvas = get(scene(), "canvas");
    Thread t = new Thread() {
      public void run()
      {
        while (true) {
          call(canvas, "repaint");
          Harness.sleep(2L);
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
