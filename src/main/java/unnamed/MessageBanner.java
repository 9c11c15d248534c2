/*
 * Queues Notice messages in one lazily created instance and draws the front of the queue, stacking
 * upward from a baseline just above the screen bottom. It also scrolls one ticker string at a time
 * across the top line. addMessage and addText enqueue a notice with its timestamp. drawAll expires
 * old entries, draws as many as the current limit allows and, unless fullWidth, advances the
 * ticker through drawBanner, a two-state machine in static fields fed by pendingBanners. The
 * instance's own paint, handleKey and tick do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBanner extends Dialog {

   /**
    * Kept in step with timestamps: element i there is the add time in ms of entry i, and each add
    * or removal touches both lists.
    */
   private Vector entries;
   private Vector timestamps;

   /**
    * Starts at -1 and is raised each time a kind-108 notice is drawn. Bit 1 then selects between
    * two colours, so the colour changes every two draws.
    */
   private byte flashPhase;

   /**
    * Bottom edge for the stack; each entry is drawn above the ones below it.
    */
   private int baseY;
   private static int lineHeight;

   /**
    * Created on first use by ensureInstance with a baseline 10 pixels above the screen bottom.
    */
   private static MessageBanner instance;

   /**
    * Ticker state: bannerX is the scrolled distance in pixels, bannerWidth the distance at which
    * scrolling ends, labelWidth the text offset after the label, and bannerState 0 when idle and 1
    * while scrolling.
    */
   private static int bannerX;
   private static int bannerWidth;
   private static int labelWidth;
   private static String bannerText;
   private static String bannerLabel;
   private static byte bannerState;

   /**
    * FIFO of ticker strings; drawBanner takes them one at a time from index 0.
    */
   public static Vector pendingBanners;

   static {
      lineHeight = Strings.lineHeight;
      instance = null;
      bannerX = 0;
      bannerWidth = 0;
      labelWidth = 0;
      bannerText = null;
      bannerLabel = null;
      bannerState = (byte)0;
      pendingBanners = new Vector();
   }

   private static void ensureInstance() {
      if(instance == null) {
         instance = new MessageBanner(HudRenderer.screenHeight - 10);
      }

   }

   private MessageBanner(int baseY) {
      super((short)98);
      this.entries = new Vector();
      this.timestamps = new Vector();
      this.flashPhase = -1;
      this.baseY = baseY;
   }

   /**
    * Null notices are dropped, so the two lists never get out of step.
    */
   private final void addEntry(Notice notice) {
      if(notice != null) {
         this.entries.addElement(notice);
         this.timestamps.addElement(new Long(System.currentTimeMillis()));
      }
   }

   /**
    * Empties the queue only; the ticker state and pendingBanners are kept.
    */
   public final void dispose() {
      this.entries = new Vector();
      this.timestamps = new Vector();
   }

   public final void paint(Graphics graphics, int offsetX, int offsetY) {
   }

   /**
    * Wraps the notice text once to the screen width less 2 and caches the lines on the notice. It
    * draws them downward from y = baseY - offsetY - total height and returns that height, or 0
    * when nothing was drawn. Example: 2 lines of height 14, baseY 310 and offsetY 0 start at y
    * 282.
    */
   private final int drawEntry(Graphics graphics, int index, int offsetY, boolean opaque) {
      Notice notice;
      if((notice = (Notice)this.entries.elementAt(index)) == null) {
         return 0;
      } else {
         ColoredText[] wrapped;
         if(notice.lines != null) {
            wrapped = notice.lines;
         } else {
            notice.lines = ColoredText.split(notice.getText(), HudRenderer.screenWidth - 2);
            wrapped = notice.lines;
         }

         ColoredText[] lines = wrapped;
         if(wrapped == null) {
            return 0;
         } else {
            int lineCount = lines.length;
            int totalHeight = lineCount * lineHeight;
            int y = this.baseY - offsetY - totalHeight;
            if(opaque) {
               graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
               graphics.setColor(5129056);
               graphics.fillRect(0, y, HudRenderer.screenWidth, totalHeight);
            } else {
               HudRenderer.fillArea(graphics, 0, y, HudRenderer.screenWidth, totalHeight, HudRenderer.frameColor);
               graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            }

            graphics.setColor(16709814);
            if(notice.getKind() == 108) {
               // blinking highlight for this kind of notice
               ++this.flashPhase;
               // Counting from 0, phases 2 and 3 use the first colour and phases 0 and 1 the
               // second, and then the cycle repeats.
               if((this.flashPhase & 2) > 1) {
                  graphics.setColor(16776151);
               } else {
                  graphics.setColor(16770391);
               }
            }

            for(int line = 0; line < lineCount; ++line) {
               lines[line].draw(graphics, 0, y, 0);
               int textWidth = 0;
               // Only the last wrapped line gets the label, and only when iconIndex is not negative.
               if(line == lineCount - 1 && notice.iconIndex >= 0 && lines[line].text != null) {
                  // Places the 12-pixel icon after the text, clamped to stay on screen, and
                  // centres it vertically on the line.
                  textWidth = Strings.font.stringWidth(lines[line].text);
                  if(textWidth + 12 > HudRenderer.screenWidth) {
                     textWidth = HudRenderer.screenWidth - 12;
                  }

                  HudRenderer.drawIcon(graphics, notice.iconIndex, textWidth, y + (Strings.lineHeight - 12 >> 1));
                  graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
               }

               y += lineHeight;
            }

            return totalHeight;
         }
      }
   }

   public final String getHelpText() {
      return null;
   }

   public final void handleKey(int key, int arg) {
   }

   public final void tick() {
   }

   /**
    * Shows up to 3 entries with a 5000 ms timeout. fullWidth or flag 4194304 shows one entry, and
    * flag 2097152 sets the limit to 0. With a limit of 1 the timeout drops to 1500 ms when
    * fullWidth and 2000 ms otherwise. The loop breaks once the drawn count reaches maxDisplay,
    * tested after each draw.
    */
   public static void drawAll(Graphics graphics, boolean fullWidth) {
      ensureInstance();
      MessageBanner self = instance;
      int count = self.entries.size();
      int offsetY = 0;
      int maxDisplay = 3;
      long timeout = 5000;
      if(fullWidth) {
         maxDisplay = 1;
      } else if(GameState.hasFlag(4194304)) {
         maxDisplay = 1;
      } else if(GameState.hasFlag(2097152)) {
         maxDisplay = 0;
      }
      if(maxDisplay == 1) {
         timeout = fullWidth ? 1500 : 2000;
      }
      {
         // only entries at the front of the queue can expire
         boolean checkExpiry = true;
         int i = 0;
         while(i < count) {
            if(checkExpiry) {
               long elapsed = System.currentTimeMillis() - (Long) self.timestamps.elementAt(i);
               if(elapsed >= timeout) {
                  Notice expired;
                  if((expired = (Notice) self.entries.elementAt(i)) != null) {
                     expired.lines = null;
                  }
                  self.entries.removeElementAt(i);
                  self.timestamps.removeElementAt(i);
                  // With one entry shown, the next entry's clock restarts now. It therefore gets
                  // its full timeout from when it appears, even if it was queued 3 s earlier.
                  if(maxDisplay == 1 && self.timestamps.size() > 0) {
                     self.timestamps.removeElementAt(0);
                     self.timestamps.insertElementAt(new Long(System.currentTimeMillis()), 0);
                  }
                  count--;
                  // i stays the same because the removal moved the next entry into slot i.
                  continue;
               }
               checkExpiry = false;
            }
            int drawnHeight = self.drawEntry(graphics, i, offsetY, fullWidth);
            // Leaves a 1-pixel gap between stacked entries.
            offsetY += drawnHeight + 1;
            if(++i >= maxDisplay) {
               break;
            }
         }
      }
      if(!fullWidth) {
         drawBanner(graphics);
      }

   }

   /**
    * State 0 takes the next pending string, builds the label from text 492 and a full-width colon,
    * measures both and starts scrolling, without drawing in that call. State 1 draws the strip at
    * x = screenWidth - bannerX and moves it 3 pixels per call until bannerX reaches bannerWidth.
    * Example: width 240, text width 100 and panelSpan 60 start bannerX at 30, so the ticker
    * finishes after 104 calls (30 + 312 ≥ 340).
    */
   public static void drawBanner(Graphics graphics) {
      switch(bannerState) {
      case 0:
         if(pendingBanners.size() > 0) {
            bannerText = (String)pendingBanners.elementAt(0);
            bannerLabel = new StringBuffer().append(Strings.text(492)).append("：").toString();

            bannerWidth = HudRenderer.screenWidth + Strings.font.stringWidth(bannerText);
            labelWidth = Strings.font.stringWidth(bannerLabel);
            pendingBanners.removeElementAt(0);
            bannerX = HudRenderer.panelSpan >> 1;
            bannerState = (byte)1;
         }
         break;
      case 1:
         if(bannerText == null) {
            bannerState = (byte)0;
            return;
         }

         graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
         graphics.setColor(4599852);
         graphics.fillRect(0, 0, HudRenderer.screenWidth, Strings.lineHeight);
         int x = HudRenderer.screenWidth - bannerX;
         if(bannerLabel != null) {
            graphics.setColor(16734720);
            graphics.drawString(bannerLabel, x, 0, 20);
         }

         graphics.setColor(16756224);
         graphics.drawString(bannerText, x + labelWidth, 0, 20);
         if((bannerX += 3) >= bannerWidth) {
            bannerX = 0;
            bannerText = null;
            bannerLabel = null;
            bannerWidth = 0;
            bannerState = (byte)0;
         }
      }
   }

   /**
    * With flag 2097152 set, only kind 120 is queued. The instance is created here if it does not
    * exist yet.
    */
   public static void addMessage(Notice notice) {
      if(notice != null) {
         int kind = notice.getKind();
         if(GameState.hasFlag(2097152) && kind != 120) {
            return;
         }

         ensureInstance();
         if(instance != null) {
            instance.addEntry(notice);
         }

      }
   }

   /**
    * Builds a kind-10 notice with 'x' before the text. Unlike addMessage it neither calls
    * ensureInstance nor checks the flag, so instance must already exist.
    */
   public static void addText(String text) {
      Notice notice = new Notice(null, 10, new StringBuffer().append('x').append(text).toString(), (byte)0);
      instance.addEntry(notice);
   }

   /**
    * Resets Panel and empties the notice queue; the ticker and pendingBanners are left as they
    * are.
    */
   public static void reset() {
      Panel.reset();
      if(instance != null) {
         instance.dispose();
      }

   }
}
