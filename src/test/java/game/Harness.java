package game;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts game.Gamelet in MicroEmulator inside the test JVM without a display (one emulator a
 * JVM), presses MIDP key codes and reads the game's objects. The game's classes come from the
 * emulator's MIDlet class loader, so they are reached by reflection.
 */
public class Harness
{
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  static Common common;
  static volatile int frames;
  static volatile int[] lastFrame;
  /** URLs the game handed to platformRequest. */
  static final List<String> requests = new Vector<String>();

  public static synchronized void start()
  {
    if (common != null)
      return;
    final NoUiDisplayComponent display = new NoUiDisplayComponent();
    EmulatorContext context = new EmulatorContext() {
      InputMethod inputMethod = new J2SEInputMethod();
      DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name)
      {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url)
      {
        requests.add(url);
        return false;
      }
    };
    display.addDisplayRepaintListener(new DisplayRepaintListener() {
      public void repaintInvoked(MutableImage image)
      {
        // getData's PixelGrabber grabs only the first frame, so each frame is read from the image.
        java.awt.image.BufferedImage im = (java.awt.image.BufferedImage)((org.microemu.device.j2se.J2SEMutableImage)image).getImage();
        lastFrame = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
        frames++;
      }
    });
    common = new Common(context);
    List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory", "game.Gamelet"));
    common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    common.initMIDlet(true);
  }

  /** Waits until the game has painted n more frames. */
  public static void waitFrames(int n)
  {
    int target = frames + n;
    long end = System.currentTimeMillis() + 20000L;
    while (frames < target) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the game stopped painting");
      sleep(5L);
    }
  }

  /** Presses and releases a key, then lets the game paint a few frames. */
  public static void press(int key)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    waitFrames(3);
  }

  public static void press(int key, int times)
  {
    for (int i = 0; i < times; i++)
      press(key);
  }

  /** The game's GameCanvas. */
  public static Object scene()
  {
    Object canvas = null;
    for (int i = 0; i < 2000 && canvas == null; i++) {
      if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null)
        canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
      if (canvas == null)
        sleep(10L);
    }
    return get(canvas, "scene");
  }

  static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** The scene's current state. */
  public static int state()
  {
    return ((Integer)get(scene(), "state")).intValue();
  }

  /** Presses keys until the scene is in the wanted state, failing after a few presses. */
  public static void waitState(int wanted)
  {
    for (int i = 0; i < 200 && state() != wanted; i++)
      waitFrames(1);
    if (state() != wanted)
      throw new AssertionError("state " + state() + ", expected " + wanted);
  }

  public static Object get(Object target, String name)
  {
    try {
      Field f = field(target, name);
      return f.get(target instanceof Class ? null : target);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public static void set(Object target, String name, Object value)
  {
    try {
      field(target, name).set(target instanceof Class ? null : target, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public static Object call(Object target, String name, Object... args)
  {
    try {
      for (Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass(); c != null; c = c.getSuperclass())
        for (Method m : c.getDeclaredMethods())
          if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            // A method handle, not Method.invoke: after 15 calls of one method that would generate
            // an accessor class, which the MIDlet class loader cannot load.
            m.setAccessible(true);
            List<Object> all = new ArrayList<Object>();
            if (!(target instanceof Class))
              all.add(target);
            all.addAll(Arrays.asList(args));
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
          }
    } catch (Throwable e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("no method " + name);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    for (Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }
}
