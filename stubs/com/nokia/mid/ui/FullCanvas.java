// Stand-in for the phone vendor's UI API (com.nokia.mid.ui), which no registry serves:
// a Canvas that covers the whole screen from its constructor on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
