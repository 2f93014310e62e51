/*
 * Shows a splash image centred on a white background while a thread started in the constructor
 * waits about four seconds. That thread then calls manager.splashScreenDone(), and every paint
 * reports manager.splashScreenPainted(). The image is drawn only on the first paint.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

	private Image splashImage;

	public PasswordManager manager;

	public SplashCanvas(PasswordManager manager) {
		this.manager = manager;
		try {
			splashImage = Image.createImage("/splash.png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		synchronized (this) {
			try {
				// wait requires holding this object's monitor, hence the synchronized block; after
				// a timeout, notify, or interrupt, the thread goes on to splashScreenDone.
				wait(4000);
			}
			catch (InterruptedException e) {
			}
			manager.splashScreenDone();
		}
	}

	public final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		/* White paper */
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		/* put the image in the center, only on the first paint */
		if (splashImage != null) {
			g.drawImage(splashImage, (width / 2), (height / 2), Graphics.HCENTER | Graphics.VCENTER);
			// Dropping the image after the first draw means later repaints show only white.
			splashImage = null;
		}

		manager.splashScreenPainted();
	}
}
