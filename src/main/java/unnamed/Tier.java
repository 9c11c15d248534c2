/*
 * Describes one tier record read from a data stream, with a level range used to test eligibility;
 * registry is a shared Vector created when the class loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Tier {

    public int id;
    public String name;
    public String label;
    public int weight;
    public int duration;
    public byte minLevel;
    public byte maxLevel;
    public static Vector registry;
    public static short[][] table;

    public Tier() {
        id = -1;
        name = "";
    }

    /**
     * Only ids 0 through 10 count, and a new Tier starts at -1.
     */
    public final boolean isValid() {
        return this.id >= 0 && this.id <= 10;
    }

    /**
     * Any read error is swallowed, so fields read so far stay set and the rest keep their
     * defaults; the two discarded bytes keep the later fields aligned.
     */
    public final void read(DataInputStream datainputstream) {
        try {
            this.id = datainputstream.readShort();
            this.label = datainputstream.readUTF();
            this.weight = datainputstream.readShort();
            this.duration = datainputstream.readShort();
            datainputstream.readByte();
            datainputstream.readByte();
            this.minLevel = datainputstream.readByte();
            this.maxLevel = datainputstream.readByte();
        } catch (Exception exception) {}
    }

    /**
     * A bound of 0 or less is not applied: minLevel 5 with maxLevel 0 rejects level 3 and accepts
     * level 99.
     */
    public final boolean matchesLevel(int level) {
        if (this.minLevel > 0 || this.maxLevel > 0) {
            if (this.minLevel > 0 && level < this.minLevel) {
                return false;
            }
            if (this.maxLevel > 0 && level > this.maxLevel) {
                return false;
            }
        }
        return true;
    }

    static {
        Tier.registry = new Vector();
    }
}
