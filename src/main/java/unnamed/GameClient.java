/*
 * Builds a full-screen dialog in one of four modes, each showing ItemList pages of label/value
 * rows built from localized text. Modes 0 and 2 show per-slot state kept in static parallel
 * arrays. The create methods allocate those arrays, setSlot and the assign, upgrade and clear
 * methods write them, refreshMenu rebuilds the list from them, and tick rewrites only the timer
 * column on each call. Mode 3 mirrors a Source, and mode 1 pairs fixed labels with caller values.
 * The newest instance is kept in current, and dispose drops it along with the slot arrays and
 * itemList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameClient extends Dialog {

   /**
    * Set once by the constructor, matching the factory used: 0 status, 1 menu, 2 countdown, 3
    * link. refreshMenu and tick branch on it.
    */
   private byte mode;

   /**
    * Row height in pixels: the font line height plus 4.
    */
   public static final int itemHeight = Strings.lineHeight + 4;

   /**
    * Pages of this dialog. currentIndex picks the page that is painted and gets keys, and
    * screenCount bounds key cycling. screenCount can be smaller than screens.length when the
    * status screen has no countdown page.
    */
   private Dialog[] screens;
   private int currentIndex;
   private int screenCount;
   /**
    * Shared list searched by getItem and buildInfo. dispose sets it back to null.
    */
   public static Vector itemList = null;

   /**
    * Row labels for createMenuScreen, 26 entries; five of them join text 684 with the numbers 1 to
    * 5. Callers must pass at least this many values.
    */
   private static String[] itemLabels = {Strings.text(701), Strings.text(702), Strings.text(703), Strings.text(704),
         Strings.text(63), Strings.text(763), Strings.text(764), Strings.text(765), Strings.text(766), Strings.text(705),
         Strings.text(706), new StringBuffer().append(Strings.text(684)).append(1).toString(),
         new StringBuffer().append(Strings.text(684)).append(2).toString(),
         new StringBuffer().append(Strings.text(684)).append(3).toString(),
         new StringBuffer().append(Strings.text(684)).append(4).toString(),
         new StringBuffer().append(Strings.text(684)).append(5).toString(), Strings.text(410), Strings.text(708),
         Strings.text(709), Strings.text(710), Strings.text(400), Strings.text(402), Strings.text(401),
         Strings.text(711), Strings.text(712), Strings.text(713)};

   /**
    * Parallel to itemNames by index, 17 entries each; nameOf, codeOf, describe and describeSlot
    * map between the two.
    */
   private static byte[] itemCodes = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 62, 64, 65, 66, 68, 70, 72};
   public static String[] itemNames = {Strings.text(725), Strings.text(726), Strings.text(727), Strings.text(728),
         Strings.text(729), Strings.text(730), Strings.text(731), Strings.text(732), Strings.text(733),
         Strings.text(734), Strings.text(736), Strings.text(738), Strings.text(739), Strings.text(740),
         Strings.text(742), Strings.text(744), Strings.text(975)};

   /**
    * Slot total for the status screen. createStatusScreen sizes the slot arrays with it, and
    * refreshMenu and tick loop over it in mode 0, while the countdown screen uses 4.
    */
   private static byte slotCount = 15;

   /**
    * Parallel with slotCounts, slotExpiry, slotActive and slotCooling, all indexed by slot. The
    * latest create call replaces them, and after dispose nulls them every accessor returns 0 or
    * false.
    */
   private static byte[] slotCodes;

   private static byte[] slotCounts;

   /**
    * Absolute end times in System.currentTimeMillis units; the remaining seconds are derived from
    * them on each refresh.
    */
   private static long[] slotExpiry;

   /**
    * setSlotActive and setSlotCooling each set their own flag and clear the other, so those two
    * setters keep the flags exclusive.
    */
   private static boolean[] slotActive;

   private static boolean[] slotCooling;

   /**
    * Most recently created instance of any mode; dispose clears it.
    */
   public static GameClient current;

   /**
    * Set only by createLinkScreen; tick reads its id and index on each call.
    */
   private Source source;

   public final byte getMode() {
      return this.mode;
   }

   /**
    * Returns null when the list is unset or the index is outside it, and otherwise casts the
    * element to LeveledItem.
    */
   public static LeveledItem getItem(int index) {
      if(itemList == null || itemList.size() < 0)
         return null;
      if(index < 0 || index >= itemList.size())
         return null;
      return (LeveledItem)itemList.elementAt(index);
   }

   /**
    * An out-of-range index yields 0, the same code an empty slot holds.
    */
   public static byte getCode(int index) {
      if(index < 0 || index >= itemCodes.length)
         return (byte)0;
      return itemCodes[index];
   }

   /**
    * Null before the pages are allocated or when currentIndex is outside them.
    */
   public final Dialog getCurrentScreen() {
      if(this.screens == null)
         return null;
      if(this.currentIndex < 0 || this.currentIndex >= this.screens.length)
         return null;
      return this.screens[this.currentIndex];
   }

   public final int getCurrentIndex() {
      return this.currentIndex;
   }

   /**
    * Linear search over itemCodes. The "--" fallback is the sentinel that buildInfo tests for.
    */
   public static final String nameOf(byte code) {
      for (int i = 0; i < itemCodes.length; i++) {
         if(itemCodes[i] == code) {
            return itemNames[i];
         }
      }

      return "--";
   }

   /**
    * Finds the code's table index, then combines its name, the description text at id code + 1062
    * and the info for the next level. Example: code 53, level 2 gives description text 1115 and
    * info for level 3. An unknown code gives text 715.
    */
   public static String describe(byte code, byte level) {
      int found = -1;

      for (int i = 0; i < itemCodes.length; i++) {
         if(itemCodes[i] == code) {
            found = i;
            break;
         }

      }

      if(found < 0 || found >= itemNames.length)
         return Strings.text(715);
      String name = itemNames[found];
      String description = Strings.text(code + 1113 - 51);
      String nextInfo = buildInfo(code, (byte)(level + 1));
      return buildDetail(level, name, description, nextInfo);
   }

   /**
    * Layout: "name (level<242>)", the description, a blank line, then text 716 followed by
    * "(level+1<242>)" and nextInfo. Level 2 therefore shows 2 in the header and 3 in the second
    * heading.
    */
   private static String buildDetail(int level, String name, String description, String nextInfo) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(name);
      buffer.append(" (");
      buffer.append(level);
      buffer.append(Strings.text(242));
      buffer.append(")");
      buffer.append("\n");
      buffer.append(description);
      buffer.append("\n");
      buffer.append("\n");
      buffer.append(Strings.text(716));
      buffer.append("(");
      buffer.append(level + 1);
      buffer.append(Strings.text(242));
      buffer.append(")");
      buffer.append("\n");
      buffer.append(nextInfo);
      return buffer.toString();
   }

   /**
    * Works from a table index, not a code, and always shows level 1. It has no second heading, and
    * the level-1 info follows the blank line directly. Example: index 0 maps to code 51 and
    * description text 1113.
    */
   public static String describeSlot(int index) {
      if(index >= 0 && index < itemNames.length) {
         if(index >= 0 && index < itemCodes.length) {
            String name = itemNames[index];
            byte code = itemCodes[index];
            String text = Strings.text(code + 1113 - 51);
            return new StringBuffer().append(name).append(" (").append(1).append(Strings.text(242)).append(")").append("\n").append(text).append("\n").append("\n").append(buildInfo(code, (byte)1)).toString();
         } else {
            return Strings.text(715);
         }
      } else {
         return Strings.text(715);
      }
   }

   /**
    * Finds the first int[] row in itemList whose row[0] equals code and row[1] equals level. No
    * match gives an empty string, and a match with 10 or fewer entries gives text 715. Otherwise
    * fields 2 to 4 go through formatFields, fields 5 to 7 are listed only when positive, field 8
    * is a duration in seconds and fields 9 and 10 name a follow-on entry.
    */
   static String buildInfo(byte code, byte level) {
      int[] match;
      // break search jumps past the null assignment below, so match keeps the row that was found.
      search: {
         if(GameClient.itemList != null) {
            for (int i = 0; i < GameClient.itemList.size(); i++) {
               int[] row;
               // Null rows and rows shorter than two entries are skipped.
               if((row = (int[])GameClient.itemList.elementAt(i)) != null && row.length >= 2) {
                  if (row[0] == code && row[1] == level) {
                     match = row;
                     break search;
                  }
               }
            }
         }

         // Reached only after the whole list was scanned without a match, or when the list is
         // unset.
         match = null;
      }

      int[] info = match;
      if(match == null) {
         return "";
      } else if(info.length <= 10) {
         return Strings.text(715);
      } else {
         StringBuffer buffer = new StringBuffer();
         buffer.append(new StringBuffer().append(Strings.text(717)).append(":").toString());
         buffer.append("\n");
         // Fields 2 to 4 are formatted with ":" between label and value and a newline after each
         // entry.
         buffer.append(Strings.formatFields(info[2], info[3], info[4], ":", "\n", false));
         if(info[5] > 0) {
            buffer.append(new StringBuffer().append(Strings.text(402)).append(":").toString());
            buffer.append(info[5]);
            buffer.append("\n");
         }

         if(info[6] > 0) {
            buffer.append(new StringBuffer().append(Strings.text(400)).append(":").toString());
            buffer.append(info[6]);
            buffer.append("\n");
         }

         if(info[7] > 0) {
            buffer.append(new StringBuffer().append(Strings.text(401)).append(":").toString());
            buffer.append(info[7]);
            buffer.append("\n");
         }

         buffer.append(new StringBuffer().append(Strings.text(718)).append(":").toString());
         // Zero or negative seconds show as text 724.
         buffer.append(formatDuration(info[8], true));
         buffer.append("\n");
         // The follow-on entry needs a positive code and a positive level. A code that nameOf leaves
         // without a name is shown as "B<code> <level>".
         if(info[9] > 0 && info[10] > 0) {
            // The byte casts keep only the low 8 bits of the stored ints.
            byte nextCode = (byte)info[9];
            byte nextLevel = (byte)info[10];
            buffer.append(new StringBuffer().append(Strings.text(719)).append(":").toString());
            String nextName;
            buffer.append(!"--".equals(nextName = nameOf(nextCode))?new StringBuffer().append(nextName).append("(").append(nextLevel).append(Strings.text(242)).append(")").toString():new StringBuffer().append("B").append(nextCode).append(" ").append(nextLevel).toString());
         }

         // This trailing newline is added whether or not a follow-on entry was written.
         buffer.append("\n");
         return buffer.toString();
      }
   }

   /**
    * Uses the item's own code and level, and its getDetail text takes the place of the next-level
    * info.
    */
   public static String describeItem(LeveledItem item) {
      if(item == null) {
         return "";
      } else {
         String name = nameOf(item.code);
         String description = LeveledItem.descriptionOf(item.code);
         String detail = item.getDetail();
         return buildDetail(item.level, name, description, detail);
      }
   }

   /**
    * Rebuilds page 0 from the slot arrays, so screens must already exist; modes 1 and 3 are left
    * untouched. Mode 0 lists every slot, with empty ones shown as "n: <721>". Filled slots show an
    * optional count and the name in colour 16711680, and their status in colour 255. Mode 2 always
    * lists 4 rows, each with its count, and shows status only while the slot is active.
    */
   public final void refreshMenu() {
      if(this.mode == 0) {
         String[] titles = new String[]{Strings.text(720)};
         String[][] rows = new String[slotCount][2];

         for (int slot = 0; slot < slotCount; slot++) {
            if(!isSlotFilled(slot)) {
               rows[slot][0] = new StringBuffer().append(slot + 1).append(": ").append(Strings.text(721)).toString();
               rows[slot][1] = "";
            } else {
               String name = nameOf(getSlotCode(slot));
               byte count = getSlotCount(slot);
               long expiry = getSlotExpiry(slot);
               // The difference is divided before the cast to int. Once expiry has passed it is
               // zero or negative, which formatDuration shows as text 724. With expiry 90 500 ms
               // ahead, this gives 90.
               int remaining = (int)((expiry - System.currentTimeMillis()) / 1000);
               String status = "";
               if(isSlotActive(slot)) {
                  status = new StringBuffer().append(Strings.text(722)).append("(").append(formatDuration(remaining, true)).append(")").toString();
               } else if(isSlotCooling(slot)) {
                  status = new StringBuffer().append(Strings.text(723)).append("(").append(formatDuration(remaining, true)).append(")").toString();
               }

               // A count of zero or less drops the count prefix. Slot 0 holding 3 items reads "1:
               // 3<242>name".
               rows[slot][0] = new StringBuffer().append(slot + 1).append(": ").append(ColoredText.wrapColor(new StringBuffer().append(count <= 0?"":new StringBuffer().append(count).append(Strings.text(242)).toString()).append(name).toString(), 16711680)).toString();
               rows[slot][1] = ColoredText.wrapColor(status, 255);
            }
         }

         // Only page 0 is replaced, so a countdown page at index 1 survives the refresh.
         ItemList menu = ItemList.create(this.x, this.y, this.width, this.height - 20, titles, rows);
         this.screens[0] = menu;
      } else if(this.mode == 2) {
         String[] titles = new String[]{Strings.text(932)};
         String[][] rows = new String[4][2];

         // Rows are built even for slots whose code is 0, which nameOf shows as "--".
         for (int slot = 0; slot < 4; ++slot) {
            byte code = getSlotCode(slot);
            byte count = getSlotCount(slot);
            long expiry = getSlotExpiry(slot);
            int remaining = (int)((expiry - System.currentTimeMillis()) / 1000);
            rows[slot][0] = new StringBuffer().append(slot + 1).append(":").append(nameOf(code)).toString();
            rows[slot][0] = new StringBuffer().append(rows[slot][0]).append("(").append(count).append(Strings.text(242)).append(")").toString();
            if(isSlotActive(slot)) {
               String status = new StringBuffer().append(Strings.text(722)).append("(").append(formatDuration(remaining, true)).append(")").toString();
               rows[slot][1] = ColoredText.wrapColor(status, 255);
            } else {
               rows[slot][1] = "";
            }
         }

         ItemList menu = ItemList.create(this.x, this.y, this.width, this.height - 20, titles, rows);
         this.screens[0] = menu;
      }

   }

   /**
    * False before the arrays exist or for an out-of-range slot.
    */
   public static boolean isSlotFilled(int slot) {
      if(slotCodes == null)
         return false;
      if(slot < 0 || slot >= slotCodes.length)
         return false;
      // A code of 0 means the slot is empty. clearSlot relies on this.
      return slotCodes[slot] != 0;
   }

   /**
    * This setter and setSlotCount do nothing when the array is unset or the slot is out of range.
    */
   private static void setSlotCode(int slot, byte code) {
      if(slotCodes == null)
         return;
      if(slot >= 0 && slot < slotCodes.length) {
         slotCodes[slot] = code;
      }

   }

   public static byte getSlotCode(int slot) {
      if(slotCodes == null)
         return (byte)0;
      if(slot < 0 || slot >= slotCodes.length)
         return (byte)0;
      return slotCodes[slot];
   }

   private static void setSlotCount(int slot, byte count) {
      if(slotCounts == null)
         return;
      if(slot >= 0 && slot < slotCounts.length) {
         slotCounts[slot] = count;
      }

   }

   public static byte getSlotCount(int slot) {
      if(slotCounts == null)
         return (byte)0;
      if(slot < 0 || slot >= slotCounts.length)
         return (byte)0;
      return slotCounts[slot];
   }

   private static long getSlotExpiry(int slot) {
      if(slotExpiry == null)
         return 0L;
      if(slot < 0 || slot >= slotExpiry.length)
         return 0L;
      return slotExpiry[slot];
   }

   /**
    * Sets the active flag and clears the cooling flag; the boolean argument does not change the
    * result.
    */
   private static final void setSlotActive(int slot, boolean flag) {
      if(slotActive == null)
         return;
      if(slot >= 0 && slot < slotActive.length) {
         slotActive[slot] = true;
         slotCooling[slot] = false;
      }

   }

   public static boolean isSlotActive(int slot) {
      if(slotActive == null)
         return false;
      if(slot < 0 || slot >= slotActive.length)
         return false;
      return slotActive[slot];
   }

   /**
    * Mirror of setSlotActive: sets cooling and clears active.
    */
   private static final void setSlotCooling(int slot, boolean flag) {
      if(slotCooling == null)
         return;
      if(slot >= 0 && slot < slotCooling.length) {
         slotCooling[slot] = true;
         slotActive[slot] = false;
      }

   }

   private static final boolean isSlotCooling(int slot) {
      if(slotCooling == null)
         return false;
      if(slot >= 0 && slot < slotCooling.length) {
         return slotCooling[slot];
      } else {
         return false;
      }
   }

   /**
    * Writes the code, the count and an expiry of now + seconds·1000 ms. The flags change only when
    * seconds is positive: a count of 0 starts cooling, any other count marks the slot active.
    * Example: seconds 30 and count 2 mark the slot active with an expiry 30 000 ms ahead. With
    * seconds of 0 or less the earlier flags stay as they were.
    */
   public static void setSlot(byte slot, byte code, byte count, int seconds) {
      setSlotCode(slot, code);
      setSlotCount(slot, count);
      if(slotExpiry != null && slot >= 0 && slot < slotExpiry.length) {
         slotExpiry[slot] = System.currentTimeMillis() + (long)(seconds * 1000);
      }

      if(seconds > 0) {
         if(count == 0) {
            setSlotCooling(slot, true);
         } else {
            setSlotActive(slot, true);
         }
      }
   }

   /**
    * Count becomes 1 and the slot starts cooling, while the stored expiry is left unchanged.
    * refreshMenu then rebuilds the list so the new row shows at once.
    */
   public final void assignSlot(int slot, byte code) {
      setSlotCode(slot, code);
      setSlotCount(slot, (byte)1);
      setSlotCooling(slot, true);
      this.refreshMenu();
   }

   /**
    * The byte cast wraps a count of 127 to -128, which mode 0 then leaves out of the row.
    */
   public final void upgradeSlot(int slot) {
      byte count = getSlotCount(slot);
      setSlotCount(slot, (byte)(count + 1));
      setSlotActive(slot, true);
      this.refreshMenu();
   }

   /**
    * Only the code is zeroed. Count, expiry and flags keep their old values but are not shown
    * while the slot is empty.
    */
   public final void clearSlot(int slot) {
      setSlotCode(slot, (byte)0);
      this.refreshMenu();
   }

   /**
    * Fills the whole screen; pages are added afterwards by the factory methods.
    */
   private GameClient(byte mode) {
      super((short)18);
      this.currentIndex = 0;
      this.width = HudRenderer.screenWidth;
      this.height = HudRenderer.screenHeight;
      this.mode = mode;
   }

   /**
    * Makes one page pairing labels[i] with values[i], so values needs at least labels.length
    * entries. Its height is the dialog height less 20, the same as refreshMenu uses.
    */
   private final void buildScreen(String[] labels, String[] values, String title) {
      int splitWidth = this.width;
      int splitHeight = this.height - 20;
      this.screens = new Dialog[1];
      int rowCount = labels.length;
      String[][] rows = new String[rowCount][2];

      for (int row = 0; row < rowCount; ++row) {
         rows[row][0] = labels[row];
         rows[row][1] = values[row];
      }

      ItemList menu = ItemList.create(this.x, this.y, splitWidth, splitHeight, new String[]{title}, rows);
      this.screens[0] = menu;
      this.screenCount = this.screens.length;
   }

   /**
    * Page 0 stays null until refreshMenu fills it, and tick returns early until then. Any earlier
    * slot arrays are replaced by new 4-slot ones.
    */
   public static GameClient createCountdownScreen() {
      GameClient screen = new GameClient((byte)2);
      screen.screens = new Dialog[1];
      slotCodes = new byte[4];
      slotCounts = new byte[4];
      slotExpiry = new long[4];
      slotCooling = new boolean[4];
      slotActive = new boolean[4];
      screen.screenCount = screen.screens.length;
      current = screen;
      return screen;
   }

   /**
    * Labels and values come from the Source, and tick later writes to row 7 of this page.
    */
   public static GameClient createLinkScreen(String title, Source source) {
      GameClient screen = new GameClient((byte)3);
      screen.buildScreen(source.getLabels(), source.getCodes(), title);
      screen.source = source;
      current = screen;
      return screen;
   }

   /**
    * Allocates two pages but leaves page 0 for refreshMenu. Page 1 is a Countdown only when the
    * level is positive; the level defaults to 1 without Settings.current. With level 0 or less,
    * screenCount is 1 and key cycling stays on page 0.
    */
   public static GameClient createStatusScreen() {
      GameClient screen = new GameClient((byte)0);
      int panelHeight = screen.height - 20;
      screen.screens = new Dialog[2];
      slotCodes = new byte[slotCount];
      slotCounts = new byte[slotCount];
      slotExpiry = new long[slotCount];
      slotCooling = new boolean[slotCount];
      slotActive = new boolean[slotCount];
      byte level = 1;
      if(Settings.current != null) {
         level = Settings.current.countdownLevel;
      }

      String label = Strings.text(1135);
      Object countdown;
      if(level <= 0) {
         countdown = null;
      } else {
         countdown = new Countdown(level, label, panelHeight);
      }

      screen.screens[1] = (Dialog)countdown;
      screen.screenCount = countdown == null ? 1 : screen.screens.length;
      current = screen;
      return screen;
   }

   /**
    * Null entries in the caller's array are replaced by "--" in place before the page is built.
    */
   public static GameClient createMenuScreen(String[] values, String title, Listener listener) {
      GameClient screen = new GameClient((byte)1);
      if(itemLabels != null) {
         int labelCount = itemLabels.length;

         for (int i = 0; i < labelCount; ++i) {
            if(values[i] == null) {
               values[i] = "--";
            }
         }
      }

      screen.buildScreen(itemLabels, values, title);
      screen.listener = listener;
      current = screen;
      return screen;
   }

   /**
    * Keys 51 and 65538 advance the page, wrapping at screenCount: with two pages, index 1 goes to
    * 2 and wraps to 0. Keys 53 and 65536 call close(0), and keys 65537 and 65540 call close(1).
    * All other keys go to the current page.
    */
   public final void handleKey(int key, int arg) {
      switch(key) {
      case 51:
      case 65538:
         ++this.currentIndex;
         if(this.currentIndex >= this.screenCount) {
            this.currentIndex = 0;
            return;
         }
         break;
      case 53:
      case 65536:
         this.close(0);
         return;
      case 65537:
      case 65540:
         this.close(1);
         return;
      default:
         this.screens[this.currentIndex].handleKey(key, arg);
      }

   }

   /**
    * Clips to the dialog bounds and fills the background with colour 6310728 before the current
    * page paints over it.
    */
   public final void paint(Graphics graphics, int offsetX, int offsetY) {
      int left = this.x;
      int top = this.y;
      graphics.setClip(left, top, this.width, this.height);
      HudRenderer.fillArea(graphics, left, top, this.width, this.height, 6310728);
      this.screens[this.currentIndex].paint(graphics, offsetX, offsetY);
   }

   public final String getHelpText() {
      return null;
   }

   /**
    * Mode 1 does nothing here. Mode 3 refreshes a single cell from the Source. Modes 0 and 2
    * recompute the timer from the expiry and rewrite column 1 only for active or cooling slots.
    * Rows that are neither keep the text refreshMenu gave them.
    */
   public final void tick() {
      if(this.mode == 2 || this.mode == 0 || this.mode == 3) {
         int rowCount = slotCount;
         if(this.mode == 2) {
            rowCount = 4;
         }

         ItemList menu;
         // Page 0 is null until refreshMenu has run, so nothing is updated before then.
         if((menu = (ItemList)this.screens[0]) == null) {
            return;
         }

         if(this.mode == 3) {
            if(this.source != null) {
               menu.setCell(7, 1, Source.formatSource(this.source.id, this.source.index));
            }

         } else {
            for (int slot = 0; slot < rowCount; ++slot) {
               // Mode 0 shows an empty slot without a timer, as refreshMenu does.
               if(this.mode == 0 && !isSlotFilled(slot)) {
                  continue;
               }
               long expiry = getSlotExpiry(slot);
               int remaining = (int)((expiry - System.currentTimeMillis()) / 1000);
               if(isSlotActive(slot)) {
                  String activeLabel = Strings.text(722);
                  String activeText = new StringBuffer().append(activeLabel).append("(").append(formatDuration(remaining, true)).append(")").toString();
                  menu.setCell(slot, 1, ColoredText.wrapColor(activeText, 255));
               } else if(isSlotCooling(slot)) {
                  String coolingLabel = Strings.text(723);
                  String coolingText = new StringBuffer().append(coolingLabel).append("(").append(formatDuration(remaining, true)).append(")").toString();
                  menu.setCell(slot, 1, ColoredText.wrapColor(coolingText, 255));
               }
            }

         }
      }
   }

   /**
    * These fields are static, so clearing them also affects any other GameClient still held: its
    * slot accessors fall back to 0 or false.
    */
   public final void dispose() {
      current = null;
      slotCodes = null;
      slotCounts = null;
      slotExpiry = null;
      slotActive = null;
      slotCooling = null;
      itemList = null;
      System.gc();
   }

   /**
    * Seconds of 0 or less give text 724, or "0" when zeroAsText is false. Under a minute gives
    * "45<522>". Under an hour gives minutes and seconds, so 125 gives "2<524>5<522>". An hour or
    * more gives hours and minutes only, so 3725 gives "1<523>2<524>".
    */
   public static String formatDuration(int sec, boolean zeroAsText) {
      if(sec <= 0) {
         if(zeroAsText) {
            return Strings.text(724);
         } else {
            return "0";
         }
      } else if(sec < 60) {
         return new StringBuffer().append(sec).append(Strings.text(522)).toString();
      } else {
         int hours;
         if((hours = sec / 3600) > 0) {
            int rest = sec % 3600;
            int minutes = rest / 60;
            rest %= 60;
            return new StringBuffer().append(hours).append(Strings.text(523)).append(minutes).append(Strings.text(524)).toString();
         } else {
            int rest = sec % 3600;
            int minutes = rest / 60;
            int seconds = rest % 60;
            return new StringBuffer().append(minutes).append(Strings.text(524)).append(seconds).append(Strings.text(522)).toString();
         }
      }
   }

   /**
    * Reverse of nameOf: the code for the first name that matches exactly, or 0, the empty-slot
    * code, when none does.
    */
   public static int codeOf(String name) {
      for (int i = 0; i < itemNames.length; i++) {
         if(itemNames[i].equals(name)) {
            return itemCodes[i];
         }
      }

      return 0;
   }
}
