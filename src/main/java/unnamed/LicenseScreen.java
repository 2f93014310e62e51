/*
 * Shows a scrollable license text on a Canvas with I Agree and Exit commands; agreeing opens the
 * main list and the other command quits. Dragging the pointer scrolls the text and counts as
 * activity for the inactivity timer. paint wraps the text into lines once and records
 * bottomOffset, and scroll uses that value from the last paint as its lower limit. Screens wider
 * than tall get a notice instead of the text.
 */
package unnamed;

import it.evdano.PasswordManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LicenseScreen extends Canvas implements CommandListener {
   private String license;
   private Command agreeCommand;
   private Command exitCommand;
   private PasswordManager app;
   private Vector lines;
   private int scrollOffset,bottomOffset;
   private int lastY;
   private Image downArrow,upArrow;
   
   public LicenseScreen(PasswordManager app) {
      try {
         // Images are loaded from the root of the application's resources.
         upArrow = Image.createImage("/up.png");
         downArrow=Image.createImage("/down.png");
      }catch( Exception ignore ){
      }
      this.app=app;
      license = "This software is FREE\n"+
                "For more FREE applications\n"+
                " visit\n"+
                "www.mobiletools.example\n"+
                "\n"+
                "LICENSE AGREEMENT\n"+
                "\n"+
                "IMPORTANT - READ BEFORE COPYING, INSTALLING OR USING\n"+
                "\n"+
                "Do not use or load this software and any associated materials until you have carefully read the following terms and conditions. By installing or using this software you agree to the terms and conditions of the following Free License Agreement and Limited Warranty.\n"+
                "\n"+
                "TERMS AND CONDITIONS\n"+
                "\n"+
                "1. You are granted a non-exclusive license to use this Software subject to your compliance with all of the terms and conditions of this Freeware License.\n"+
                "\n"+
                "2. You are granted to reproduce, display, distribute, share and transmit this Software provided that you keep this copyright notice and disclaimer of warranty intact. You must not charge money or fees for this Software product to anyone except to cover distribution costs. \n"+
                "\n"+
                "3. You are only granted a license for the machine-readable object code portion of this Software. You may not modify, enhance, reverse engineer or otherwise alter the Software from its current state.\n"+
                "\n"+
                "4. You will not have any proprietary rights in and to the Software. You acknowledge and agree that the Licensor retains all copyrights and other proprietary rights in and to the Software.\n"+
                "\n"+
                "5. Use within the scope of this license is free of charge and no royalty or licensing fees shall be payable by you. Use beyond the scope of this license shall constitute copyright infringement.\n"+
                "\n"+
                "DISCLAIMER OF WARRANTY\n"+
                "\n"+
                "6. This Software is provided free of charge.  To the extent permitted by applicable law, this Software is provided to you \"AS IS\" without warranty of any kind, either express or implied, including, without limitation, the implied warranties of merchantability, fitness for a particular purpose, or noninfringement. The copyright holders makes no warranty that all errors have been or can be eliminated from this Software. This Software is provided with all faults and the entire risk is with you.\n"+
                "\n"+
                "LIMITATION OF LIABILITY\n"+
                "\n"+
                "IN NO EVENT SHALL THE COPYRIGHT HOLDERS OR ANYONE DISTRIBUTING THIS SOFTWARE BE LIABLE OR RESPONSIBLE FOR ANY DAMAGES OR OTHER LIABILITY, WHETHER IN CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n"+
                "\n"+
                "If you do not agree with this License Agreement you must not use this Software. This License Agreement is subject to change without notice.";
      
      agreeCommand = new Command("I Agree",Command.OK,1);
      exitCommand  = new Command("Exit",Command.EXIT,2);
      addCommand(agreeCommand);
      addCommand(exitCommand);
      setCommandListener(this);
   }
   
   /**
    * Any command other than agreeCommand can only be exitCommand here, so it quits.
    */
   public final void commandAction(Command cmd,Displayable disp) {
      if( cmd==agreeCommand ) {
         app.showMainScreen();
      }else {
         app.quit();
      }
   }
   
   public final void pointerPressed(int x,int y) {
      // Records the touch point as the origin for the next drag delta.
      lastY=y;
      repaint();
      app.resetTerminator();
   }
   
   public final void pointerReleased(int x,int y) {
   }
   
   /**
    * Content moves with the finger: dragging up 30 px gives dely -30 and scrolls by +30, bringing
    * later lines into view.
    */
   public final void pointerDragged(int x,int y) {
      int dely=y - lastY;
      lastY=y;
      scroll(-dely);
      app.resetTerminator();
      repaint();
   }
   
   /**
    * Clamps scrollOffset between 0 and bottomOffset minus the screen height. Example: with
    * bottomOffset 500, height 320 and offset 250, the offset becomes 180.
    */
   private void scroll(int offY) {
      scrollOffset += offY;
      if( scrollOffset<0 ) {
         scrollOffset=0;
      }else if( scrollOffset > bottomOffset - getHeight() ) {
         scrollOffset=bottomOffset - getHeight();
      }
      repaint();
   }
   
   public final void paint(Graphics g) {
      int w = getWidth();
      int h = getHeight();
      // When the screen is wider than tall, a notice is drawn on a blue background and the license
      // text is not drawn at all.
      if( w>h ) {
         g.setColor(0xFF);
         g.fillRect(0,0,w,h);
         g.setColor(0xFFFFFF);
         Font f = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
         g.setFont(f);
         g.drawString("Landscape mode not supported.",w/2,h/2,Graphics.HCENTER|Graphics.BASELINE);
         g.drawString("Please turn the phone.",w/2,h/2 + f.getHeight()+6,Graphics.HCENTER|Graphics.BASELINE);
         return;
      }
      g.setColor(0xFFFFFF);
      g.fillRect(0,0,w,h);
      g.setColor(0x00);
      Font f = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
      g.setFont(f);
      
      // Wraps the license once and caches the lines, so line widths come from the font and width
      // of the first portrait paint.
      if( lines==null ) {
         lines=new Vector();
         int len=license.length();
         int startIdx=0;
         char c;
         int lastIdx=0;
         StringBuffer current = new StringBuffer();
         // Walks the text while keeping lastIdx at the most recent space. A newline ends the line
         // built so far in current. When current grows wider than width-20, the line is cut at
         // lastIdx, and scanning resumes just past that space. The remainder from startIdx becomes
         // the last line.
         for(int i=0;i<len;) {
            if( (c=license.charAt(i))==' ' ) {
               lastIdx=i;
            }
            if( c=='\n' ) {
               lines.addElement(current.toString());
               ++i;
               startIdx=i;
               current = new StringBuffer();
               continue;
            }
            current.append(c);
            int prevWidth=g.getFont().stringWidth(current.toString());
            if( prevWidth>(getWidth()-20) ) {
               //usa lastIdx
               String sub = license.substring(startIdx,lastIdx);
               lines.addElement(sub);
               i=lastIdx;
               startIdx=lastIdx;
               current = new StringBuffer();
            }
            ++i;
         }
         //finisci
         String last = license.substring(startIdx);
         lines.addElement(last);
      }
      // Each line takes the font height plus 3 px, the first step starts 20 px down shifted up by
      // scrollOffset, and bottomOffset adds four spare line heights. Example: font height 15 with
      // 40 lines gives a step of 18 and a bottomOffset of 18*44=792.
      int fontHeight  = f.getHeight() + 3;
      int depth       = 20 - scrollOffset;
      if( scrollOffset>0 ) {
         g.drawImage(upArrow,w/2,0,Graphics.TOP|Graphics.HCENTER);
      }
      int maxLines=lines.size();
      bottomOffset=fontHeight*(maxLines+4);

      // The clip keeps text out of the 20 px bands at the top and bottom, where the arrows are
      // drawn.
      g.setClip(0,20,w,h-40);
      for(int i=0;i<maxLines;i++) {
         depth+=fontHeight;
         // Only lines whose top falls between the top edge and the bottom band are drawn.
         if( depth>0 && depth<=(h-20) ) {
            String s = (String)lines.elementAt(i);
            g.drawString(s,w/2,depth,Graphics.HCENTER|Graphics.TOP);
         }
         
      }
      // After the loop, depth holds the last line's top, so the down arrow shows while that line
      // is not yet above the bottom band. The clip is widened first so the arrow can reach the
      // bottom edge.
      if( depth>=(h-20-fontHeight) ) {
         g.setClip(0,20,w,h);
         g.drawImage(downArrow,w/2,h,Graphics.HCENTER|Graphics.BOTTOM);
      }
   }
}
