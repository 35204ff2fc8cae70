package game;

import static game.Harness.*;
import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import org.junit.Test;

/** Job 8: 更多游戏 (main menu item 3, state 125) requests the page and ends the MIDlet. */
public class MoreGamesTest
{
  @Test
  public void moreGamesRequestsThePageAndEnds()
  {
    Object midlet = Screens.toMainMenu(true);
    press(DOWN, 3);
    assertEquals(3, ((Integer)get(scene(), "menuIndex")).intValue());
    ExitTest.assertEndsWith(FIRE, midlet);
    assertEquals(asList("http://wap.gamechannel.example"), requests);
  }
}
