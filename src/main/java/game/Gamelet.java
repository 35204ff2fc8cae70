/*
 * MIDlet entry point that shows the Menu once Menu.started is set, and otherwise creates the game
 * canvas and starts its repaint thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet
{
  static Gamelet instance;
  Menu menu = new Menu(this);
  GameCanvas2 canvas;

  public void startCanvas()
  {
    // Repeated calls return here, so at most one canvas and thread are started.
    if (this.canvas != null) {
      return;
    }
    // Set before the thread starts, because GameCanvas2.run uses it to end the application.
    instance = this;
    this.canvas = new GameCanvas2();
    Display.getDisplay(this).setCurrent(this.canvas);
    new Thread(this.canvas).start();
  }

  public void startApp()
  {
    if (Menu.started) {
      Display.getDisplay(this).setCurrent(this.menu);
    }
    else
      startCanvas();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    instance = null;
  }
}
