package game;

import static game.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the four toggles of 游戏设置; the three flags are saved and read back on the next start. */
public class OptionsTest
{
  static boolean[] flags(Object scene)
  {
    return new boolean[] { (Boolean)get(scene, "optZoom"), (Boolean)get(scene, "optChat"), (Boolean)get(scene, "optHints") };
  }

  @Test
  public void togglesAreSavedAndLoadedAgain() throws Exception
  {
    Screens.toMainMenu(true); // volume 30
    Screens.turbo();
    press(DOWN, 2);
    press(FIRE);
    waitState(2);
    Object scene = scene();
    Class<?> sound = get(scene, "cmdIdle").getClass();
    boolean[] shown = (boolean[])get(scene, "toggleStates");

    waitFrames(2);
    assertArrayEquals(new boolean[] { true, true, true, true }, shown);
    press(FIRE); // row 0, the volume
    assertEquals(0, ((Integer)get(sound, "volume")).intValue());
    assertArrayEquals(new boolean[] { false, true, true, true }, shown);
    press(FIRE);
    assertEquals(100, ((Integer)get(sound, "volume")).intValue());
    press(FIRE);
    assertEquals(0, ((Integer)get(sound, "volume")).intValue());
    press(DOWN);
    press(FIRE); // row 1, optZoom
    assertArrayEquals(new boolean[] { false, true, true }, flags(scene));
    press(DOWN);
    press(FIRE); // row 2, optChat
    press(DOWN);
    press(FIRE); // row 3, optHints
    assertArrayEquals(new boolean[] { false, false, false }, flags(scene));
    assertArrayEquals(new boolean[] { false, false, false, false }, shown);
    press(RIGHT_SOFT);
    waitState(1);

    // The next save (存储游戏 in full mode) writes the "off" flags into bits 1-3 of field 3076.
    press(UP, 2); // 完整模式
    press(FIRE);
    waitState(5);
    press(LEFT_SOFT);
    SaveMenuTest.pick(0);
    assertEquals("保存成功！", get(scene, "toastText"));
    assertEquals("bits 1-3 of field 3076", 0xE, Board.stored(0xC0) & 0xE);

    // The next start builds a fresh GameCanvas (reading the store) and loadBanks calls loadOptions.
    Object next = scene.getClass().getConstructor(get(scene, "canvas").getClass()).newInstance(get(scene, "canvas"));
    call(next, "loadOptions");
    assertArrayEquals(new boolean[] { false, false, false }, flags(next));
  }
}
