/*
 * Draws a fixed "about" screen: a white background with lines of centred black text, placed so the
 * block sits roughly in the vertical middle of the canvas. Its single Ok command switches the
 * display back to the screen passed to the constructor.
 */
package unnamed;

import it.evdano.PasswordManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutCanvas extends Canvas implements CommandListener {
    private Command okCommand;
    public PasswordManager passwordManager;
    public Displayable returnScreen;

    public AboutCanvas(final PasswordManager passwordManager, final Displayable returnScreen) {
        this.passwordManager = passwordManager;
        this.returnScreen = returnScreen;
        okCommand = new Command("Ok", Command.OK, 0);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int y;

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x000000);

        // Each text line moves the baseline down by the font height plus 6 pixels of spacing.
        int lineHeight = font.getHeight();
        int lineCount = 7;

        // The baseline of the first line is set so that seven line steps are centred. For example,
        // with height 320 and a font height of 16, each step is 22, and y = (320 - 7 * 22) / 2 =
        // 83.
        y = (height - (lineCount * (lineHeight + 6))) / 2;

        // The anchor is BASELINE | HCENTER, so y is the text baseline and width / 2 is the middle
        // of the string.
        g.drawString("Hack Proof Password Manager", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);
        y += lineHeight + 6;
        g.drawString("Ver. 5.0", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

        y += lineHeight + 6;
        g.drawString("by", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

        y += lineHeight + 6;
        g.drawString("Sample Studio", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

        // A double step leaves one empty line between the two groups of text.
        y += 2 * (lineHeight + 6);
        g.drawString("For more FREE applications", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

        y += lineHeight + 6;
        g.drawString("visit", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

        // Only the last line is drawn in bold. The line step still uses the plain font's height,
        // which was read earlier.
        Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font1);
        y += lineHeight + 6;
        g.drawString("www.sample-studio.example", width / 2, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            // The display is obtained from the passwordManager field, so that field must be
            // non-null when Ok is pressed.
            passwordManager.getDisplay().setCurrent(returnScreen);
        }
    }
}
