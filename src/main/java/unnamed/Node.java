/*
 * Models an entity on a grid of 24-pixel cells. Appearance is held as two packed words (attrs,
 * attrsHigh) that readAttr decodes, or that computeAttrs rebuilds from inventory slots, with slot
 * 15 able to override the low-word fields. A private flags byte carries kind, layer and mode bits.
 * A parent/children vector gives sibling order, and a next link is kept beside the node by
 * setPosition and syncLinked. The SpriteAnimation handle is built from the packed fields and then
 * has its data id and flip set by the phase methods. Static PoolEntry arrays support counting,
 * lookup and removal by id, and readNode builds a node from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Node {

    /**
     * Indexed by inTable with b - 1, so b must be 1 to 4; the last row holds a single value.
     */
    public static final byte[][] bitTable = {{1,2},{1,3},{4,6},{5}};

    public int key;
    public byte kind;
    public String title;
    public String subtitle;
    public byte mode;
    public byte phase;
    public byte column;
    public byte row;
    public short pixelX;
    public short pixelY;
    public byte group;
    public byte slot;
    public byte layer;
    public byte tag;
    public byte extra;
    public int attrsHigh;
    public int attrs;
    public int mask;
    public byte priority;
    public int uid;
    public int level;
    public String label;
    public byte rank;
    public SpriteAnimation handle;
    public Vector children;
    public Node parent;
    public Node next;
    public byte bits;
    public Inventory data;
    public int side;
    public int ownerId;
    public int iconStyle;
    public int statusCode;
    public byte drawPhase;
    public byte drawState;
    // bits 0-1: kind, bits 2-4: layer, bits 5-6: mode
    private byte flags;

    /**
     * Indices 20 to 24 form a separate range that removePoolA and findSlot use when their flag is
     * true; with the flag false, findSlot searches only 0 to 19.
     */
    public static PoolEntry[] pool = new PoolEntry[25];
    /**
     * Stays null until assigned elsewhere, and every reader here checks for null first; findSlot
     * searches it for nodes of kind 4.
     */
    public static PoolEntry[] pool2;

    /**
     * kind 2 is the only kind for which hasLink can be true. uid and level start at -1, so hasRank
     * stays false until a level above 0 is set.
     */
    public Node() {
        kind = 2;
        title = "";
        subtitle = "";
        mode = 0;
        phase = 1;
        tag = 0;
        extra = 0;
        attrsHigh = 0;
        mask = 0;
        priority = 0;
        uid = -1;
        level = -1;
        label = "";
        rank = 0;
        handle = null;
        children = null;
        parent = null;
        next = null;
        data = null;
    }

    /**
     * Only modes 1, 2 and 5 count as active.
     */
    public final boolean isActive() {
        if (mode == 1 || mode == 5 || mode == 2) {
            return true;
        }
        return false;
    }

    /**
     * 0x9F clears bits 5 and 6, and only the low two bits of b are kept; for example, b = 6 stores
     * mode bits 2.
     */
    public final void setModeBits(byte b) {
        flags &= 0x9F;
        flags |= ((b & 3) << 5);
    }

    /**
     * 0xE3 clears bits 2 to 4 before the low three bits of b are stored.
     */
    public final void setLayerBits(byte b) {
        flags &= 0xE3;
        flags |= ((b & 7) << 2);
    }

    public final byte getLayerBits() {
        return (byte)((flags >> 2) & 7);
    }

    /**
     * 0xFC clears bits 0 and 1, so passing a value above 3 keeps just its low two bits.
     */
    public final void setKindBits(byte b) {
        flags &= 0xFC;
        flags |= (b & 3);
    }

    public final byte getKindBits() {
        return (byte)(flags & 3);
    }

    /**
     * Returns the low 8 bits of attrs as a signed byte; attrs 0x1FF gives -1.
     */
    public final byte getLowAttr() {
        return (byte)attrs;
    }

    public final byte getHighAttr() {
        return (byte)(attrs >> 8);
    }

    /**
     * Needs both the same level and rank 4.
     */
    public final boolean matchesLevel(int level) {
        if (this.level == level && this.rank == 4) {
            return true;
        }
        return false;
    }

    /**
     * Needs level above 0 and rank of at least 2.
     */
    public final boolean hasRank() {
        if (level <= 0) {
            return false;
        }
        if (rank <= 1) {
            return false;
        }
        return true;
    }

    public final InventoryItem getFirstAttr() {
        if (data == null) {
            return null;
        }
        return data.getSlot((short) 13);
    }

    public final InventoryItem getSecondAttr() {
        if (data == null) {
            return null;
        }
        return data.getSlot((short) 14);
    }

    /**
     * A root (parent == this) yields its own first child. Otherwise the parent's children are
     * searched for this node, and the element after it is returned. With children [a, b, c], b
     * yields c, while c, or a node not in the list, yields null, because the loop stops before the
     * last index.
     */
    public final Node getNextSibling() {
        if (parent == null) {
            return null;
        }
        Vector v = parent.children;
        if (v == null || v.size() <= 0) {
            return null;
        }
        if (parent == this) {
            return (Node)v.elementAt(0);
        }
        int i = 0;
        do {
            if (i >= v.size() - 1) {
                return null;
            }
            if (v.elementAt(i) == this) {
                return (Node)v.elementAt(i + 1);
            }
            i++;
        } while (true);
    }

    public final boolean hasOtherParent() {
        if (parent == null || parent == this) {
            return false;
        }
        return true;
    }

    public final boolean isRoot() {
        if (parent == this) {
            return true;
        }
        return false;
    }

    public final boolean isDetached() {
        if (parent == null) {
            return true;
        }
        return false;
    }

    /**
     * Both nodes must be attached. Two distinct roots never match, because each one is its own
     * parent.
     */
    public static boolean sameParent(Node a, Node b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.isDetached() || b.isDetached()) {
            return false;
        }
        if (a.parent == b.parent) {
            return true;
        }
        return false;
    }

    /**
     * syncLinked and releaseLinks act on next only when this holds.
     */
    public final boolean hasLink() {
        if (kind != 2) {
            return false;
        }
        if (next == null) {
            return false;
        }
        return true;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when b is outside 1 to 4; inTable(3, 6) is true
     * because row 2 holds 4 and 6.
     */
    public static boolean inTable(byte b, byte b1) {
        for (int i = 0; i < bitTable[b - 1].length; i++) {
            if (bitTable[b - 1][i] == b1) {
                return true;
            }
        }

        return false;
    }

    /**
     * With fromSlots false, values come from the bit fields of attrs and attrsHigh. With fromSlots true,
     * they come from the slots in data, which must then be non-null for slot-backed ids.
     */
    public final int readAttr(byte id, boolean fromSlots) {
        InventoryItem slot = null;
        int i = 0;
        // non-zero: read from the packed attributes instead of the equipped slots
        if (!fromSlots) {
            i = 1;
        }
        // Packed fields with a base offset store only the difference: case 6 returns the 5-bit
        // field plus 32, so a stored 3 reads as 35. The slot path returns the slot's spriteId as
        // it is.
        switch (id) {
        case 2:
            if (i != 0) {
                return attrs >> 30 & 3;
            }
            // In slot mode, kind comes from the flags byte, not from data.
            return (byte)(flags & 3);

        case 4:
            if (i != 0) {
                return attrs >> 23 & 0x1f;
            }
            slot = data.getSlot((short)1);
            if (slot == null) {
                return 0;
            }
            return slot.spriteId;

        case 6:
            if (i != 0) {
                return (attrs >> 16 & 0x1f) + 32;
            }
            slot = data.getSlot((short)2);
            if (slot == null) {
                return 32;
            }
            return slot.spriteId;

        case 8:
            if (i != 0) {
                return (attrs >> 11 & 7) + 64;
            }
            // Slot 4 counts only when its category is 11; otherwise the base value is returned.
            if ((slot = data.getSlot((short)4)) != null && slot.category == 11) {
                return slot.spriteId;
            } else {
                return 64;
            }

        case 10:
            if (i != 0) {
                return (attrs >> 1 & 0xff) + 72;
            }
            slot = data.getSlot((short)3);
            if (slot == null) {
                return 72;
            }
            return slot.spriteId;

        case 12:
            if (i != 0) {
                return attrs & 1;
            }
            slot = data.getSlot((short)3);
            if (slot == null) {
                return 0;
            }
            // Slot mode reports 1 when the slot's grade is 7 or more.
            return slot.grade >= 7 ? 1 : 0;

        case 13:
            // With fromSlots true, this takes the high word rebuilt from the slots rather than the
            // stored attrsHigh.
            return (fromSlots ? getRebuiltAttrsHigh() : attrsHigh) >> 4 & 0xf;

        case 15:
            if (i != 0) {
                return attrsHigh >> 12 & 0xf;
            }
            slot = data.getSlot((short)0);
            if (slot == null) {
                return 0;
            }
            return slot.variant;

        case 16:
            if (i != 0) {
                return (attrsHigh >> 8 & 0xf) + 328;
            }
            slot = data.getSlot((short)0);
            if (slot == null) {
                return 328;
            }
            return slot.spriteId;

        case 17:
            if (i != 0) {
                return attrsHigh >> 20 & 0xf;
            }
            slot = data.getSlot((short)16);
            if (slot == null) {
                return 0;
            }
            return slot.variant;

        case 18:
            if (i != 0) {
                return (attrsHigh >> 16 & 0xf) + 344;
            }
            slot = data.getSlot((short)16);
            if (slot == null) {
                return 344;
            }
            return slot.spriteId;

        case 3:
            if (i != 0) {
                return attrs >> 28 & 3;
            }
            slot = data.getSlot((short)1);
            if (slot == null) {
                return 0;
            }
            return slot.variant;

        case 5:
            if (i != 0) {
                return attrs >> 21 & 3;
            }
            slot = data.getSlot((short)2);
            if (slot == null) {
                return 0;
            }
            return slot.variant;

        case 7:
            if (i != 0) {
                return attrs >> 14 & 3;
            }
            if ((slot = data.getSlot((short)4)) != null && slot.category == 11) {
                return slot.variant;
            } else {
                return 0;
            }

        case 9:
            if (i != 0) {
                return attrs >> 9 & 3;
            }
            slot = data.getSlot((short)3);
            if (slot == null) {
                return 0;
            }
            return slot.variant;

        case 14:
            return (fromSlots ? getRebuiltAttrsHigh() : attrsHigh) & 0xf;

        // Ids 0 and 1 both return layer, whichever mode is chosen.
        case 0:
        case 1:
            return layer;

        case 11:
        default:
            return -1;
        }
    }

    /**
     * Mirrors the packed-word cases of readAttr for ids 2 to 12, without the base offsets, so a
     * field read at base 32 comes back here as its raw 5-bit value. Entries 0, 1, 11 and 13 to 19
     * stay 0; for example, 0x40000000 gives ai[2] = 1 and leaves all other entries 0.
     */
    public static int[] unpackAttrs(int i) {
        int ai[] = new int[20];
        ai[2] = i >> 30 & 3;
        ai[3] = i >> 28 & 3;
        ai[4] = i >> 23 & 0x1f;
        ai[5] = i >> 21 & 3;
        ai[6] = i >> 16 & 0x1f;
        ai[7] = i >> 14 & 3;
        ai[8] = i >> 11 & 7;
        ai[9] = i >> 9 & 3;
        ai[10] = i >> 1 & 0xff;
        ai[12] = i & 1;
        return ai;
    }

    /**
     * Returns {low word, high word}. Kinds 0, 1 and 4 skip the rebuild and return the stored attrs
     * with a high word of 0. Other kinds take field values from the slots, minus each field's
     * base, and merge them with any slot-15 override through packField. unpackAttrs fills no index
     * from 13 up, so the high word is always built from slot values.
     */
    private int[] computeAttrs() {
        if (isFixedKind() || isSpecialKind()) {
            return new int[] {
                attrs, 0
            };
        }
        int ai1[] = new int[20];
        ai1[2] = getKindBits() & 3;
        if (data != null) {
            InventoryItem slot2 = data.getSlot((short)1);
            if (slot2 != null) {
                ai1[3] = slot2.variant;
                ai1[4] = slot2.spriteId;
            }
            InventoryItem slot3 = data.getSlot((short)2);
            if (slot3 != null) {
                ai1[5] = slot3.variant;
                ai1[6] = slot3.spriteId - 32;
            }
            if ((slot3 = data.getSlot((short)4)) != null && slot3.category == 11) {
                ai1[7] = slot3.variant;
                ai1[8] = slot3.spriteId - 64;
            }
            if ((slot3 = data.getSlot((short)3)) != null) {
                ai1[9] = slot3.variant;
                ai1[10] = slot3.spriteId - 72;
                ai1[12] = slot3.grade >= 7 ? 1 : 0;
            }
            InventoryItem slot4 = data.getSlot((short)14);
            if (slot4 != null) {
                ai1[13] = slot4.variant;
                ai1[14] = slot4.spriteId;
            }
            if ((slot3 = data.getSlot((short)0)) != null) {
                ai1[15] = slot3.variant;
                int j = slot3.spriteId - 328;
                // A sprite id below 328 packs as 0 instead of a negative value being masked into
                // the field.
                if (j < 0) {
                    j = 0;
                }
                ai1[16] = j;
            }
            if ((slot3 = data.getSlot((short)16)) != null) {
                ai1[17] = slot3.variant;
                int k = slot3.spriteId - 344;
                if (k < 0) {
                    k = 0;
                }
                ai1[18] = k;
            }
        }
        // values packed in slot 15 take precedence over the equipped slots
        int ai6[] = new int[20];
        if (data != null) {
            InventoryItem slot1 = data.getSlot((short)15);
            if (slot1 != null) {
                // packedHigh fills the top 16 bits and packedLow the bottom 16; packedHigh 0x4000
                // with packedLow 3 gives 0x40000003.
                int i = (slot1.packedHigh << 16 & 0xffff0000) | (slot1.packedLow & 0xffff);
                ai6 = unpackAttrs(i);
            }
        }
        int l = 0;
        l = packField(l, ai1, ai6, 2, -1, 30, 0, 3, 0);
        l = packField(l, ai1, ai6, 4, 3, 23, 28, 31, 3);
        l = packField(l, ai1, ai6, 6, 5, 16, 21, 31, 3);
        l = packField(l, ai1, ai6, 8, 7, 11, 14, 7, 3);
        l = packField(l, ai1, ai6, 10, 9, 1, 9, 255, 3);
        l = packField(l, ai1, ai6, 12, -1, 0, 0, 1, 0);
        int i1 = 0;
        i1 = packField(i1, ai1, ai6, 16, 15, 8, 12, 15, 15);
        i1 = packField(i1, ai1, ai6, 18, 17, 16, 20, 15, 15);
        i1 = packField(i1, ai1, ai6, 14, 13, 0, 4, 15, 15);
        return (new int[] {
            l, i1
        });
    }

    /**
     * Arguments are the accumulator, slot values, override values, primary index j, secondary
     * index k (-1 to skip), primary shift, secondary shift, primary mask and secondary mask. The
     * accumulator comes back unchanged when either array is null or shorter than 20, or when an
     * index is 20 or more.
     */
    private static int packField(int i, int ai[], int ai1[], int j, int k, int l,
        int i1, int j1, int k1) {
        boolean flag1 = ai != null && ai.length >= 20;
        if (!flag1) {
            return i;
        }
        flag1 = ai1 != null && ai1.length >= 20;
        if (!flag1) {
            return i;
        }
        flag1 = j < 20 && k < 20;
        if (!flag1) {
            return i;
        }
        int l1 = -1;
        int i2 = 0;
        if (j >= 0) {
            l1 = ai1[j];
            i2 = ai[j];
            // If the override's primary value is above 0, both the primary and the secondary
            // fields come from the override array. For j = 4 with override 5, bits 23 to 27 become
            // 5, and bits 28 and 29 take the override variant even when it is 0.
            i |= ((l1 > 0 ? l1 : i2) & j1) << l;
        }
        if (k >= 0) {
            int j2 = ai1[k];
            i2 = ai[k];
            // When j is negative, l1 stays -1, so the secondary value comes from the slot array.
            i |= ((l1 > 0 ? j2 : i2) & k1) << i1;
        }
        return i;
    }

    /**
     * For kinds 0, 1 and 4 this is 0, because computeAttrs supplies no high word for them.
     */
    public final int getRebuiltAttrsHigh() {
        int ai[] = computeAttrs();
        if (ai.length < 2) {
            return 0;
        } else {
            return ai[1];
        }
    }

    /**
     * For kinds 0, 1 and 4 this equals the stored attrs.
     */
    public final int getRebuiltAttrs() {
        int ai[] = computeAttrs();
        if (ai.length < 1) {
            return 0;
        } else {
            return ai[0];
        }
    }

    public final boolean isFixedKind() {
        return kind == 1 || kind == 0;
    }

    /**
     * Only bits 3 to 15 are examined; each set bit whose index is below the length of
     * Strings.entries adds that entry's resolved text, separated by ", ". For example, i = 0x18
     * lists entries 3 and 4.
     */
    public static String describeFlags(int i) {
        StringBuffer sb = new StringBuffer();
        int j = 3;
        do {
            if (j > 15) {
                return sb.toString();
            }
            if ((i >> j & 1) != 0 && j < Strings.entries.length) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(Strings.resolve(Strings.entries[j]));
            }
            j++;
        } while (true);
    }

    /**
     * Kind bits follow the top two bits of the new word; 0x80000000 shifts arithmetically to -2,
     * and -2 & 3 gives kind 2.
     */
    public final void setAttrs(int i) {
        attrs = i;
        setKindBits((byte)readAttr((byte)2, false));
    }

    /**
     * applyPhase runs after the rebuild so that the new handle receives the current direction and
     * data id.
     */
    public final void refreshHandle() {
        handle = buildHandle(false);
        applyPhase(phase);
    }

    /**
     * Bit 7 goes to group, bits 4 to 6 to layer and bits 0 to 3 to slot; 0xB5 gives group 1, layer
     * 3, slot 5.
     */
    public final void unpackByte(byte packed) {
        group = (byte)(packed >> 7 & 1);
        layer = (byte)(packed >> 4 & 7);
        slot = (byte)(packed & 15);
    }

    /**
     * Each cell is 24 pixels, so column 3 maps to pixelX 72; the linked node is moved afterwards.
     */
    public final void setPosition(byte newColumn, byte newRow) {
        column = newColumn;
        row = newRow;
        pixelX = (short)(column * 24);
        pixelY = (short)(row * 24);
        syncLinked();
    }

    /**
     * The linked node takes the same row and sits one column to the right when column is 0 or
     * below, otherwise one column to the left. Column 0 puts it at column 1 (pixelX 24), and
     * column 5 puts it at column 4.
     */
    public final void syncLinked() {
        if (!hasLink()) {
            return;
        }
        if (column <= 0) {
            next.column = (byte)(column + 1);
        } else {
            next.column = (byte)(column - 1);
        }
        next.pixelX = (short)(next.column * 24);
        next.row = row;
        next.pixelY = pixelY;
    }

    public final SpriteAnimation buildHandle(boolean flag) {
        // Passes the kind bits from flags, not the kind field.
        return createHandle(group, layer, flags & 3, flag);
    }

    /**
     * Mode bits 1 advance to 2. Mode bits 2 reset the handle to data id 0 for phases 0 to 3 and
     * then clear to 0. The same step then repeats along the next link.
     */
    public final void releaseLinks() {
        byte modeBits = (byte)(flags >> 5 & 3);
        if (modeBits != 0) {
            switch (modeBits) {
            case 1:
                setModeBits((byte)2);
                break;

            case 2:
                switch (phase) {
                case 0:
                case 1:
                case 2:
                    if (handle != null) {
                        handle.setDataById(0);
                    }
                    break;

                case 3:
                    if (handle != null) {
                        handle.setDataById(0);
                    }
                    break;

                default:
                    break;
                }
                setModeBits((byte)0);
                break;

            default:
                break;
            }
        }
        if (hasLink()) {
            next.releaseLinks();
        }
    }

    /**
     * A changed phase is applied, and for every kind except 4 the method stops there. Kind 4, or a
     * call with the current phase, then sets data id 2 for phases 0 to 3. A kind-2 node at phase 1
     * given 1 gets data 2; given 0, it only gets applyPhase.
     */
    public final void setPhase(byte newPhase) {
        if (phase != newPhase) {
            applyPhase(newPhase);
            if (kind != 4) {
                return;
            }
        }
        if (handle == null) {
            return;
        }
        switch (newPhase) {
        case 2:
            handle.setDataById(2);
            break;

        case 3:
            handle.setDataById(2);
            break;

        case 1:
            handle.setDataById(2);
            break;

        case 0:
            handle.setDataById(2);
            break;

        default:
            break;
        }
    }

    /**
     * The phase is stored even without a handle. Phases 0 and 1 try data id 0, then 4 if 0 returns
     * false, and set flipped only when one succeeds: true for 0, false for 1. Phases 2 and 3 set
     * data 0 and leave the flip alone.
     */
    public final void applyPhase(byte newPhase) {
        phase = newPhase;
        if (handle == null) {
            return;
        }
        switch (newPhase) {
        case 0:
            if (handle.setDataById(0)) {
                handle.setFlipped(true);
            } else if (handle.setDataById(4)) {
                handle.setFlipped(true);
            }
            break;

        case 1:
            if (handle.setDataById(0)) {
                handle.setFlipped(false);
            } else if (handle.setDataById(4)) {
                handle.setFlipped(false);
            }
            break;

        case 2:
            handle.setDataById(0);
            break;

        case 3:
            handle.setDataById(0);
            break;

        default:
            break;
        }
    }

    /**
     * Always allows the overlay field to be read.
     */
    public final SpriteAnimation createHandle(int i, int j, int k, boolean flag) {
        return createHandleFull(i, j, k, flag, true);
    }

    /**
     * Every field is decoded from the packed words, not from slots. The first path is taken when
     * flag is true or the overlay value (id 14, low nibble of attrsHigh) is 0 or below, and it
     * sets the VIP level only when flag is false. The overlay path also passes ids 14 and 13,
     * passes neither id 8 nor id 7, and always sets the VIP level.
     */
    public final SpriteAnimation createHandleFull(int i, int j, int k, boolean flag, boolean flag1) {
        int l = readAttr((byte)4, false);
        int i1 = readAttr((byte)3, false);
        int j1 = readAttr((byte)6, false);
        int k1 = readAttr((byte)5, false);
        int l1 = readAttr((byte)8, false);
        int i2 = readAttr((byte)7, false);
        int j2 = readAttr((byte)10, false);
        int k2 = readAttr((byte)9, false);
        int l2 = readAttr((byte)16, false);
        int i3 = readAttr((byte)15, false);
        int j3 = readAttr((byte)18, false);
        int k3 = readAttr((byte)17, false);
        int l3 = readAttr((byte)12, false);
        int i4 = 0;
        if (flag1) {
            // The overlay is read only for the primary node, or when that GameState flag bit is clear.
            if (isPrimary() || !GameState.hasFlag(0x20000000)) {
                i4 = readAttr((byte)14, false);
            }
        }
        int j4 = readAttr((byte)13, false);
        if (flag || i4 <= 0) {
            SpriteAnimation animation = SpriteAnimation.createItemAnimationFlagged(i, j, k, l, j1, l1, j2, l2, j3, i1, k1, i2, k2, i3, k3, l3, flag);
            if (!flag && animation != null) {
                animation.setVipLevel(priority);
            }
            return animation;
        } else {
            SpriteAnimation animation = SpriteAnimation.createItemAnimation(i, j, k, l, j1, j2, l2, j3, i1, k1, k2, i3, k3, l3, i4, j4);
            if (animation != null) animation.setVipLevel(priority);
            return animation;
        }
    }

    public final SpriteAnimation createFromAttrs(boolean flag) {
        // Passes bits 0 to 7 and 8 to 15 of attrs as signed bytes.
        return SpriteAnimation.loadCharacter(getLowAttr(), getHighAttr(), flag);
    }

    public static byte countPoolA() {
        // -1 makes countMatching count every non-null entry.
        return countMatching(pool, (byte)-1);
    }

    public static byte countPoolB() {
        return countMatching(pool2, (byte)-1);
    }

    /**
     * type = -1 counts every non-null entry, and a null array counts 0. The result is a byte, so
     * more than 127 matches would wrap.
     */
    public static byte countMatching(PoolEntry entries[], byte type) {
        if (entries == null) {
            return 0;
        }
        byte count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                continue;
            }
            if (type == -1 || entries[i].type == type) {
                count++;
            }
        }

        return count;
    }

    /**
     * With flag true, only indices 20 to 24 are searched; otherwise the search covers 0 to 24,
     * bounded by the array length. The first entry with a matching id is cleared, and true is
     * returned.
     */
    public static boolean removePoolA(int id, boolean flag) {
        if (pool == null) {
            return false;
        }
        int j = 0;
        if (flag) {
            j = 20;
        }
        for (int k = j; k <= 24; k++) {
            if (k >= pool.length) {
                break;
            }
            if (pool[k] != null && pool[k].id == id) {
                pool[k] = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Clears only the first entry with a matching id.
     */
    public static boolean removePoolB(int id) {
        if (pool2 == null) {
            return false;
        }
        for (int j = 0; j < pool2.length; j++) {
            if (pool2[j] != null && pool2[j].id == id) {
                pool2[j] = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the text, level, rank and tag fields. The source's phase, which also updates the
     * handle, is applied to every node except the player.
     */
    public final void copyMeta(Node node) {
        if (node == null) {
            return;
        }
        title = node.title;
        subtitle = node.subtitle;
        level = node.level;
        label = node.label;
        rank = node.rank;
        tag = node.tag;
        if (this != GameState.player) {
            applyPhase(node.phase);
        }
    }

    /**
     * setPosition runs first so that any linked node moves too. Only the kind bits of flags are
     * copied, leaving this node's layer and mode bits as they were. Key, text fields, phase and
     * handle are not copied.
     */
    public final void copyAll(Node node) {
        if (node == null) {
            return;
        }
        setPosition(node.column, node.row);
        group = node.group;
        layer = node.layer;
        slot = node.slot;
        attrs = node.attrs;
        attrsHigh = node.attrsHigh;
        setKindBits((byte)(node.flags & 3));
        uid = node.uid;
        mask = node.mask;
        mode = node.mode;
        priority = node.priority;
        extra = node.extra;
    }

    /**
     * A key of 0 or below returns null with nothing more read. Bit 0 of blocks selects the position
     * and attribute block, and bit 1 the text block. The stream must match this read order
     * exactly.
     */
    public static Node readNode(DataInputStream datainputstream, byte blocks) throws IOException {
        if (datainputstream == null) {
            return null;
        }
        int key = datainputstream.readInt();
        if (key <= 0) {
            return null;
        }
        Node node = new Node();
        node.key = key;
        // Streamed nodes are always kind 2, so they can hold a link.
        node.kind = 2;
        if ((blocks & 1) != 0) {
            node.uid = datainputstream.readInt();
            // Java evaluates arguments left to right, so the column byte is read before the row
            // byte.
            node.setPosition(datainputstream.readByte(), datainputstream.readByte());
            int attrs = datainputstream.readInt();
            int attrsHigh = datainputstream.readInt();
            byte packed = datainputstream.readByte();
            int mode = datainputstream.readByte();
            int mask = datainputstream.readInt();
            byte priority = datainputstream.readByte();
            byte extra = datainputstream.readByte();
            // unpackByte runs before attrs is stored, and the kind bits come from attrs once it is
            // set.
            node.unpackByte(packed);
            node.attrsHigh = attrsHigh;
            node.attrs = attrs;
            node.setKindBits((byte)node.readAttr((byte)2, false));
            node.mode = (byte)mode;
            node.mask = mask;
            // A mask of 0 from the stream is replaced with a fixed non-zero default.
            if (node.mask == 0) {
                node.mask = 4524361;
            }
            node.priority = priority;
            node.extra = extra;
        }
        if ((blocks & 2) != 0) {
            node.title = datainputstream.readUTF();
            node.subtitle = datainputstream.readUTF();
            node.tag = datainputstream.readByte();
            node.level = datainputstream.readInt();
            node.label = datainputstream.readUTF();
            node.rank = datainputstream.readByte();
            node.phase = datainputstream.readByte();
        }
        return node;
    }

    public final boolean hasBitOne() {
        // Tests only bit 0 of bits.
        if ((bits & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasMask(int i) {
        // True when any bit of i is also set in mask.
        if ((mask & i) != 0) {
            return true;
        }
        return false;
    }

    public static byte highNibble(byte byte0) {
        // Masking with 255 before the shift keeps the result in 0 to 15; (byte)0xF3 gives 15, not
        // -1.
        return (byte)((byte0 & 255) >> 4);
    }

    public static byte lowNibble(byte byte0) {
        return (byte)(byte0 & 0xf);
    }

    /**
     * Returns -3 for a null node or a null array to search. Kind 4 with flag true returns -1 at
     * once; kind 4 otherwise searches all of pool2. Other kinds search pool indices 0 to 19, or 20
     * to 24 when flag is true, with the upper bound clamped to the array length. With a free slot
     * at 2 and a match at 5, the result is 5; without the match, it is 2.
     */
    public static int findSlot(Node node, int id, boolean flag) {
        if (node == null) {
            return -3;
        }
        PoolEntry entries[] = pool;
        int j = 20;
        if (node.isSpecialKind()) {
            if (flag) {
                return -1;
            }
            entries = pool2;
            j = pool2 == null ? 0 : pool2.length;
        }
        if (entries == null) {
            return -3;
        }
        int k = 0;
        int l = j - 1;
        if (flag) {
            k = 20;
            l = 24;
        }
        if (l >= entries.length) {
            l = entries.length - 1;
        }
        // returns the matching index, else the first free index, else -1
        int i1;
        for (i1 = -1; k <= l; k++) {
            if (entries[k] == null) {
                if (i1 == -1) {
                    i1 = k;
                }
                continue;
            }
            if (entries[k].id == id) {
                return k;
            }
        }

        return i1;
    }

    public final void markHidden(boolean flag) {
        // flag is not read. 99 is outside the 0 or 1 that unpackByte can give group, so isHidden
        // can tell the two apart.
        group = 99;
    }

    public final boolean isHidden() {
        if (group == 99) {
            return true;
        }
        return false;
    }

    public final boolean isVisibleOrLinked() {
        if (isHidden()) {
            return true;
        }
        // True for hidden nodes, the player, and the node linked from the player.
        if (isPrimary()) {
            return true;
        }
        if (isSecondary()) {
            return true;
        }
        return false;
    }

    public final boolean isPrimary() {
        if (this == GameState.player) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isSecondary() {
        // With no player, node stays null, and this is never null, so the result is false.
        Node node = null;
        if (GameState.player != null) {
            node = GameState.player.next;
        }
        if (this == node) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setField(byte id, int value) {
        // Only id 30 (mode) and id 32 (mask) are accepted; any other id changes nothing and
        // returns false.
        switch (id) {
        case 30:
            mode = (byte)value;
            return true;

        case 32:
            mask = value;
            return true;

        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        default:
            return false;
        }
    }

    public final boolean isSpecialKind() {
        // Kind 4 makes findSlot search pool2 and makes computeAttrs return the stored attrs.
        if (kind == 4) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPoolHead(PoolEntry entry) {
        if (entry == null) {
            return false;
        }
        if (pool2 == null || pool2.length < 1) {
            return false;
        }
        if (pool2[0] == null) {
            return false;
        }
        // Compares ids, not references, with the entry at pool2[0].
        if (entry.id == pool2[0].id) {
            return true;
        } else {
            return false;
        }
    }

    public static SpriteAnimation buildFor(Node node) {
        if (node == null) {
            return null;
        }
        // flag stays true when slot 14 is empty, which sends createHandleFull down the first path
        // without a VIP level; a filled slot lets the overlay path run when the overlay value is
        // above 0.
        boolean flag = true;
        InventoryItem slot = node.getSecondAttr();
        if (slot != null) {
            flag = false;
        }
        return node.buildHandle(flag);
    }

    public final int phase() {
        // Returns drawPhase, not the phase field that applyPhase sets.
        return drawPhase;
    }

    public final int state() {
        return drawState;
    }

    public static boolean isHostileTo(Node viewer, Node other) {
        // Returns false for a null node, a node compared with itself, or two nodes on the same
        // side; otherwise the answer depends only on GameState.
        if (viewer == null || other == null || viewer == other || viewer.side == other.side) {
            return false;
        }
        return GameState.isInCombat() || GameState.trackAll;
    }

}
