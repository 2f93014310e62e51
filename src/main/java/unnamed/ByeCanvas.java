/*
 * Shows a centred credits screen and then ends the application. Construction starts a thread that
 * waits up to four seconds on the canvas before calling quit on the manager, while paint draws the
 * text.
 */
package unnamed;

import it.evdano.PasswordManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ByeCanvas extends Canvas
        implements Runnable {
    public PasswordManager manager;

    public ByeCanvas(PasswordManager manager) {
        this.manager = manager;
        new Thread(this).start();
    }

    public final void run() {
        // Holding the canvas monitor is required for wait; a notify on this canvas or an interrupt
        // ends the delay early, and quit still follows.
        synchronized (this) {
            try {
                wait(4000);
            } catch (InterruptedException e) {
            }
            manager.quit();
        }
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, w, h);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(f);

        g.setColor(0x00000000);
        int lineHeight = f.getHeight();
        int spaceLine = lineHeight + 6;
        // The first and last baselines are seven spacings apart, so the block is centred. Example:
        // h = 320 and a 14-pixel font give spaceLine 20 and startY 90, so baselines run from 90 to
        // 230 around 160.
        int startY = (h - 7 * spaceLine) / 2;
        g.drawString("Hack Proof Password Manager", w / 2,
                startY, Graphics.HCENTER | Graphics.BASELINE);
        startY += spaceLine;
        g.drawString("Ver. 5.0", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
        startY += spaceLine;
        g.drawString("by", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
        startY += spaceLine;
        g.drawString("Example Labs", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
        // The double step leaves one empty line before the closing lines.
        startY += 2 * spaceLine;
        g.drawString("For more FREE applications", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
        startY += spaceLine;
        g.drawString("visit", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
        startY += spaceLine;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        g.drawString("www.mobileapps.example", w / 2, startY,
                Graphics.HCENTER | Graphics.BASELINE);
    }
}
