// Stand-in for the phone vendor's UI API (com.nokia.mid.ui), which no registry serves:
// the type alone, since the game only declares a field of it.
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
