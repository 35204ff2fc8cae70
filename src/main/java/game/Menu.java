/*
 * An LCDUI form with an empty title; its constructor ignores the MIDlet.
 */
package game;

import javax.microedition.lcdui.Form;

public class Menu extends Form
{
  static boolean started;

  public Menu(Gamelet midlet)
  {
    super("");
  }
}
