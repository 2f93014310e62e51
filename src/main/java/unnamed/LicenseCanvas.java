/*
 * Shows a scrollable license text and gates the rest of the application on it. paint word-wraps
 * the text once into lines, then draws them in a band between 20-pixel top and bottom margins,
 * with arrows when text lies above or below. Pointer drags change scrollOffset, clamped against
 * the contentHeight that paint records. Agreeing opens the password-setting form; any other
 * command quits. A screen wider than tall gets only a request to rotate the device.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LicenseCanvas extends Canvas implements CommandListener {
    private static final String LICENSE_TEXT = "This software is FREE\nFor more FREE applications\n visit\nwww.mobileapps.example\n\nLICENSE AGREEMENT\n\nIMPORTANT - READ BEFORE COPYING, INSTALLING OR USING\n\nDo not use or load this software and any associated materials until you have carefully read the following terms and conditions. By installing or using this software you agree to the terms and conditions of the following Free License Agreement and Limited Warranty.\n\nTERMS AND CONDITIONS\n\n1. You are granted a non-exclusive license to use this Software subject to your compliance with all of the terms and conditions of this Freeware License.\n\n2. You are granted to reproduce, display, distribute, share and transmit this Software provided that you keep this copyright notice and disclaimer of warranty intact. You must not charge money or fees for this Software product to anyone except to cover distribution costs. \n\n3. You are only granted a license for the machine-readable object code portion of this Software. You may not modify, enhance, reverse engineer or otherwise alter the Software from its current state.\n\n4. You will not have any proprietary rights in and to the Software. You acknowledge and agree that the Licensor retains all copyrights and other proprietary rights in and to the Software.\n\n5. Use within the scope of this license is free of charge and no royalty or licensing fees shall be payable by you. Use beyond the scope of this license shall constitute copyright infringement.\n\nDISCLAIMER OF WARRANTY\n\n6. This Software is provided free of charge.  To the extent permitted by applicable law, this Software is provided to you \"AS IS\" without warranty of any kind, either express or implied, including, without limitation, the implied warranties of merchantability, fitness for a particular purpose, or noninfringement. The copyright holders makes no warranty that all errors have been or can be eliminated from this Software. This Software is provided with all faults and the entire risk is with you.\n\nLIMITATION OF LIABILITY\n\nIN NO EVENT SHALL THE COPYRIGHT HOLDERS OR ANYONE DISTRIBUTING THIS SOFTWARE BE LIABLE OR RESPONSIBLE FOR ANY DAMAGES OR OTHER LIABILITY, WHETHER IN CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n\nIf you do not agree with this License Agreement you must not use this Software. This License Agreement is subject to change without notice.";

    private Command agreeCommand, exitCommand;
    private PasswordManager manager;
    private Vector lines;
    /**
     * Pixels the text is moved up; scroll keeps it between 0 and contentHeight minus the canvas
     * height, using the contentHeight from the most recent paint.
     */
    private int scrollOffset;
    private int contentHeight;
    private int lastPointerY;
    private Image downArrow, upArrow;

    public LicenseCanvas(PasswordManager manager) {
        try {
            upArrow = Image.createImage("/up.png");
            downArrow = Image.createImage("/down.png");
        } catch (Exception e) {
        }

        this.manager = manager;
        agreeCommand = new Command("I Agree", Command.OK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 2);
        addCommand(agreeCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == agreeCommand) {
            SetPasswordForm passwordForm =
                    new SetPasswordForm(manager, null);
            Display.getDisplay(manager).setCurrent(passwordForm);
        } else manager.quit();
    }

    public final void pointerPressed(int x, int y) {
        lastPointerY = y;
        repaint();
        manager.resetTerminator();
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Moving the finger up gives a negative offset and scrolls the text forward. Example: a drag
     * from y = 200 to y = 180 adds 20 to scrollOffset, and 180 becomes the reference for the next
     * step.
     */
    public final void pointerDragged(int x, int y) {
        int offset = y - lastPointerY;
        lastPointerY = y;
        scroll(-offset);
        manager.resetTerminator();
        repaint();
    }

    private void scroll(int offset) {
        scrollOffset += offset;
        if (scrollOffset < 0) scrollOffset = 0;
        else if (scrollOffset > contentHeight - getHeight())
            scrollOffset = contentHeight - getHeight();
        repaint();
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Landscape draws white text on blue (RGB 255) and returns before wrapping, so the text is
        // only ever wrapped at a portrait width. The wrapped lines are then reused even if the
        // width later changes.
        if (w > h) {
            g.setColor(255);
            g.fillRect(0, 0, w, h);
            g.setColor(0x00FFFFFF);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            g.setFont(f);
            g.drawString("Landscape mode not supported.", w / 2, h / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Please turn the phone.", w / 2,
                    h / 2 + f.getHeight() + 6, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(f);
        if (lines == null) {
            lines = new Vector();
            int i = 0, lastSpace = 0, lastCut = 0;
            StringBuffer s = new StringBuffer();
            // Word-wrap the license text to the screen width
            while (i < LICENSE_TEXT.length()) {
                // lastSpace is the latest space seen, lastCut is where the current line starts in
                // the text, and s holds the characters measured since that start.
                if (LICENSE_TEXT.charAt(i) == ' ') lastSpace = i;
                // A newline ends the line outright (an empty s gives a blank line), and the next
                // line starts after it; continue skips the shared i++ because i has already moved
                // past the newline.
                if (LICENSE_TEXT.charAt(i) == '\n') {
                    lines.addElement(s.toString());
                    i++;
                    lastCut = i;
                    s = new StringBuffer();
                    continue;
                } else {
                    s.append(LICENSE_TEXT.charAt(i));
                    // Past the width minus 20 pixels, the line is cut before the last space.
                    // Example: with lastCut 10 and lastSpace 40, characters 10 to 39 form the line
                    // and scanning resumes at 41. The next line's text starts at that space, so it
                    // carries one leading space that s does not measure.
                    if (g.getFont().stringWidth(s.toString()) > w - 20) {
                        String n = LICENSE_TEXT.substring(lastCut, lastSpace);
                        lines.addElement(n);
                        i = lastSpace;
                        lastCut = i;
                        s = new StringBuffer();
                    }
                }
                i++;
            }
            // Everything after the last cut forms the final line.
            lines.addElement(LICENSE_TEXT.
                    substring(lastCut));
        }
        int lineHeight = f.getHeight() + 3;
        // Each line adds lineHeight before drawing, so the first line sits one line below the top
        // margin, shifted up by the scroll.
        int posY = 20 - scrollOffset;
        if (scrollOffset > 0)
            g.drawImage(upArrow, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Four extra line heights are added to the wrapped text to allow for the margins when
        // scrolling is clamped.
        contentHeight = (lines.size() + 4) * lineHeight;
        g.setClip(0, 20, w, h - 40);
        for (int i = 0; i < lines.size(); i++) {
            posY += lineHeight;
            if (posY > 0 && posY <= h - 20)
                g.drawString((String) lines.elementAt(i),
                        w / 2, posY,
                        Graphics.HCENTER | Graphics.TOP);
        }
        // posY is now the last line's top; the down arrow shows while that line starts no more
        // than one line height above the lower margin, or below it. The clip is widened to the
        // bottom edge so the arrow can be drawn inside the margin.
        if (posY >= h - 20 - lineHeight) {
            g.setClip(0, 20, w, h);
            g.drawImage(downArrow, w / 2, h, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
