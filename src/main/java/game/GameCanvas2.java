/*
 * Drives the game's screen from one thread. run repaints about every 70 ms until stop is called.
 * Each paint does one of three things: shows a pause screen, steps a staged loader, or hands the
 * latest key to the GameCanvas scene and renders it. Key callbacks write to fields that paint
 * reads and then resets, so each key is acted on in one frame only. hideNotify pauses the game and
 * silences the scene, and the pause screen waits for the left soft key to resume. The static
 * graphics field holds the Graphics of the paint in progress, so drawPauseScreen only works from
 * within paint.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas
  implements Runnable
{
  static final Font font = Font.getFont(0, 0, 8);
  private int keyCode;
  public int lastKey;
  public int lastReleasedKey;
  public int idleTicks;
  private static GameCanvas scene;
  private static int pendingKey;
  /**
   * Sentinel meaning no key is pending; every key field is reset to it once consumed.
   */
  static int noKey = 268435455;
  public static DirectGraphics directGraphics;
  private static boolean stopped;
  /**
   * Loader step; it moves through 0, 10, 1, 20, 2 and then -100, and any negative value means the
   * game is running.
   */
  private int state = 0;
  private static boolean paused;
  private static boolean visible;
  public static Graphics graphics;
  private Image backBuffer;
  int frameCount = 0;
  static boolean active = true;

  public GameCanvas2()
  {
    scene = new GameCanvas(this);
    this.keyCode = noKey;
    this.lastReleasedKey = noKey;
    this.lastKey = noKey;
    this.idleTicks = 0;
    stopped = false;
    setVisible(true);
    pendingKey = noKey;
  }

  public static void stop()
  {
    stopped = true;
  }

  public void run()
  {
    try
    {
      while (!stopped) {
        // The deadline is taken before repaint, so the 70 ms period includes the request; the
        // thread then yields until it passes instead of sleeping.
        long nextTick = System.currentTimeMillis() + 70L;
        repaint();
        while (nextTick > System.currentTimeMillis())
          Thread.yield();
      }
    }
    catch (Exception e)
    {
    }

    // Reached when stop is called or when any exception escapes the loop, and it ends the
    // application.
    Gamelet.instance.notifyDestroyed();
  }

  public static void drawPauseScreen()
  {
    graphics.setFont(font);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    // Centred horizontally with its top at y 150; the label below is anchored at its bottom-left
    // corner.
    graphics.drawString("游戏暂停中...", 120, 150, 
      1 | 0x10);
    graphics.drawString("继续游戏", 1, 319, 
      4 | 0x20);
  }

  public void hideNotify() {
    paused = true;
    pendingKey = noKey;
    if (scene != null)
      scene.stopSounds();
  }

  public void showNotify() {
    graphics = null;
    directGraphics = null;
  }

  protected static void resumeScene() {
    if (paused) {
    }
    paused = false;
    if (scene != null) {
      scene.resumeSounds();
    }
  }

  public static void setVisible(boolean flag) {
    visible = flag;
    if (paused)
      resumeScene();
  }

  public void paint(Graphics g)
  {
	graphics = g;
	g.setClip(0, 0, 240, 320);

	if ((paused) && (visible)) {
		drawPauseScreen();
		// left soft key resumes the game
		if (pendingKey == -6) {
			resumeScene();
		}
		// Clears every key field so the key that resumed the game does not also act in it.
		pendingKey = noKey;
		this.keyCode = noKey;
		this.lastReleasedKey = noKey;
		this.lastKey = noKey;
		return;
	}

	if (this.state < 0) {
		scene.applyTransition();
		// The pressed key is passed to the scene once and then cleared.
		scene.keyCode = this.keyCode;
		this.keyCode = noKey;
		scene.render(g);

		this.idleTicks += 1;
		// lastKey is kept until a release is seen, then both fields are cleared together.
		if (this.lastReleasedKey != noKey) {
			this.lastReleasedKey = noKey;
			this.lastKey = noKey;
		}
		System.gc();
	}
	else
	{
		// staged loading, one step per frame
		scene.render(g);
		// Each frame runs one loading step and still redraws the scene. 0 goes to 10, and 10 calls
		// initResources and goes to 1. 1 goes to 20, and 20 calls loadBanks and goes to 2. 2 frees
		// the back buffer, sets scene state 4 and enters the running branch.
		switch (this.state) {
		case 0:
			this.state = 10;
			break;
		case 1:
			this.state = 20;
			break;
		case 2:
			this.backBuffer = null;
			System.gc();
			scene.setState(4);
			this.keyCode = noKey;
			this.state = -100;
			break;
		case 10:
			scene.animFrame = 5;
			scene.initResources();
			this.state = 1;
			break;
		case 20:
			scene.loadBanks();
			this.state = 2;
			break;
		default:
			break;
		}
	}
  }

  public void drawText(Graphics g, String text, int color)
  {
    g.setColor(color);
    // Anchor 24 is RIGHT|TOP, so the text ends at x 234 with its top at y 300.
    g.drawString(text, 234, 300, 24);
  }

  public void update() {
  }

  protected void keyPressed(int key) {
    this.keyCode = key;
    this.lastKey = key;
    // A press restarts the idle count that paint increments on each running frame.
    this.idleTicks = 0;
    pendingKey = key;
  }

  protected void keyReleased(int key) {
    this.lastReleasedKey = key;
  }
}
