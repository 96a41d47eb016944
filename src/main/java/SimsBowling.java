import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game. */
public final class SimsBowling extends MIDlet {
	public boolean launchPending;
	public String launchUrl;
	public Thread loop;

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void quit() {
	}
}
