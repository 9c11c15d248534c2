/*
 * Holds one construction entry read from a data stream and turns it into colored status and detail
 * text for display. read fills the fields in a fixed order and stops after the flag byte when that
 * byte is negative; in that case describe yields an empty string. The status text depends on state
 * and on endTime compared with the clock. The cost, time and duration calculations add bonuses
 * from the goods found for buildingId and altBuildingId in the current game.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Construction {

    public byte kind;
    public byte variant;
    public int level;
    private int code;
    /**
     * A negative value means read stopped after this byte and left the detail fields unset.
     */
    private int flag;
    private int posX;
    private int posY;
    public byte state;
    /**
     * In getStatusText this is compared with System.currentTimeMillis.
     */
    public long endTime;
    public int baseTime;
    /**
     * getStateLabel reads this array with a 1-based argument.
     */
    private static String[] stateLabels = { Ui.getString(944), Ui.getString(941), Ui.getString(943), Ui.getString(942) };
    private static String[] typeLabels = { Ui.getString(1294), Ui.getString(1291), Ui.getString(1293), Ui.getString(1292) };
    public int buildingId;
    public int altBuildingId;
    public String name = "";
    public String description = "";
    public String notes = "";
    public String tag = "";
    public int count;
    public int depth;
    public int score;
    private int prefixCount;
    private String prefix = null;
    private int suffixCount;
    private String suffix = null;
    private int cost;
    private int timeA;
    private int timeB;

    public Construction() {
    }

    /**
     * Maps 1..4 to the label array; any other value returns null.
     */
    public static String getStateLabel(int i) {
        i--;
        if (i < 0 || i >= stateLabels.length) {
            return null;
        }
        return stateLabels[i];
    }

    public static String getTypeLabel(int i) {
        i--;
        if (i < 0 || i >= typeLabels.length) {
            return null;
        }
        return typeLabels[i];
    }

    /**
     * State 0 gives a plain label and state 2 a red label, with an extra note in hint mode. State
     * 1 gives either a blue finished label once endTime has passed, or the remaining time in whole
     * seconds followed by a fixed suffix. Any other state gives an empty string.
     */
    public final String getStatusText() {
        switch (state) {
            case 0:
                return Ui.getString(972);
            case 2:
                if (Game.isHintMode()) {
                    return ColoredText.wrapColor(new StringBuffer().append(Ui.getString(971)).append("(").append(Ui.getString(974)).append(")").toString(), 0xff0000);
                }
                return ColoredText.wrapColor(Ui.getString(971), 0xff0000);
            case 1:
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis >= endTime) {
                    if (Game.isHintMode()) {
                        return ColoredText.wrapColor(new StringBuffer().append(Ui.getString(968)).append("(").append(Ui.getString(969)).append(")").toString(), 0xff);
                    } else {
                        return ColoredText.wrapColor(new StringBuffer().append(Ui.getString(968)).append("(").append(Ui.getString(970)).append(")").toString(), 0xff);
                    }
                } else {
                    // The difference is narrowed to int milliseconds, then divided by 1000 for
                    // TimeFormat.
                    int remaining = (int) (endTime - currentTimeMillis);
                    return new StringBuffer().append(ColoredText.wrapColor(TimeFormat.format(remaining / 1000, false), 0xff)).append("后完成").toString();
                }
        }
        return "";
    }

    /**
     * Uses integer math, and seconds are truncated to whole minutes first: count 2, level 3 and
     * 600 seconds give 2*15*3*10/120 = 7.
     */
    public static int computeYield(int count, int level, int seconds) {
        return count * 15 * level * (seconds / 0x3c) / 120;
    }

    /**
     * Builds three lines: the position pair, timeA, and cost, with the labels in red and the
     * coordinates in green.
     */
    public final String describeStatsA() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(ColoredText.wrapColor(Ui.getString(471), 0xff0000));
        stringbuffer.append("(");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(new StringBuffer().append("").append(posX).toString(), 0xff00)).append(Ui.getString(397)).toString());
        stringbuffer.append(",");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(new StringBuffer().append("").append(posY).toString(), 0xff00)).append(Ui.getString(929)).toString());
        stringbuffer.append(")");
        stringbuffer.append("\n");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(new StringBuffer().append(Ui.getString(559)).append(Ui.getString(893)).toString(), 0xff0000)).append("：").append(
                        TimeFormat.format(timeA, false)).toString());
        stringbuffer.append("\n");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(Ui.getString(252), 0xff0000)).append(cost).toString());
        return stringbuffer.toString();
    }

    /**
     * Uses the same layout as describeStatsA, but the first line lists prefix and suffix with
     * their counts. Each appears only when its count is positive, and the comma appears only when
     * both do.
     */
    public final String describeStatsB() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(ColoredText.wrapColor(Ui.getString(471), 0xff0000));
        stringbuffer.append("(");
        if (prefixCount > 0) {
            stringbuffer.append(new StringBuffer().append(prefix).append(ColoredText.wrapColor(new StringBuffer().append("X").append(prefixCount).toString(), 0xff00)).toString());
            if (suffixCount > 0) {
                stringbuffer.append(",");
            }
        }
        if (suffixCount > 0) {
            stringbuffer.append(new StringBuffer().append(suffix).append(ColoredText.wrapColor(new StringBuffer().append("X").append(suffixCount).toString(), 0xff00)).toString());
        }
        stringbuffer.append(")");
        stringbuffer.append("\n");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(new StringBuffer().append(Ui.getString(559)).append(Ui.getString(893)).toString(), 0xff0000)).append("：").append(
                        TimeFormat.format(timeB, false)).toString());
        stringbuffer.append("\n");
        stringbuffer.append(new StringBuffer().append(ColoredText.wrapColor(Ui.getString(252), 0xff0000)).append(cost).toString());
        return stringbuffer.toString();
    }

    /**
     * Builds two sections headed in 0xffde26, the same color parseMarkup falls back to, one for
     * each describeStats method.
     */
    public final String describe() {
        if (flag < 0) {
            return "";
        }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(ColoredText.wrapColor("方式1", 0xffde26));
        stringbuffer.append("\n");
        stringbuffer.append(describeStatsA());
        stringbuffer.append("\n");
        stringbuffer.append(ColoredText.wrapColor("方式2", 0xffde26));
        stringbuffer.append("\n");
        stringbuffer.append(describeStatsB());
        return stringbuffer.toString();
    }

    /**
     * The field order must match the stream exactly; the two discarded int reads keep the
     * following fields aligned.
     */
    public final void read(DataInputStream datainputstream) throws IOException {
        kind = datainputstream.readByte();
        variant = datainputstream.readByte();
        level = datainputstream.readByte();
        code = datainputstream.readInt();
        flag = datainputstream.readByte();
        if (flag < 0) {
            return;
        }
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        datainputstream.readInt();
        prefixCount = datainputstream.readInt();
        prefix = datainputstream.readUTF();
        datainputstream.readInt();
        suffixCount = datainputstream.readInt();
        suffix = datainputstream.readUTF();
        cost = datainputstream.readInt();
        timeA = datainputstream.readInt();
        timeB = datainputstream.readInt();
    }

    /**
     * base = (level + 2*depth - 1) * 3. Each found goods item adds costBonus(base), and a matching
     * pair of argument i and variant, (3,4), (5,1), (2,2) or (4,3), adds another 20% of base. For
     * level 2, depth 1, a matching pair and no goods: base is 9, bonus is 9*20/100 = 1, and the
     * result is 10.
     */
    public final int computeCost(int i) {
        int base = ((level + (depth << 1)) - 1) * 3;
        int bonus = 0;
        Goods item = Game.current.goods.find(buildingId);
        Goods altItem = Game.current.goods.find(altBuildingId);
        if (item != null) {
            bonus = item.costBonus(base);
        }
        if (altItem != null) {
            bonus += altItem.costBonus(base);
        }
        boolean variantMatches = false;
        if (i == 3 && variant == 4) {
            variantMatches = true;
        } else if (i == 5 && variant == 1) {
            variantMatches = true;
        } else if (i == 2 && variant == 2) {
            variantMatches = true;
        } else if (i == 4 && variant == 3) {
            variantMatches = true;
        }
        if (variantMatches) {
            bonus += base * 20 / 100;
        }
        return base + bonus;
    }

    /**
     * Returns baseTime plus the timeBonus that each found goods item derives from it.
     */
    public final int computeBonus() {
        Goods item = Game.current.goods.find(buildingId);
        Goods altItem = Game.current.goods.find(altBuildingId);
        int bonus = 0;
        if (item != null) {
            bonus = item.timeBonus(baseTime);
        }
        if (altItem != null) {
            bonus += altItem.timeBonus(baseTime);
        }
        return baseTime + bonus;
    }

    /**
     * Sums minutes() over the found goods items and multiplies by 60; the result is 0 when neither
     * item is found.
     */
    public final int computeDuration() {
        int i = 0;
        Goods item = Game.current.goods.find(buildingId);
        Goods altItem = Game.current.goods.find(altBuildingId);
        if (item != null) {
            i = item.minutes();
        }
        if (altItem != null) {
            i += altItem.minutes();
        }
        i *= 60;
        return i;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Returns a fresh array of kind, variant, level and code, with the bytes widened to int.
     */
    public final int[] getStats() {
        return new int[] { kind, variant, level, code };
    }
}
