package game;

import static game.Harness.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: 确认 (left soft key) on the more-games page (state 123) requests the page and ends the MIDlet. */
public class MoreGamesConfirmTest
{
  @Test
  public void confirmOnMoreGamesPageRequestsThePageAndEnds()
  {
    Object midlet = Screens.toMainMenu(true);
    press(UP);
    press(FIRE);
    waitState(124);
    press(FIRE);
    waitState(123);
    ExitTest.assertEndsWith(LEFT_SOFT, midlet);
    assertEquals(asList("http://wap.gamechannel.example"), requests);
  }
}
