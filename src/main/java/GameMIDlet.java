import javax.microedition.midlet.MIDlet;

/** The start: shows the game and sets its loop going; the loop ends the MIDlet on exit. */
public final class GameMIDlet extends MIDlet {

	protected void startApp() {
		// startApp runs again after a pause; this keeps it from making a second game and loop.
		if (GameCore.getInstance() == null) {
			GameCore.start(this, new DCValley3D());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
