/*
 * MIDlet that hands its lifecycle to one NewsScreen built with itself. The first startApp sets up
 * the display and starts that screen; later starts only queue a request on its session; destroyApp
 * and shutdown stop the session before notifying the platform.
 */
package com.wellevex.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Settings;
import unnamed.NewsScreen;

public final class FreeNews extends MIDlet {

    private NewsScreen controller = new NewsScreen(this);

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
    }

    public final void pauseApp() {}

    public final void startApp() throws MIDletStateChangeException {
        // A null Settings.display marks the first start; a resume after pauseApp finds it already
        // set.
        if (Settings.display == null) {
            initDisplay();
            return;
        }
        controller.session.queueRequest(2, 19, 0L, 0L, null, null, null, false, 0);
    }

    private void initDisplay() {
        Settings.display = Display.getDisplay(this);
        controller.start();
    }

    public final void shutdown() {
        controller.session.stop();
        notifyDestroyed();
    }
}
