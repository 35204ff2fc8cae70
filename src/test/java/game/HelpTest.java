package game;

import static game.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: 帮助关于, four tabs (left/right, no wrap), pages up/down, back with the right soft key. */
public class HelpTest
{
  static int tab()
  {
    return ((Integer)get(scene(), "cursor")).intValue();
  }

  static int page()
  {
    return ((int[])get(scene(), "pageIndex"))[tab()];
  }

  @Test
  public void tabsPagesAndBack()
  {
    Screens.toMainMenu(true);
    Screens.turbo();
    press(UP, 2); // wraps from 完整模式 to 帮助关于
    press(FIRE);
    waitState(3);
    int[] pages = (int[])get(scene(), "pageCount");
    assertTrue("the rules tab needs two pages for this test", pages[0] > 1);

    press(DOWN, pages[0] + 1); // stops on the last page
    assertEquals(pages[0] - 1, page());
    press(UP);
    assertEquals(pages[0] - 2, page());
    press(LEFT); // no tab left of the first
    assertEquals(0, tab());
    press(RIGHT);
    assertEquals(1, tab());
    assertEquals(0, page());
    press(RIGHT, 3); // stops on the last tab
    assertEquals(3, tab());
    press(LEFT, 3);
    assertEquals(0, tab());
    assertEquals("a tab opens on its first page", 0, page());
    press(RIGHT_SOFT);
    waitState(1);
  }
}
