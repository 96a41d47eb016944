import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a full-screen canvas (Body.display), the root screen GameScreen(1) and a loop
 * that loads the queued pack sections, updates what is on the root's per-frame lists and
 * draws the root. Keys go to the root's selectSlot: 1-4 up, down, left, right, 7-16 the
 * digits, 17 star, 18 hash, 20 fire, 23 and 24 the soft keys, 25 clear.
 */
public final class SimsBowling extends MIDlet implements Runnable {
	public boolean launchPending;
	public String launchUrl;
	public Thread loop;
	private Canvas canvas;
	private boolean destroying;

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		Body.midlet = this;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				synchronized (SimsBowling.this) {
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					Body.display.graphics = g;
					Body.display.bounds[2] = (short) getWidth();
					Body.display.bounds[3] = (short) getHeight();
					Body.display.reset();
					Body.gameApp.screen.render(Body.display);
				}
			}

			protected void keyPressed(int key) {
				press(key, false);
			}

			protected void keyReleased(int key) {
				press(key, true);
			}

			private void press(int key, boolean released) {
				int slot = key >= '0' && key <= '9' ? 7 + key - '0' : key == '*' ? 17 : key == '#' ? 18
						: key == -6 ? 23 : key == -7 ? 24 : key == -8 ? 25 : 0;
				if (slot == 0) {
					int action = getGameAction(key);
					slot = action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : action == RIGHT ? 4
							: action == FIRE ? 20 : 0;
				}
				if (slot != 0) {
					synchronized (SimsBowling.this) {
						Body.gameApp.screen.selectSlot(slot, released);
					}
				}
			}

			protected void hideNotify() {
				synchronized (SimsBowling.this) {
					Body.gameApp.screen.setHidden(true);
				}
			}

			protected void showNotify() {
				synchronized (SimsBowling.this) {
					Body.gameApp.screen.setHidden(false);
				}
			}
		};
		canvas.setFullScreenMode(true);
		Body.display = new Glyph(0);
		Body.display.bounds = new short[] { 0, 0, (short) canvas.getWidth(), (short) canvas.getHeight() };
		Body.gameApp = new Body(38);
		Body.current = Body.gameApp;
		new GameScreen(1);
		Display.getDisplay(this).setCurrent(canvas);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
	}

	// The host ends the MIDlet: the root gets the quit event (-110), which saves
	protected void destroyApp(boolean unconditional) {
		if (loop != null) {
			destroying = true;
			synchronized (this) {
				Body.gameApp.screen.sendEvent(Body.gameApp.screen, -110, 0);
			}
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				step((int) now, (int) (now - last));
			}
			last = now;
			canvas.repaint();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// One frame: the oldest queued pack section loads, then everything on the root's lists updates once
	private void step(int time, int delta) {
		Body.gameApp.loadNext();
		PathRecord[] lists = Body.gameApp.screen.paths;
		Vector done = new Vector();
		for (int l = 0; l < lists.length; l++) {
			Object[] items = new Object[lists[l].items.size()];
			lists[l].items.copyInto(items);
			for (int i = 0; i < items.length; i++) {
				if (!done.contains(items[i])) {
					done.addElement(items[i]);
					((PathRecord) items[i]).update(time, delta);
				}
			}
		}
	}

	// Ends the MIDlet; a pending link (the buy page) is opened first
	public final void quit() {
		loop = null;
		if (launchPending) {
			try {
				platformRequest(launchUrl);
			} catch (Exception e) {
				launchPending = false;
			}
		}
		if (!destroying) {
			notifyDestroyed();
		}
	}
}
