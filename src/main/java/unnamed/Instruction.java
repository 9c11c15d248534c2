/*
 * Defines the instruction records that drive actor movement, grouping, inventory, trading and
 * attribute changes, together with the static queues that schedule them and a compact 12-byte
 * binary format. Instructions are queued per actor id with enqueueWait, and executeReady is then
 * called repeatedly: it runs the head of each queue, keeps an instruction whose execute returns 0
 * for another tick, drops it otherwise, and returns early when the combined outcome exceeds 1.
 * Group operations sit in two actors' queues and run only when both reach them, and opcodes 7 and
 * 9 also follow a global order. Completed moves queue follow steps for followers and leaders in
 * separate tables, run by executeReady and pruneTimed. encode and decode map each opcode to fixed
 * byte positions, serialize and compressRecords pack a batch that shares one actor id, decodeAll
 * reverses that from length-prefixed chunks, and reset clears all shared static state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one unit of work chosen by opcode. kind, subKind, flag, extra, amount, limit,
 * extraAmount and the two ids form a generic payload whose meaning execute, encode and decode pick
 * per opcode. An instance also carries its own progress counters, so one object is queued and run
 * once; copy builds a fresh object with the same payload.
 */
public final class Instruction {
    /**
     * Actor resolved from targetId by a move on its first tick, or by a layer change, opcode 50 or
     * a destroy. Later ticks of a multi-tick move reuse it instead of looking the actor up again.
     */
    private Actor target = null;
    /**
     * Primary actor id, stored in bytes 1 to 4 of the encoded record for actor-addressed opcodes.
     * A value of 0 keeps enqueueWait from queuing the instruction at all.
     */
    public int targetId;
    /**
     * Second actor id or parameter. It is the group partner for opcodes 33 to 36, the item or
     * template id for opcodes 13 and 14, the leader id for opcode 19, and the gold added for
     * attribute 99 of opcode 12.
     */
    public int secondaryId;
    /**
     * Actors that opcode 7 adds to the game state. decode never fills this field, so only
     * instructions built in memory carry them.
     */
    public Actor[] targets = null;
    public byte opcode = 0;
    /**
     * Counts the calls to execute. Once it reaches stepsPerUnit, execute does nothing and returns
     * 1.
     */
    private int stepCount = 0;
    /**
     * Number of execute calls the instruction needs. Moves raise it to 24 / subKind on their first
     * tick; every other opcode keeps 1, so it does its work in a single call.
     */
    private int stepsPerUnit = 1;
    /**
     * Pending follow steps, keyed by the id of the actor that just moved; each value is an opcode
     * 10 aimed at that actor's follower. executeReady moves an entry into the follower's wait
     * queue, and unlinking or destroying actors drops their entries.
     */
    private static Hashtable instructionsById = new Hashtable();
    public boolean enabled = true;
    private short auxValue;
    /**
     * Instructions collected for sending; encodePending moves them into batch before encoding.
     */
    public static Vector pendingInstructions = new Vector();
    /**
     * Cap on recentInstructions; recordRecent drops the oldest entry before inserting once this
     * many are held.
     */
    private static int maxRecent = 5;
    /**
     * Per-actor wait queues keyed by Integer actor id. Only the head of each queue runs in
     * executeReady, pruneEmptyWaits removes queues that have emptied, and isUnblocked treats a
     * missing or empty queue as free.
     */
    private static Hashtable waitingByTarget = new Hashtable();
    /**
     * Global order for opcodes 7 and 9. enqueueWait also appends them here, and executeReady runs
     * one only when it is first in this list, so additions and removals across different actors
     * happen in the order they were queued.
     */
    private static Vector sequenceQueue = new Vector();
    /**
     * Collects every instruction handed to encodePending; reset empties it.
     */
    public static Vector batch = new Vector();
    public byte kind;
    public byte subKind;
    public String text = null;
    public byte flag;
    public byte extra;
    public short amount;
    public short limit;
    public short extraAmount;
    public static Vector spare = new Vector();
    /**
     * Newest-first list of at most maxRecent instructions aimed at the current hero, filled by
     * recordRecent.
     */
    public static Vector recentInstructions = new Vector();
    /**
     * Per-actor queues of leader follow steps created by moves, keyed by the moving actor's id and
     * run by pruneTimed. removeTimed drops a whole queue, which opcode 19 does before it replaces
     * an actor's leader.
     */
    private static Hashtable timedQueues = new Hashtable();
    /**
     * Record that toBytes writes for a null element; only its first four bytes are copied.
     */
    private static byte[] blankRecord = new byte[]{127, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Makes member join leader's group and returns 0, or returns a negative code and changes
     * nothing. The codes are -1 for a null actor, -6 when both are the same actor, -5 when leader
     * already belongs to another leader's group, -4 when member is already grouped, -2 for a
     * repeat join and -3 when the group already holds four members.
     */
    private static int linkToGroup(Actor leader, Actor member) {
        if (leader != null && member != null) {
            if (leader == member) {
                return -6;
            } else if (leader.parent != null && leader.parent != leader) {
                return -5;
            } else if (member.parent != null) {
                return -4;
            } else {
                // On the first join the leader gets an empty member list and becomes its own
                // parent. That self-parent mark is how unlinkFromGroup and destroyTarget recognise
                // a group leader.
                if (leader.children == null) {
                    leader.children = new Vector();
                    leader.parent = leader;
                } else if (leader.children.contains(member)) {
                    return -2;
                }
                // A group holds at most four members besides its leader. A fifth join returns -3
                // and leaves the group unchanged.
                if (leader.children.size() >= 4) {
                    return -3;
                }
                // The new member is placed on the tile and layer of the member who joined last, or
                // of the leader when the group is empty.
                Actor target = leader;
                if (leader.children.size() > 0) {
                    target = (Actor) leader.children.lastElement();
                }
                member.moveTo(target.x, target.y);
                member.setLayer(target.layer);
                leader.children.addElement(member);
                member.parent = leader;
                // Both actors record the leader's id as groupId. executeReady uses a moved actor's
                // groupId to find the queue whose head decides when that actor's follow step is
                // released.
                member.groupId = leader.id;
                leader.groupId = leader.id;
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Removes member from its group and returns 0. It returns 1 when member is not grouped, and
     * -1, -2 or -3 for a null member, a parent that is not a leader, or a leader without a member
     * list. Removing the leader disbands the whole group; removing anyone else takes out only that
     * member.
     */
    private static int unlinkFromGroup(Actor member) {
        if (member == null) {
            return -1;
        }
        Actor leader = member.parent;
        if (leader == null) {
            return 1;
        }
        if (leader.parent != leader) {
            return -2;
        } else if (leader.children == null) {
            return -3;
        } else {
            // Pending follow steps for the leader and every member are dropped, and all members
            // are put back on the leader's tile and layer before the group changes shape.
            instructionsById.remove(new Integer(leader.id));
            Enumeration elements = leader.children.elements();
            while (elements.hasMoreElements()) {
                Actor child = (Actor) elements.nextElement();
                instructionsById.remove(new Integer(child.id));
                child.moveTo(leader.x, leader.y);
                child.setLayer(leader.layer);
            }
            // Disbanding: every member and the leader lose their parent and return to groupId -1,
            // and the member list is discarded.
            if (leader == member) {
                Enumeration remaining = leader.children.elements();
                while (remaining.hasMoreElements()) {
                    Actor child = (Actor) remaining.nextElement();
                    child.parent = null;
                    child.groupId = -1;
                }
                leader.children.removeAllElements();
                leader.children = null;
                leader.parent = null;
                leader.groupId = -1;
            } else {
                // Only the leaving member is detached. When it was the last member, the leader
                // stops being its own parent and so is no longer treated as a leader, while its
                // groupId keeps the leader's id.
                member.parent = null;
                member.groupId = -1;
                leader.children.removeElement(member);
                if (leader.children.isEmpty()) {
                    leader.children = null;
                    leader.parent = null;
                }
            }
            // Camera focus returns to the current hero after any unlink that gets this far.
            CanvasRenderer.focusActor = GameState.currentHero;
            return 0;
        }
    }

    /**
     * Drops wait-queue keys whose queue is null or empty, so the table holds only actors that
     * still have work. executeReady calls it after any queue has changed.
     */
    private static void pruneEmptyWaits() {
        Enumeration keys = waitingByTarget.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector vector;
            if (key != null && ((vector = (Vector) waitingByTarget.get(key)) == null || vector.isEmpty())) {
                waitingByTarget.remove(key);
            }
        }
    }

    /**
     * True when the actor has nothing waiting in its own queue; a null actor counts as blocked.
     * Only the queue under the actor's own id is checked, not the one under its groupId.
     */
    public static boolean isUnblocked(Actor actor) {
        if (actor == null) {
            return false;
        }
        if (waitingByTarget == null) {
            return true;
        }
        Vector vector = (Vector) waitingByTarget.get(new Integer(actor.id));
        if (vector == null) {
            return true;
        }
        return vector.isEmpty();
    }

    /**
     * Moves every pending instruction onto batch and empties pendingInstructions. It then
     * serializes the whole batch with record packing and hands the bytes to Strings.encode.
     * Instructions left in batch by earlier calls are encoded again with the new ones unless batch
     * was emptied in between.
     */
    public static String encodePending(boolean compress) {
        Enumeration elements = pendingInstructions.elements();
        while (elements.hasMoreElements()) {
            batch.addElement(elements.nextElement());
        }
        pendingInstructions.removeAllElements();
        return Strings.encode(serialize(batch.elements(), true));
    }

    /**
     * Returns an empty string for a null or empty vector. Otherwise it packs the records the same
     * way encodePending does, without touching any shared queue.
     */
    public static String encodeVector(Vector vector, boolean compress) {
        if (vector == null || vector.isEmpty()) {
            return "";
        }
        return Strings.encode(serialize(vector.elements(), true));
    }

    /**
     * Empties every scheduling table and list, so the next session starts with no waiting, timed,
     * follow, sequenced, recent or batched instructions.
     */
    public static void reset() {
        waitingByTarget.clear();
        timedQueues.clear();
        pendingInstructions.removeAllElements();
        instructionsById.clear();
        sequenceQueue.removeAllElements();
        recentInstructions.removeAllElements();
        batch.removeAllElements();
    }

    /**
     * Concatenates the 12-byte record of every element and then, when compress is set, packs the
     * result with compressRecords. Every element must be an Instruction.
     */
    private static byte[] serialize(Enumeration enumeration, boolean compress) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            while (enumeration.hasMoreElements()) {
                stream.write(((Instruction) enumeration.nextElement()).encode());
            }
            bytes = stream.toByteArray();
            stream.close();
        } catch (Exception e) {
        }
        return !compress ? bytes : compressRecords(bytes);
    }

    // Packs 12-byte records: the shared actor id is written once, moves and layer changes shrink to one byte.
    private static byte[] compressRecords(byte[] records) {
        int length;
        if ((length = records.length) == 0) {
            return new byte[0];
        }
        byte[] packed = new byte[records.length];
        // Bytes 1 to 4 of the first record, which hold the actor id for actor-addressed opcodes,
        // become the 4-byte header. Every record is expected to share those bytes: later records'
        // bytes 1 to 4 are never written, and expandRecords puts the header back into each record.
        System.arraycopy(records, 1, packed, 0, 4);
        int out = 4;
        for (int pos = 0; pos < length; pos += 12) {
            // Records with opcode 1 or 2 carry only byte 5, so that byte is ORed into a marker:
            // 224 for opcode 1 and 240 for opcode 2. For example, a move in direction 3 becomes
            // 224 | 3 = 227, and a layer change to 5 becomes 245. expandRecords keeps only the low
            // four bits, so values up to 15 survive.
            if (records[pos] == 1) {
                packed[out] = (byte) (records[pos + 5] | 224);
                out++;
            } else if (records[pos] == 2) {
                packed[out] = (byte) (records[pos + 5] | 240);
                out++;
            } else {
                // Any other record keeps its opcode byte plus bytes 5 to 11, eight bytes in all.
                // For example, a move, a layer change and an opcode 12 record pack to 4 + 1 + 1 +
                // 8 = 14 bytes instead of 36. A packed record is never longer than the 12 bytes it
                // replaces, so a scratch array the size of the input has room.
                int next = out + 1;
                packed[out] = records[pos];
                System.arraycopy(records, pos + 5, packed, next, 7);
                out = next + 7;
            }
        }
        // Trims the scratch array to the bytes actually written.
        byte[] result = new byte[out];
        System.arraycopy(packed, 0, result, 0, out);
        return result;
    }

    /**
     * Reverses compressRecords: it reads the 4-byte shared id, then turns each one-byte marker or
     * eight-byte entry back into a full 12-byte record with that id in bytes 1 to 4. Input shorter
     * than the header yields no records.
     */
    private static byte[] expandRecords(byte[] packed) {
        if (packed.length < 4) {
            return new byte[0];
        }
        int pos = 0;
        byte[] padding = new byte[]{0, 0, 0, 0, 0, 0, 0};
        int length = packed.length;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(48);
        byte[] actorId = new byte[4];
        System.arraycopy(packed, 0, actorId, 0, 4);
        pos += 4;
        while (pos < length) {
            // A header byte of 192 or more is a one-byte marker. Values 224 to 239 rebuild an
            // opcode 1 record and 240 to 255 an opcode 2 record, with the low four bits as byte 5
            // and six zero bytes of padding: 1 + 4 + 1 + 6 = 12 bytes. Markers from 192 to 223 are
            // consumed and skipped.
            int header = packed[pos] & 255;
            if (header >= 192) {
                pos++;
                if (header >= 224 && header <= 255) {
                    stream.write((header & 240) == 224 ? (byte) 1 : (byte) 2);
                    stream.write(actorId, 0, 4);
                    stream.write((byte) (header & 15));
                    stream.write(padding, 0, 6);
                }
                continue;
            }
            // A full entry needs its opcode byte plus seven data bytes. A truncated tail stops
            // decoding rather than producing a short record.
            if (pos + 8 > length) {
                break;
            }
            stream.write(packed[pos]);
            pos++;
            stream.write(actorId, 0, 4);
            stream.write(packed, pos, 7);
            pos += 7;
        }
        return stream.toByteArray();
    }

    /**
     * Parses data as a run of chunks, each a one-byte unsigned length followed by that many packed
     * bytes. Each chunk is expanded and every 12-byte record in it is decoded in order; for
     * example, a length of 14 followed by the 14 packed bytes from compressRecords gives three
     * records. A length that runs past the end of data stops parsing, and the records decoded so
     * far are returned.
     */
    public static Instruction[] decodeAll(byte[] data) {
        int length = data.length;
        int pos = 0;
        Vector vector = new Vector();
        byte[] record = new byte[12];
        while (pos < length) {
            // A chunk holds at most 255 packed bytes because its length is a single unsigned byte.
            int chunkLength = data[pos] & 255;
            if (chunkLength > length - pos - 1) {
                break;
            }
            byte[] chunk = new byte[chunkLength];
            System.arraycopy(data, pos + 1, chunk, 0, chunkLength);
            pos += chunkLength + 1;
            byte[] expanded = expandRecords(chunk);
            for (int offset = 0; offset < expanded.length; offset += 12) {
                // The record buffer can be reused because decode copies every field into a new
                // instruction.
                System.arraycopy(expanded, offset, record, 0, 12);
                vector.addElement(decode(record));
            }
        }
        Instruction[] instructions = new Instruction[vector.size()];
        vector.copyInto(instructions);
        return instructions;
    }

    public static String encodeInstructions(Vector vector) {
        return Strings.encode(toBytes(vector));
    }

    /**
     * Builds four bytes per element, the first four bytes of that element's encoded record, so
     * three elements give 12 bytes. A null element contributes the first four bytes of
     * blankRecord. A null or empty vector returns null, which encodeInstructions passes on to
     * Strings.encode.
     */
    public static byte[] toBytes(Vector vector) {
        if (vector == null || vector.size() == 0) {
            return null;
        }
        Enumeration elements = vector.elements();
        byte[] bytes = new byte[vector.size() << 2];
        int offset = 0;
        while (elements.hasMoreElements()) {
            Instruction instruction = (Instruction) elements.nextElement();
            if (instruction == null) {
                System.arraycopy(blankRecord, 0, bytes, offset, 4);
                offset += 4;
            } else {
                System.arraycopy(instruction.encode(), 0, bytes, offset, 4);
                offset += 4;
            }
        }
        return bytes;
    }

    /**
     * Card-part instruction for execute's opcode 20: kind is the action, subKind the card level,
     * flag the goods slot and amount the card key.
     */
    public static Instruction createOp20(byte kind, byte subKind, byte flag, short amount, short limit, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 20;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * Trade instruction for opcode 39: kind is the action, subKind the trade mode, amount the
     * inventory slot and limit the quantity, which execute may lower to the goods count.
     */
    public static Instruction createOp39(byte kind, byte subKind, short amount, short limit, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 39;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * Goods-progress instruction for opcode 17: subKind is the inventory slot, extra the stage and
     * amount the experience added on each progress step.
     */
    public static Instruction createOp17(byte kind, byte subKind, byte flag, byte extra, short amount, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 17;
        instruction.kind = (byte) 0;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * Stack-growth instruction for opcode 16: kind is the count added, flag the slot and
     * secondaryId the actor holding the goods.
     */
    public static Instruction createOp16(byte kind, byte subKind, byte flag, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 16;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Shop and skill instruction for opcode 15. kind chooses buy, sell, learn, forget, clear
     * inventory or craft; subKind is a count, a card level or the leader switch; amount is the
     * shop source; limit is the blueprint, goods, card or recipe key.
     */
    public static Instruction createOp15(byte kind, byte subKind, byte flag, short amount, short limit, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 15;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * extraAmount is built big-endian from two bytes, with low masked to 0 to 255 so that its sign
     * does not spill into the high byte. For example, high 1 and low -12 (0xF4) give 256 | 244 =
     * 500.
     */
    public static Instruction createOp62(byte kind, byte subKind, byte flag, short amount, byte high, byte low) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 62;
        instruction.kind = kind;
        instruction.subKind = (byte) 0;
        instruction.flag = (byte) 0;
        instruction.amount = amount;
        instruction.extraAmount = (short) (high << 8);
        instruction.extraAmount |= low & 255;
        return instruction;
    }

    /**
     * Packs high and low into extraAmount the same way as createOp62. For opcodes 60 and 61,
     * hasFlag later tests bits of limit.
     */
    public static Instruction createOp61(byte kind, byte flag, byte extra, short amount, short limit, byte high, byte low) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 61;
        instruction.kind = kind;
        instruction.subKind = (byte) 0;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.extraAmount = (short) (high << 8);
        instruction.extraAmount |= low & 255;
        return instruction;
    }

    public static Instruction createOp60(byte kind, byte flag, byte extra, short amount, short limit, short extraAmount) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 60;
        instruction.kind = kind;
        instruction.subKind = (byte) 0;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.extraAmount = (short) 0;
        return instruction;
    }

    /**
     * Builds opcode 60 with extraAmount packed from two bytes. For example, high -1 and low -1
     * give -256 | 255 = -1, so a negative value round-trips.
     */
    public static Instruction createOp60Indirect(byte kind, byte flag, byte extra, short amount, short limit, byte high, byte low) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 60;
        instruction.kind = kind;
        instruction.subKind = (byte) 0;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.extraAmount = (short) (high << 8);
        instruction.extraAmount |= low & 255;
        return instruction;
    }

    public static Instruction createOp71(byte kind, byte subKind, byte flag, byte extra, short amount, short limit, short extraAmount) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 71;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.extraAmount = extraAmount;
        return instruction;
    }

    public static Instruction createOp70(byte kind, byte subKind, byte flag, byte extra, short amount, short limit, short extraAmount) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 70;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.extra = extra;
        instruction.amount = amount;
        instruction.limit = limit;
        instruction.extraAmount = extraAmount;
        return instruction;
    }

    /**
     * Opcode 55 carries kind, subKind and flag with all three shorts zeroed. It addresses no
     * actor, so its encoded fields start at byte 1.
     */
    public static Instruction createOp55(byte kind, byte subKind, byte flag) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 55;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.amount = (short) 0;
        instruction.limit = (short) 0;
        instruction.extraAmount = (short) 0;
        return instruction;
    }

    public static Instruction createOp56(byte kind, byte subKind, byte flag) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 56;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.extra = (byte) 0;
        return instruction;
    }

    public static Instruction createOp54(byte kind) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 54;
        instruction.kind = kind;
        return instruction;
    }

    public static Instruction createOp53(byte kind) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 53;
        instruction.kind = kind;
        return instruction;
    }

    public static Instruction createOp51(byte kind, byte subKind) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 51;
        instruction.kind = kind;
        instruction.subKind = subKind;
        return instruction;
    }

    public static Instruction createOp50(byte kind, short amount, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 50;
        instruction.kind = (byte) 0;
        instruction.amount = amount;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * When executed, opcode 33 makes targetId the group leader and secondaryId the joining member.
     * enqueueWait queues it under both ids, so it waits for both actors.
     */
    public static Instruction createOp33(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 33;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Opcode 34 is the reverse link: secondaryId leads and targetId joins.
     */
    public static Instruction createOp34(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 34;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Opcodes 37, 38, 40 and 41 carry only two actor ids, in bytes 1 to 8 of the record.
     */
    public static Instruction createOp37(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 37;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    public static Instruction createOp38(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 38;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    public static Instruction createOp40(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 40;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    public static Instruction createOp41(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 41;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Opcode 35 removes secondaryId from its group. After it runs, executeReady also drops any
     * follow step pending for secondaryId.
     */
    public static Instruction createOp35(int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 35;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Opcode 36 unlinks targetId and then moves it to the tile held in kind and subKind. After it
     * runs, executeReady drops any follow step pending for targetId.
     */
    public static Instruction createOp36(byte kind, byte subKind, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 36;
        instruction.kind = (byte) 0;
        instruction.subKind = (byte) 0;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Inventory instruction for opcode 14: kind is the action, subKind a signed count, flag the
     * slot and secondaryId the item id. execute acts only when targetId is the current hero.
     */
    public static Instruction createOp14(byte kind, byte subKind, byte flag, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 14;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.flag = flag;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Template instruction for opcode 13 carrying kind 2, the action that attaches the template in
     * secondaryId, resets it and marks it used.
     */
    public static Instruction createOp13(byte kind, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 13;
        instruction.kind = (byte) 2;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Attribute instruction for opcode 12: kind selects the attribute or a special case, and
     * amount and secondaryId carry the values.
     */
    public static Instruction createOp12(byte kind, short amount, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 12;
        instruction.kind = kind;
        instruction.amount = amount;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Placement instruction: execute moves targetId straight to tile (kind, subKind) in one call,
     * with no pixel animation.
     */
    public static Instruction createOp4(byte kind, byte subKind, int targetId, int secondaryId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 4;
        instruction.kind = kind;
        instruction.subKind = subKind;
        instruction.targetId = targetId;
        instruction.secondaryId = secondaryId;
        return instruction;
    }

    /**
     * Moves one tile in direction kind, where 0 is x + 1, 1 is x - 1, 2 is y + 1 and 3 is y - 1. A
     * subKind of 6 is the pixel step per tick, so the move takes 24 / 6 = 4 calls to execute. flag
     * 0 moves the actor itself rather than its leader.
     */
    public static Instruction createOp1(byte kind, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 1;
        instruction.kind = kind;
        instruction.subKind = (byte) 6;
        instruction.flag = (byte) 0;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * Changes targetId's layer to kind and finishes in a single execute.
     */
    public static Instruction createOp2(byte kind, int targetId) {
        Instruction instruction = new Instruction();
        instruction.opcode = (byte) 2;
        instruction.kind = kind;
        instruction.targetId = targetId;
        return instruction;
    }

    /**
     * Runs one scheduling tick over all wait queues and returns the OR of the outcomes of the
     * instructions that finished; 0 means nothing finished. A value above 1 stops the tick at once
     * and is returned so the caller can react, for example 2 from destroying the hero's group
     * leader, or 5 and 8 from opcode 50.
     */
    public static int executeReady() {
        Instruction instruction;
        boolean changed = false;
        int result = 0;
        // Phase one releases follow steps stored in instructionsById, one entry per actor that
        // finished a move on an earlier tick.
        Enumeration keys = instructionsById.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            instruction = (Instruction) instructionsById.get(key);
            int groupId = GameState.getActor(key.intValue()).groupId;
            Vector vector = (Vector) waitingByTarget.get(new Integer(groupId));
            if (vector != null && !vector.isEmpty()) {
                Instruction head = (Instruction) vector.firstElement();
                // Only a move at the head of the moved actor's group queue releases the entry. An
                // opcode 10 with a non-zero target is then put at the front of its follower's
                // queue, so it runs before anything else queued there. The map entry is removed in
                // either case, and entries whose group queue is empty or headed by another opcode
                // wait for a later tick.
                if (head.opcode == 1 || head.opcode == 10) {
                    if (instruction != null && instruction.targetId != 0 && instruction.opcode == 10) {
                        Integer followerKey = new Integer(instruction.targetId);
                        vector = (Vector) waitingByTarget.get(followerKey);
                        if (vector == null) {
                            vector = new Vector();
                            waitingByTarget.put(followerKey, vector);
                        }
                        vector.insertElementAt(instruction, 0);
                    }
                    instructionsById.remove(key);
                }
            }
        }
        // Phase two looks only at the head of each queue, so one actor's instructions run strictly
        // in order while different actors advance side by side.
        keys = waitingByTarget.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Vector queue = (Vector) waitingByTarget.get(key);
            if (queue == null || queue.isEmpty()) {
                continue;
            }
            instruction = (Instruction) queue.elementAt(0);
            // A null head is discarded so that it cannot block the queue.
            if (instruction == null) {
                queue.removeElementAt(0);
                changed = true;
                continue;
            }
            // Ordinary instructions run every tick until execute returns non-zero. A 0 keeps the
            // instruction at the head, which is how a move spreads over several ticks. Any other
            // value, including a negative error code, finishes the instruction and is ORed into
            // result.
            if (instruction.opcode != 33 && instruction.opcode != 35 && instruction.opcode != 34 && instruction.opcode != 36) {
                if (instruction.opcode != 7 && instruction.opcode != 9) {
                    byte outcome = instruction.execute();
                    if (outcome == 0) {
                        continue;
                    }
                    result |= outcome;
                    queue.removeElement(instruction);
                    changed = true;
                } else {
                    // Opcodes 7 and 9 also obey sequenceQueue. When that list is empty they run at
                    // once; otherwise only the instruction first in the list may run, and the
                    // others wait at the head of their own queues.
                    if (sequenceQueue.isEmpty()) {
                        result |= instruction.execute();
                        queue.removeElement(instruction);
                        continue;
                    }
                    if (sequenceQueue.firstElement() != instruction) {
                        continue;
                    }
                    result |= instruction.execute();
                    queue.removeElement(instruction);
                    // The sequence entry is removed together with the queue entry, so the next
                    // opcode 7 or 9 in the global order becomes eligible.
                    sequenceQueue.removeElementAt(0);
                }
            } else {
                // Group operations sit in both actors' queues, and this branch handles them only
                // from the targetId queue so each runs once. If either queue is gone or no longer
                // holds the instruction, the copy in the current queue is dropped instead of
                // waiting forever.
                if (key.intValue() != instruction.targetId) {
                    continue;
                }
                Vector firstQueue = (Vector) waitingByTarget.get(new Integer(instruction.targetId));
                Vector secondQueue = (Vector) waitingByTarget.get(new Integer(instruction.secondaryId));
                if (firstQueue == null) {
                    queue.removeElement(instruction);
                    changed = true;
                    continue;
                }
                if (secondQueue == null) {
                    queue.removeElement(instruction);
                    changed = true;
                    continue;
                }
                if (!firstQueue.contains(instruction)) {
                    queue.removeElement(instruction);
                    changed = true;
                    continue;
                }
                if (!secondQueue.contains(instruction)) {
                    queue.removeElement(instruction);
                    changed = true;
                    continue;
                }
                // group operations wait until both actors have them at the head of their queue
                if (secondQueue.firstElement() != instruction || firstQueue.firstElement() != instruction) {
                    continue;
                }
                result |= instruction.execute();
                firstQueue.removeElement(instruction);
                secondQueue.removeElement(instruction);
                changed = true;
                // After an unlink, the follow step pending for the removed actor is dropped, so it
                // is not released into a queue on a later tick.
                if (instruction.opcode == 35) {
                    instructionsById.remove(new Integer(instruction.secondaryId));
                }
                if (instruction.opcode == 36) {
                    instructionsById.remove(new Integer(instruction.targetId));
                }
            }
            // An outcome above 1 returns at once, leaving the remaining queues and the pruning to
            // the next tick. Because outcomes are ORed, 1 followed by 8 gives 9, which still
            // returns.
            if (result > 1) {
                return result;
            }
            switch (instruction.opcode) {
                case 1:
                case 10: {
                    // the follower of a moved actor gets the same step queued
                    Actor follower;
                    // The follow step copies the finished move's direction and speed and is stored
                    // under the moved actor's id, replacing any earlier entry. It reaches the
                    // follower only through phase one of a later tick.
                    if (instruction.target != null && (follower = instruction.target.getFollower()) != null) {
                        Instruction follow = new Instruction();
                        follow.opcode = (byte) 10;
                        follow.kind = instruction.kind;
                        follow.targetId = follower.id;
                        follow.subKind = instruction.subKind;
                        instructionsById.put(new Integer(instruction.targetId), follow);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Pruning runs only when a queue lost an element through a path that sets changed. The
        // path for opcodes 7 and 9 with an empty sequenceQueue does not set it.
        if (changed) {
            pruneEmptyWaits();
        }
        return result;
    }

    public final int getTargetId() {
        return this.targetId;
    }

    /**
     * Appends instruction to the queue under key, creating the queue on first use; null
     * instructions are ignored.
     */
    private static void registerWait(Instruction instruction, Integer key) {
        if (instruction != null) {
            Vector vector = (Vector) waitingByTarget.get(key);
            if (vector == null) {
                vector = new Vector();
                waitingByTarget.put(key, vector);
            }
            vector.addElement(instruction);
        }
    }

    /**
     * Queues an instruction under its targetId; an id of 0 means it is not queued at all. Group
     * operations 33 to 36 are also queued under secondaryId so that executeReady waits for both
     * actors, and opcodes 7 and 9 also enter sequenceQueue to fix their global order.
     */
    public static void enqueueWait(Instruction instruction) {
        if (instruction != null && instruction.targetId != 0) {
            registerWait(instruction, new Integer(instruction.targetId));
            if (instruction.opcode == 33 || instruction.opcode == 35 || instruction.opcode == 34 || instruction.opcode == 36) {
                registerWait(instruction, new Integer(instruction.secondaryId));
            }
            if (instruction.opcode == 9 || instruction.opcode == 7) {
                sequenceQueue.addElement(instruction);
            }
        }
    }

    // Runs the head of each timed queue and drops it once it has finished.
    public static void pruneTimed() {
        // Each call runs the head of each actor's timed queue once. An outcome of 1 removes it,
        // and the queue itself is removed when empty; 0 or any other value leaves the head to run
        // again on the next call.
        Enumeration keys = timedQueues.keys();
        while (keys.hasMoreElements()) {
            Integer integer = (Integer) keys.nextElement();
            Vector vector = (Vector) timedQueues.get(integer);
            if (!(vector == null || vector.isEmpty())) {
                Instruction instruction = (Instruction) vector.elementAt(0);
                if (instruction == null) {
                    vector.removeElementAt(0);
                } else {
                    int outcome = instruction.execute();
                    if (outcome != 0 && outcome == 1) {
                        vector.removeElement(instruction);
                        if (vector.isEmpty()) {
                            timedQueues.remove(integer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every timed step queued for the actor, including one already partway through its move.
     */
    public static void removeTimed(int actorId) {
        if (timedQueues != null) {
            Integer integer = new Integer(actorId);
            timedQueues.remove(integer);
        }
    }

    /**
     * Performs one tick of this instruction. It returns 0 while unfinished, 1 when done, a
     * negative code on failure, or a larger value asking the caller to act. The guard makes extra
     * calls harmless: with stepsPerUnit 1 the first call does the work and any later call returns
     * 1, so an instruction that returned 0 after a failed check finishes on its next call without
     * retrying.
     */
    public final byte execute() {
        if (this.stepCount >= this.stepsPerUnit) {
            return (byte) 1;
        }
        this.stepCount++;
        byte result;
        switch (this.opcode) {
            case 1:
            // A move spans several ticks. The first tick resolves the actor and sets stepsPerUnit,
            // each tick adds subKind pixels to the offset, and the last tick moves the tile
            // coordinate by one.
            case 10: {
                byte direction = this.kind;
                int actorId = this.targetId;
                // A subKind of 0, as in every decoded move, selects the default step of 6 pixels,
                // or 8 when Settings.speedBoost is positive. That gives 24 / 6 = 4 ticks or 24 / 8
                // = 3 ticks per tile.
                if (this.subKind == (byte) 0) {
                    this.subKind = (byte) 6;
                    if (Settings.speedBoost > 0) {
                        this.subKind = (byte) 8;
                    }
                }
                int done;
                move: {
                    if (this.stepCount == 1) {
                        this.target = GameState.getActor(actorId);
                        if (this.target == null) {
                            done = 1;
                            break move;
                        }
                        // flag 1 means the step belongs to the actor's leader: the instruction is
                        // addressed to the follower's id but moves its leader, and it finishes at
                        // once when there is no leader.
                        if (this.flag == (byte) 1) {
                            if (this.target.leader == null) {
                                done = 1;
                                break move;
                            }
                            this.target = this.target.leader;
                        } else if (this.target.hasLeader()) {
                            // When the actor has a leader, the direction from the leader to the
                            // actor is worked out from their tiles. With the same x, a leader with
                            // smaller y gives 2 and a larger y gives 3; otherwise a leader with
                            // smaller x gives 0 and a larger x gives 1. A leader on the same tile
                            // gets no step.
                            Actor leader = this.target.leader;
                            int leaderDirection = -1;
                            if (leader.x == this.target.x) {
                                if (leader.y < this.target.y) {
                                    leaderDirection = 2;
                                } else if (leader.y > this.target.y) {
                                    leaderDirection = 3;
                                }
                            } else if (leader.x < this.target.x) {
                                leaderDirection = 0;
                            } else if (leader.x > this.target.x) {
                                leaderDirection = 1;
                            }
                            if (leaderDirection != -1) {
                                // the leader steps toward the cell this actor leaves
                                Instruction follow = createOp1((byte) leaderDirection, actorId);
                                follow.flag = (byte) 1;
                                follow.subKind = this.subKind;
                                // The leader step goes into timedQueues under this actor's id,
                                // where pruneTimed runs it, and into no wait queue.
                                if (!(follow == null || follow.getTargetId() == 0)) {
                                    Integer integer = new Integer(follow.getTargetId());
                                    Vector vector = (Vector) timedQueues.get(integer);
                                    if (vector == null) {
                                        vector = new Vector();
                                        timedQueues.put(integer, vector);
                                    }
                                    vector.addElement(follow);
                                }
                            }
                        }
                        // The first tick resets the actor's block state and state to 0 and turns
                        // it to face the direction before any pixels move.
                        this.target.blockState = (byte) 0;
                        this.target.setState((byte) 0);
                        this.target.setDirection(direction);
                        // Integer division: subKind 6 gives 4 ticks and subKind 8 gives 3, each
                        // moving 24 pixels in total.
                        this.stepsPerUnit = 24 / this.subKind;
                    }
                    // Each tick shifts the pixel offset by subKind in the move's direction; the
                    // tile coordinates stay unchanged until the final tick.
                    switch (direction) {
                        case (byte) 0:
                            this.target.offsetX += this.subKind;
                            break;
                        case (byte) 1:
                            this.target.offsetX -= this.subKind;
                            break;
                        case (byte) 2:
                            this.target.offsetY += this.subKind;
                            break;
                        case (byte) 3:
                            this.target.offsetY -= this.subKind;
                            break;
                        default:
                            break;
                    }
                    // Only on the final tick does x or y change by one tile and the actor's state
                    // become 1.
                    if (this.stepCount < this.stepsPerUnit) {
                        done = 0;
                    } else {
                        switch (direction) {
                            case (byte) 0:
                                this.target.x++;
                                break;
                            case (byte) 1:
                                this.target.x--;
                                break;
                            case (byte) 2:
                                this.target.y++;
                                break;
                            case (byte) 3:
                                this.target.y--;
                                break;
                            default:
                                break;
                        }
                        this.target.setState((byte) 1);
                        done = 1;
                    }
                }
                result = (byte) done;
                break;
            }
            // A layer change finishes in one tick; a missing actor also counts as done.
            case 2: {
                byte layer = this.kind;
                this.target = GameState.getActor(this.targetId);
                int done;
                if (this.target != null) {
                    if (this.stepCount == 1) {
                        this.stepsPerUnit = 1;
                    }
                    this.target.setLayer(layer);
                    if (this.stepCount < this.stepsPerUnit) {
                        done = 0;
                    } else {
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                result = (byte) done;
                break;
            }
            // Teleports the actor to tile (kind, subKind), so the coordinates are limited to the
            // byte range -128 to 127; a missing actor is ignored.
            case 4: {
                Actor actor = GameState.getActor(this.targetId);
                if (actor != null) {
                    actor.moveTo(this.kind, this.subKind);
                }
                result = (byte) 1;
                break;
            }
            case 7:
                result = addTargets();
                break;
            case 9:
                result = destroyTarget();
                break;
            // Sets one attribute, selected by kind. Special codes: 82 writes value into template
            // slot param cast to a byte; 99 applies an effect and adds secondaryId to a player's
            // gold; 90 sets level; 106 sets rank; 92 grants param to a player when value is 1 and
            // revokes it otherwise; 104 does the same for a player's leader. Any other code goes
            // to applyAttr, and the result is 1 even when the actor is missing.
            case 12: {
                byte attr = this.kind;
                short value = this.amount;
                int actorId = this.targetId;
                int param = this.secondaryId;
                Actor actor = GameState.getActor(actorId);
                if (actor != null) {
                    if (attr == (byte) 82) {
                        Template.setSlot((byte) param, value);
                    } else if (attr == (byte) 99) {
                        GameState.applyEffect(actor, this.amount, this.secondaryId);
                        if (actor instanceof Player) {
                            ((Player) actor).gold += this.secondaryId;
                        }
                    } else if (attr == (byte) 90) {
                        actor.level = param;
                        actor.refreshView();
                    } else if (attr == (byte) 106) {
                        actor.rank = param;
                        actor.refreshView();
                    } else if (attr == (byte) 92) {
                        if (actor instanceof Player) {
                            boolean grant = value == 1;
                            if (grant) {
                                ((Player) actor).grant(param);
                            } else {
                                ((Player) actor).revoke(param);
                            }
                        }
                    } else if (attr == (byte) 104) {
                        if (actor instanceof Player && actor.leader != null) {
                            Player leader = (Player) actor.leader;
                            boolean grant = value == 1;
                            if (grant) {
                                leader.grant(param);
                            } else {
                                leader.revoke(param);
                            }
                        }
                    } else {
                        actor.applyAttr(attr, param);
                    }
                }
                result = (byte) 1;
                break;
            }
            // Acts only when targetId is the current hero; for any other actor the instruction
            // finishes without effect. A missing template gives -3, except for action 5, which
            // applies by id.
            case 13: {
                byte action = this.kind;
                int actorId = this.targetId;
                int templateId = this.secondaryId;
                Player hero = GameState.currentHero;
                int done;
                if (hero != null && actorId == hero.id) {
                    Template template = Template.getTemplate(templateId);
                    if (template == null && action != (byte) 5) {
                        done = -3;
                    } else {
                        // Action 1 removes the template, 2 attaches it and then resets it and
                        // marks it used, 4 attaches and then releases it, and 5 applies it to the
                        // hero. Other values do nothing but still finish with 1.
                        switch (action) {
                            case (byte) 1:
                                Template.removeTemplate(templateId);
                                break;
                            case (byte) 2:
                                Template.attach(template);
                                Template.resetTemplate(templateId);
                                Template.markUsed(templateId);
                                break;
                            case (byte) 4:
                                Template.attach(template);
                                Template.release(templateId);
                                break;
                            case (byte) 5:
                                Template.applyTemplate(hero, templateId);
                                break;
                            default:
                                break;
                        }
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                result = (byte) done;
                break;
            }
            // Changes the current hero's inventory only; other actors, or a hero without an
            // inventory, finish with 1 and no change. Most actions return 1 whether or not they
            // changed anything.
            case 14: {
                byte action = this.kind;
                byte count = this.subKind;
                byte slot = this.flag;
                int actorId = this.targetId;
                int itemId = this.secondaryId;
                Player hero;
                Inventory2 inventory;
                int done;
                if ((hero = GameState.currentHero) != null && actorId == hero.id && (inventory = hero.inventory) != null) {
                    switch (action) {
                        case 1:
                        case 12:
                            // Actions 1 and 12: a positive count adds that many goods, creating
                            // them from itemId when GameState has no shared definition; a negative
                            // count consumes -count; 0 changes nothing.
                            if (count > 0) {
                                Goods goods;
                                if ((goods = GameState.findGoods(itemId)) == null) {
                                    goods = Goods.create(itemId);
                                }
                                inventory.addGoods(goods, (short) count);
                                done = 1;
                                break;
                            }
                            if (count < 0) {
                                inventory.consume(itemId, -count);
                            }
                            done = 1;
                            break;
                        case 2: {
                            Goods goods;
                            // Equips the slot only when goods are there and, if target is a
                            // Player, Goods.canEquip allows it. In every other case the
                            // instruction still finishes.
                            if ((goods = inventory.find((short) slot)) != null && (this.target == null || !(this.target instanceof Player)
                                    || Goods.canEquip((Player) this.target, goods, null))) {
                                inventory.equip((short) slot);
                            }
                            done = 1;
                            break;
                        }
                        case 3:
                            inventory.unequip((short) slot);
                            done = 1;
                            break;
                        case 7:
                            // A slot of -1 clears the hero's selection; any other slot selects
                            // that slot.
                            if (slot == -1) {
                                inventory.clearSelection(hero);
                                done = 1;
                                break;
                            }
                            inventory.select(hero, (short) slot);
                            done = 1;
                            break;
                        case 8:
                            inventory.discard((short) slot);
                            done = 1;
                            break;
                        case 9: {
                            Goods goods;
                            if ((goods = inventory.find((short) slot)) != null) {
                                // Action 9 adjusts the count in a slot. Adding is done only for
                                // stackable goods whose total stays at or below 99: 95 + 4 = 99 is
                                // applied, while 95 + 5 = 100 is skipped but still returns 1.
                                // Removing more than the slot holds returns 0.
                                if (count > 0) {
                                    if (goods.isStackable() && goods.count + count <= 99) {
                                        goods.count += count;
                                        GameState.applyEffect(this.target, goods.itemId, count);
                                    }
                                    done = 1;
                                    break;
                                }
                                if (count < 0) {
                                    if (goods.count < -count) {
                                        done = 0;
                                        break;
                                    }
                                    inventory.addCount((short) slot, -count);
                                }
                            }
                            done = 1;
                            break;
                        }
                        case 11:
                            inventory.setCapacity((int) count);
                            done = 1;
                            break;
                        case 13:
                            // Action 13 locks the item in secondaryId when count is 1 and unlocks
                            // it for any other count.
                            if (count == 1) {
                                inventory.setLocked(this.secondaryId, true);
                                done = 1;
                                break;
                            }
                            inventory.setLocked(this.secondaryId, false);
                            done = 1;
                            break;
                        // Action 15 rewrites the goods in the slot from the definition in
                        // secondaryId, keeping the same object in the same slot. Charges are
                        // copied only when the newly copied class is 27, and durability is then
                        // reset to the new maximum. A missing slot or definition returns 0.
                        case 15: {
                            Goods goods;
                            if ((goods = inventory.find((short) this.flag)) == null) {
                                done = 0;
                                break;
                            }
                            Goods source;
                            if ((source = GameState.findGoods(this.secondaryId)) == null) {
                                done = 0;
                                break;
                            }
                            if (source != null) {
                                goods.itemId = source.itemId;
                                goods.iconId = source.iconId;
                                goods.name = source.name;
                                goods.description = source.description;
                                goods.category = source.category;
                                goods.rarity = source.rarity;
                                goods.itemClass = source.itemClass;
                                if (goods.itemClass == 27) {
                                    goods.charges = source.charges;
                                }
                                goods.attack = source.attack;
                                goods.defense = source.defense;
                                goods.speed = source.speed;
                                goods.hitRate = source.hitRate;
                                goods.dodgeRate = source.dodgeRate;
                                goods.critRate = source.critRate;
                                goods.hpBonus = source.hpBonus;
                                goods.mpBonus = source.mpBonus;
                                goods.buyPrice = source.buyPrice;
                                goods.sellPrice = source.sellPrice;
                                goods.strength = source.strength;
                                goods.agility = source.agility;
                                goods.intellect = source.intellect;
                                goods.vitality = source.vitality;
                                goods.luck = source.luck;
                                goods.range = source.range;
                                goods.duration = source.duration;
                                goods.cooldown = source.cooldown;
                                goods.stackLimit = source.stackLimit;
                                goods.weight = source.weight;
                                goods.requiredLevel = source.requiredLevel;
                                goods.requiredClass = source.requiredClass;
                                goods.effectId = source.effectId;
                                goods.effectValue = source.effectValue;
                                goods.repairCost = source.repairCost;
                                goods.maxDurability = source.maxDurability;
                                goods.bindType = source.bindType;
                                goods.setId = source.setId;
                                goods.setBonus = source.setBonus;
                                goods.socketCount = source.socketCount;
                                goods.element = source.element;
                                goods.elementPower = source.elementPower;
                            }
                            goods.durability = goods.maxDurability;
                            done = 1;
                            break;
                        }
                        default:
                            done = 1;
                            break;
                    }
                } else {
                    done = 1;
                }
                result = (byte) done;
                break;
            }
            // Shop, crafting and skill actions, paid from attributes 15, 16, 17, 109 and 78 of the
            // hero or its leader. Every branch that charges checks all its costs before deducting
            // any, so a failed check returns 0 and leaves the attributes unchanged.
            case 15: {
                byte action = this.kind;
                byte count = this.subKind;
                short source = this.amount;
                short itemKey = this.limit;
                int actorId = this.targetId;
                Player hero = GameState.currentHero;
                Inventory2 inventory = hero == null ? null : hero.inventory;
                int done;
                if (hero != null && inventory != null) {
                    switch (action) {
                        // Action 1 buys count copies of a blueprint, with each of the four costs
                        // multiplied by count; for example, costA 10 and count 3 need 30 of
                        // attribute 15. A missing blueprint finishes with 1 and no purchase.
                        case 1: {
                            Goods blueprint;
                            if ((blueprint = GameState.findBlueprint(itemKey)) != null) {
                                int costA = blueprint.costA * count;
                                int costB = blueprint.costB * count;
                                int costC = blueprint.costC * count;
                                int costD = blueprint.costD * count;
                                if (hero.getAttr((byte) 15) < costA) {
                                    done = 0;
                                    break;
                                }
                                if (hero.getAttr((byte) 16) < costB) {
                                    done = 0;
                                    break;
                                }
                                if (hero.getAttr((byte) 17) < costC) {
                                    done = 0;
                                    break;
                                }
                                if (hero.getAttr((byte) 109) < costD) {
                                    done = 0;
                                    break;
                                }
                                hero.applyAttr((byte) 15, -blueprint.costA * count);
                                hero.applyAttr((byte) 16, -blueprint.costB * count);
                                hero.applyAttr((byte) 17, -blueprint.costC * count);
                                hero.applyAttr((byte) 109, -blueprint.costD * count);
                                inventory.addGoods(blueprint, (short) count);
                            }
                            done = 1;
                            break;
                        }
                        case 2: {
                            Goods goods;
                            // Action 2 sells count goods from a slot. The goods must be premium
                            // exactly when the shop named by source is a premium shop. The payout
                            // of sellPrice * count, for example 20 * 3 = 60, goes to attribute 109
                            // in a premium shop and to 17 otherwise, and a sale that fails these
                            // checks still finishes with 1.
                            if ((goods = inventory.find(itemKey)) != null && goods.count >= count
                                    && (!GameState.isPremiumShop(source) || goods.isPremium())
                                    && (GameState.isPremiumShop(source) || !goods.isPremium())) {
                                if (GameState.isPremiumShop(source)) {
                                    hero.applyAttr((byte) 109, goods.sellPrice * count);
                                } else {
                                    hero.applyAttr((byte) 17, goods.sellPrice * count);
                                }
                                inventory.addCount(itemKey, (int) count);
                            }
                            done = 1;
                            break;
                        }
                        case 3: {
                            // Action 3 learns a card whose level must equal count. A card meant
                            // for the leader is learned by the hero's leader, which must exist.
                            // Tier, requirement and all four costs are checked before anything is
                            // taken.
                            Card card;
                            if ((card = GameState.findCard(itemKey)) == null) {
                                done = 0;
                                break;
                            }
                            if (card.level != count) {
                                done = 0;
                                break;
                            }
                            Player learner = hero;
                            if (card.isForLeader()) {
                                Player leader;
                                if ((leader = (Player) hero.leader) == null) {
                                    done = 0;
                                    break;
                                }
                                learner = leader;
                            }
                            if (learner.tier < card.requiredTier) {
                                done = 0;
                                break;
                            }
                            if (Actor.checkRequirement(learner, card.key, false) < 0) {
                                done = 0;
                                break;
                            }
                            int[] costs;
                            if ((costs = card.costFor((Actor) learner)) == null) {
                                done = 0;
                                break;
                            }
                            if (learner.getAttr((byte) 78) < costs[0]) {
                                done = 0;
                                break;
                            }
                            if (hero.getAttr((byte) 15) < costs[1]) {
                                done = 0;
                                break;
                            }
                            if (hero.getAttr((byte) 16) < costs[2]) {
                                done = 0;
                                break;
                            }
                            if (hero.getAttr((byte) 17) < costs[3]) {
                                done = 0;
                                break;
                            }
                            // Costs are taken before tryCraft and given back in full when it
                            // fails, so a failed learn leaves the attributes as they were and
                            // returns 0.
                            learner.applyAttr((byte) 78, -costs[0]);
                            hero.applyAttr((byte) 15, -costs[1]);
                            hero.applyAttr((byte) 16, -costs[2]);
                            hero.applyAttr((byte) 17, -costs[3]);
                            if (GameState.tryCraft(learner, card, false) < 0) {
                                learner.applyAttr((byte) 78, costs[0]);
                                hero.applyAttr((byte) 15, costs[1]);
                                hero.applyAttr((byte) 16, costs[2]);
                                hero.applyAttr((byte) 17, costs[3]);
                                done = 0;
                                break;
                            }
                            done = 1;
                            break;
                        }
                        case 4: {
                            // Action 4 forgets a learned card, for the leader when count is 1. The
                            // leader's case requires Actor.isPermanent and the hero's case
                            // requires Actor.canUse. The refund goes to the learner's attribute 78
                            // and the fixed forget cost is charged to the hero.
                            boolean forLeader = count == 1;
                            Player learner = hero;
                            if (forLeader) {
                                Player leader;
                                if ((leader = (Player) hero.leader) == null) {
                                    done = 0;
                                    break;
                                }
                                learner = leader;
                            }
                            Card card;
                            if ((card = learner.findLearnedCard(itemKey)) == null) {
                                done = 0;
                                break;
                            }
                            boolean allowed;
                            if (forLeader) {
                                allowed = Actor.isPermanent(itemKey);
                            } else {
                                allowed = Actor.canUse(itemKey, false);
                            }
                            if (!allowed) {
                                done = 0;
                                break;
                            }
                            int refund;
                            if ((refund = card.refundFor(learner)) < 0) {
                                done = 0;
                                break;
                            }
                            int[] cost = Strings.forgetCost;
                            if (!GameState.canAfford(cost)) {
                                done = 0;
                                break;
                            }
                            // The card is removed only when the learner still lists it, but the
                            // refund and the cost are applied either way.
                            if (learner.cardIndex(card.key) >= 0) {
                                learner.forgetCard(card.key);
                            }
                            learner.applyAttr((byte) 78, refund);
                            hero.applyAttrs(cost, true);
                            done = 1;
                            break;
                        }
                        // Action 5 resets the target actor's block state and empties its
                        // inventory. An actor that should have an inventory but has none returns
                        // 0.
                        case 5: {
                            Actor actor;
                            if ((actor = GameState.getActor(actorId)) != null) {
                                actor.blockState = (byte) 0;
                                if (actor.hasInventory()) {
                                    if (actor.inventory == null) {
                                        done = 0;
                                        break;
                                    }
                                    actor.inventory.clear();
                                }
                            }
                            done = 1;
                            break;
                        }
                        case 6: {
                            // Action 6 crafts a recipe with three attribute costs and up to three
                            // ingredients; an ingredient id of 0 or less marks an unused
                            // ingredient slot. All checks pass before anything is consumed, and
                            // only positive costs are charged.
                            Recipe recipe;
                            if ((recipe = GameState.findRecipe(itemKey)) != null) {
                                int costA = recipe.costA;
                                int costB = recipe.costB;
                                int costC = recipe.costC;
                                if (hero.getAttr((byte) 15) < costA) {
                                    done = 0;
                                    break;
                                }
                                if (hero.getAttr((byte) 16) < costB) {
                                    done = 0;
                                    break;
                                }
                                if (hero.getAttr((byte) 17) < costC) {
                                    done = 0;
                                    break;
                                }
                                if (recipe.ingredient1 > 0 && inventory.countOf(recipe.ingredient1) < recipe.ingredient1Count) {
                                    done = 0;
                                    break;
                                }
                                if (recipe.ingredient2 > 0 && inventory.countOf(recipe.ingredient2) < recipe.ingredient2Count) {
                                    done = 0;
                                    break;
                                }
                                if (recipe.ingredient3 > 0 && inventory.countOf(recipe.ingredient3) < recipe.ingredient3Count) {
                                    done = 0;
                                    break;
                                }
                                if (costA > 0) {
                                    hero.applyAttr((byte) 15, -costA);
                                }
                                if (costB > 0) {
                                    hero.applyAttr((byte) 16, -costB);
                                }
                                if (costC > 0) {
                                    hero.applyAttr((byte) 17, -costC);
                                }
                                if (recipe.ingredient1 > 0) {
                                    inventory.consume(recipe.ingredient1, recipe.ingredient1Count);
                                }
                                if (recipe.ingredient2 > 0) {
                                    inventory.consume(recipe.ingredient2, recipe.ingredient2Count);
                                }
                                if (recipe.ingredient3 > 0) {
                                    inventory.consume(recipe.ingredient3, recipe.ingredient3Count);
                                }
                                inventory.addRecipe(recipe, (short) 1);
                            }
                            done = 1;
                            break;
                        }
                        default:
                            done = 1;
                            break;
                    }
                } else {
                    done = 1;
                }
                result = (byte) done;
                break;
            }
            // Adds kind goods to a slot of the holder named by secondaryId. A player holder also
            // gains growA, growB and growC times that count in attributes 15, 16 and 17; for
            // example, growA 2 and count 5 add 10 to attribute 15.
            case 16: {
                byte count = this.kind;
                byte slot = this.flag;
                int ownerId = this.targetId;
                int holderId = this.secondaryId;
                GameState.getActor(ownerId);
                Actor holder = GameState.getActor(holderId);
                if (holder != null && holder.hasInventory()) {
                    Goods goods;
                    if (holder.inventory != null && (goods = holder.inventory.find((short) slot)) != null) {
                        int gainA = goods.growA * count;
                        int gainB = goods.growB * count;
                        int gainC = goods.growC * count;
                        holder.inventory.addCount((short) slot, (int) count);
                        holder.inventory.sync(GameState.turnCount);
                        if (holder instanceof Player) {
                            Player player = (Player) holder;
                            player.applyAttr((byte) 15, gainA);
                            player.applyAttr((byte) 16, gainB);
                            player.applyAttr((byte) 17, gainC);
                        }
                    }
                }
                result = (byte) 1;
                break;
            }
            // Goods progress for the actor's slot. Action 0 does nothing, 1 advances progress by
            // one step, adds amount to experience and sets the stage, and 2 resets all three. The
            // error codes are -3 for a missing actor, inventory or slot, -6 when the looked-up
            // actor has a different id, and -1 for an unknown action.
            case 17: {
                byte action = this.kind;
                byte slot = this.subKind;
                byte stage = this.extra;
                short gained = this.amount;
                int actorId = this.targetId;
                int done;
                if (action == (byte) 0) {
                    done = 1;
                } else {
                    Actor actor = GameState.getActor(actorId);
                    Inventory2 inventory;
                    Goods goods;
                    if (actor == null) {
                        done = -3;
                    } else if (actorId != actor.id) {
                        done = -6;
                    } else if ((inventory = actor.inventory) == null) {
                        done = -3;
                    } else if ((goods = inventory.find((short) slot)) == null) {
                        done = -3;
                    } else {
                        switch (action) {
                            case (byte) 1:
                                goods.progress++;
                                goods.experience += gained;
                                goods.stage = stage;
                                // Level is recomputed only for type 3 goods, and only on the step
                                // where progress becomes exactly 7; a reset recomputes it at once
                                // for type 3.
                                if (goods.type == 3 && goods.progress == 7) {
                                    actor.level = actor.computeLevel();
                                    actor.refreshView();
                                }
                                done = 1;
                                break;
                            case (byte) 2:
                                goods.progress = 0;
                                goods.experience = 0;
                                goods.stage = 0;
                                if (goods.type == 3) {
                                    actor.level = actor.computeLevel();
                                    actor.refreshView();
                                }
                                done = 1;
                                break;
                            default:
                                done = -1;
                                break;
                        }
                    }
                }
                result = (byte) done;
                break;
            }
            // Sets or clears one of the player's two timed buffs. Slot values other than 1 and 2
            // change nothing, and the instruction finishes with 1 in every case.
            case 18: {
                byte action = this.kind;
                byte buffSlot = this.subKind;
                byte buffType = this.flag;
                byte power = this.extra;
                short minutes = this.amount;
                Actor actor = GameState.getActor(this.targetId);
                if (actor != null && actor instanceof Player) {
                    Player player = (Player) actor;
                    if (action == (byte) 0) {
                        // The end time is now plus the minutes in milliseconds, computed as an
                        // int. For example, 30 minutes is 1,800,000 ms, and the largest short,
                        // 32767, gives 1,966,020,000, which is still below the int limit.
                        long endTime = System.currentTimeMillis() + minutes * 60000;
                        if (buffSlot == (byte) 1) {
                            player.buffType1 = buffType;
                            player.buffPower1 = (short) power;
                            player.buffEnd1 = endTime;
                        } else if (buffSlot == (byte) 2) {
                            player.buffType2 = buffType;
                            player.buffPower2 = (short) power;
                            player.buffEnd2 = endTime;
                        }
                    } else if (action == (byte) 1) {
                        if (buffSlot == (byte) 1) {
                            player.buffType1 = (byte) 0;
                            player.buffPower1 = (short) 0;
                            player.buffEnd1 = 0L;
                        } else if (buffSlot == (byte) 2) {
                            player.buffType2 = (byte) 0;
                            player.buffPower2 = (short) 0;
                            player.buffEnd2 = 0L;
                        }
                    }
                }
                result = (byte) 1;
                break;
            }
            // Attribute 90 replaces the leader of any actor other than the current hero. Every
            // other attribute code is applied to the existing leader only when the leader's id
            // equals secondaryId, and for the hero the change is then synced back.
            case 19: {
                byte attr = this.kind;
                short value = this.amount;
                int actorId = this.targetId;
                int leaderId = this.secondaryId;
                Actor actor = GameState.getActor(actorId);
                if (actor != null) {
                    if (attr == (byte) 90) {
                        if (actor.id != GameState.currentHero.id) {
                            // The actor's pending leader follow steps are dropped before the
                            // leader changes. Those steps resolve actor.leader on their first
                            // tick, so they would otherwise move the new leader.
                            removeTimed(actor.id);
                            // A secondaryId of 0 or below clears the leader. Otherwise a new player
                            // of type 4, with id secondaryId and level amount, becomes the leader.
                            if (leaderId <= 0) {
                                actor.leader = null;
                            } else {
                                Actor leader = new Player();
                                leader.actorType = 4;
                                leader.id = leaderId;
                                leader.level = value;
                                actor.leader = leader;
                                actor.updateLeader();
                                Events.fire(64, actor);
                            }
                        }
                    } else {
                        Actor leader = actor.leader;
                        if (leader != null && leader.id == leaderId) {
                            leader.applyAttr(attr, value);
                            if (GameState.currentHero != null && actor.id == GameState.currentHero.id) {
                                GameState.syncLeader(actor, leader);
                            }
                        }
                    }
                }
                result = (byte) 1;
                break;
            }
            // Card-part actions on goods: 1 attaches the card given by amount and subKind to the
            // goods in the flag slot, 2 clears it, 3 tries to craft the card on the actor, and 4
            // reports whether the card may be used as 1 or 0. -3 marks a missing actor, inventory
            // or slot, and -1 an unknown action.
            case 20: {
                byte action = this.kind;
                byte level = this.subKind;
                byte slot = this.flag;
                short cardKey = this.amount;
                Actor actor = GameState.getActor(this.targetId);
                byte done;
                if (actor == null) {
                    done = -3;
                } else {
                    switch (action) {
                        case (byte) 1: {
                            Inventory2 inventory;
                            if ((inventory = actor.inventory) == null) {
                                done = -3;
                                break;
                            }
                            Goods goods;
                            if ((goods = inventory.find((short) slot)) == null) {
                                done = -3;
                                break;
                            }
                            // The part key and level are stored on the goods before the card
                            // lookup, so they are set even when no matching card exists.
                            goods.partId = cardKey;
                            goods.partVariant = level;
                            Card card;
                            // When no card matches, a new Card is built whose name is BUG_
                            // followed by the key and level, so the goods always get a name; for
                            // example, key 12 and level 3 give BUG_12_3.
                            if ((card = GameState.findCardByKey(cardKey, level)) == null) {
                                card = new Card();
                                card.key = cardKey;
                                card.count = 1;
                                card.level = level;
                                card.name = new StringBuffer().append("BUG_").append(card.key).append("_")
                                        .append(card.level).toString();
                            }
                            goods.partName = card.name;
                            done = 1;
                            break;
                        }
                        case (byte) 2: {
                            Inventory2 inventory;
                            if ((inventory = actor.inventory) == null) {
                                done = -3;
                                break;
                            }
                            Goods goods;
                            if ((goods = inventory.find((short) slot)) == null) {
                                done = -3;
                                break;
                            }
                            goods.partId = (short) 0;
                            goods.partVariant = (byte) 0;
                            goods.partName = "";
                            done = 1;
                            break;
                        }
                        case (byte) 3: {
                            Card card;
                            if ((card = GameState.findCardByKey(cardKey, level)) == null) {
                                card = new Card();
                                card.key = cardKey;
                                card.count = 1;
                                card.level = level;
                                card.name = new StringBuffer().append("BUG_").append(card.key).append("_")
                                        .append(card.level).toString();
                            }
                            byte crafted = (byte) GameState.tryCraft(actor, card, true);
                            // A non-negative craft result becomes 1, and a negative code from
                            // tryCraft is passed through as the outcome.
                            done = crafted >= (byte) 0 ? (byte) 1 : crafted;
                            break;
                        }
                        case (byte) 4:
                            done = Actor.canUse(cardKey, true) ? (byte) 1 : (byte) 0;
                            break;
                        default:
                            done = -1;
                            break;
                    }
                }
                result = done;
                break;
            }
            // Link and unlink outcomes are not reported: each of opcodes 33 to 36 finishes with 1
            // whatever code linkToGroup or unlinkFromGroup returned.
            case 33:
                linkToGroup(GameState.getActor(this.targetId), GameState.getActor(this.secondaryId));
                result = (byte) 1;
                break;
            case 34:
                linkToGroup(GameState.getActor(this.secondaryId), GameState.getActor(this.targetId));
                result = (byte) 1;
                break;
            case 35:
                unlinkFromGroup(GameState.getActor(this.secondaryId));
                result = (byte) 1;
                break;
            case 36: {
                Actor actor = GameState.getActor(this.targetId);
                unlinkFromGroup(actor);
                // After unlinking, the actor is moved to tile (kind, subKind) rather than staying
                // on the leader's tile, where unlinkFromGroup put it.
                if (actor != null) actor.moveTo(this.kind, this.subKind);
                result = (byte) 1;
                break;
            }
            // Trade actions on a player's goods: amount is the slot, limit the quantity and
            // subKind the mode. Actions 1, 2, 5 and 6 need goods in the slot. Their quantity is
            // cut to the stack size and written back to limit, which encode then carries.
            case 39: {
                byte action = this.kind;
                byte mode = this.subKind;
                short quantity = this.limit;
                short slot = this.amount;
                Actor actor = GameState.getActor(this.targetId);
                int done;
                trade: {
                    if (actor != null && actor instanceof Player) {
                        Player player = (Player) actor;
                        if (player.inventory == null) {
                            done = -3;
                        } else {
                            Goods goods = null;
                            if (action == 2 || action == 1 || action == 6 || action == 5) {
                                if ((goods = player.inventory.find(slot)) == null) {
                                    done = -3;
                                    break trade;
                                }
                                if (quantity > goods.count) {
                                    quantity = goods.count;
                                    this.limit = quantity;
                                }
                            }
                            // The case order matters here. Unmatched actions, and actions 2 and 6
                            // with a slot below 50, fall into default and return -1. Actions 1 and
                            // 5 leave the switch and go on to the general trade below.
                            switch (action) {
                                case 1:
                                    break;
                                case 2:
                                case 6:
                                    // Slots from 50 up are sold. subKind is overwritten with (slot
                                    // - 50) / 30, for example 2 for slot 110, and the active
                                    // template is attached again.
                                    if (slot >= 50) {
                                        if (player.inventory.checkSell(goods, (int) quantity) < 0) {
                                            done = -2;
                                            break trade;
                                        }
                                        short sold = player.inventory.sell(goods, quantity);
                                        this.subKind = (byte) ((slot - 50) / 30);
                                        Template.attach(Template.activeTemplate);
                                        done = sold < 0 ? 0 : 1;
                                        break trade;
                                    }
                                    // falls through
                                default:
                                    done = -1;
                                    break trade;
                                case 3: {
                                    // The upgrade cost depends on the level before the increase:
                                    // level 0 uses a fixed pair, level 1 uses Strings.upgradeCost2
                                    // and higher levels use Strings.upgradeCost3. The level is
                                    // capped at 3, and the inventory is synced with it before the
                                    // cost is paid.
                                    int[] cost = player.upgradeLevel == 0 ? new int[]{15, 0}
                                            : player.upgradeLevel == 1 ? Strings.upgradeCost2 : Strings.upgradeCost3;
                                    player.upgradeLevel++;
                                    if (player.upgradeLevel > 3) {
                                        player.upgradeLevel = 3;
                                    }
                                    player.inventory.sync((int) player.upgradeLevel);
                                    player.applyAttrs(cost, true);
                                    done = 1;
                                    break trade;
                                }
                                case 4:
                                    // Action 4 sets flag value 2 in unlockFlags and pays
                                    // Strings.unlockCost.
                                    player.unlockFlags |= 2;
                                    player.applyAttrs(Strings.unlockCost, true);
                                    done = 1;
                                    break trade;
                                case 5:
                                    // Action 5 trades only premium goods; other goods return 0.
                                    if (!goods.isPremium()) {
                                        done = 0;
                                        break trade;
                                    }
                                    break;
                            }
                            if (quantity > goods.count) {
                                quantity = goods.count;
                            }
                            // A checkTrade result below 0 gives -2 and changes nothing. Otherwise
                            // subKind becomes (traded - 50) / 30, for example 1 for 95, and a
                            // negative traded value gives 0.
                            if (player.inventory.checkTrade(goods, mode, (int) quantity) < 0) {
                                done = -2;
                            } else {
                                short traded = player.inventory.trade(goods, mode, quantity);
                                this.subKind = (byte) ((traded - 50) / 30);
                                Template.attach(Template.activeTemplate);
                                done = traded < 0 ? 0 : 1;
                            }
                        }
                    } else {
                        done = 1;
                    }
                }
                result = (byte) done;
                break;
            }
            // Puts the target into a blocked state and decides what the caller must do. Mode 2
            // stores amount as the pending code and returns 8, and code -5 sets block state 5 and
            // finishes. When the target is the hero or the hero's group leader, the id and code
            // are stored for the caller and 5 is returned.
            case 50: {
                byte mode = this.kind;
                short code = this.amount;
                int param = this.secondaryId;
                this.target = GameState.getActor(this.targetId);
                int done;
                if (this.target != null) {
                    this.target.blockState = (byte) 1;
                    if (mode == 2) {
                        GameState.pendingCode = code;
                        // Block state 5 is set only when the hero leads no group members.
                        if (GameState.currentHero.children == null) {
                            this.target.blockState = (byte) 5;
                        }
                        done = 8;
                    } else if (code == -5) {
                        this.target.blockState = (byte) 5;
                        done = 1;
                    } else if (GameState.currentHero == this.target
                            || GameState.currentHero.parent != null && GameState.currentHero.parent == this.target) {
                        GameState.pendingTargetId = param;
                        GameState.pendingCode = code;
                        done = 5;
                    } else {
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                result = (byte) done;
                break;
            }
            // Opcodes with no branch here, such as 37, 38, 40, 41 and those from 51 up, return -6,
            // and executeReady then removes them as finished.
            default:
                result = (byte) -6;
                break;
        }
        return result;
    }

    /**
     * Runs each instruction once, outside the wait queues, and ignores every outcome except 8,
     * which becomes the return value; a null vector gives -3. Instructions are not removed from
     * the vector.
     */
    public static int executeAll(Vector vector) {
        if (vector == null) {
            return -3;
        }
        Enumeration elements = vector.elements();
        int result = 0;
        while (elements.hasMoreElements()) {
            byte outcome = ((Instruction) elements.nextElement()).execute();
            if (outcome == (byte) 8) {
                result = 8;
            }
        }
        return result;
    }

    /**
     * Opcode 7 adds every non-null actor in targets to the game state and moves the actor
     * registered under that id to tile (kind, subKind), then refreshes everything once.
     */
    private byte addTargets() {
        byte x = this.kind;
        byte y = this.subKind;
        if (this.targets == null) {
            return (byte) 1;
        }
        for (int index = 0; index < this.targets.length; index++) {
            if (this.targets[index] != null) {
                GameState.addActor(this.targets[index]);
                Actor actor = GameState.getActor(this.targets[index].id);
                actor.moveTo(x, y);
            }
        }
        GameState.refreshAll();
        return (byte) 1;
    }

    private byte destroyTarget() {
        Actor actor = GameState.getActor(this.targetId);
        this.target = actor;
        if (actor == null) {
            return (byte) 1;
        }
        // Members are removed only when the target is its own parent and has a non-empty member
        // list, which is how linkToGroup marks a group leader.
        if (!(this.target.parent != this.target || this.target.children == null || this.target.children.isEmpty())) {
            Enumeration elements = this.target.children.elements();
            while (elements.hasMoreElements()) {
                actor = (Actor) elements.nextElement();
                GameState.removeActor(actor);
                instructionsById.remove(new Integer(actor.id));
            }
        }
        GameState.removeActor(this.target);
        instructionsById.remove(new Integer(this.target.id));
        // Returns 2 when the removed actor led the hero's group, which makes executeReady stop the
        // tick; it returns 1 otherwise, including for a missing actor.
        if (this.target == GameState.currentHero.parent) {
            return (byte) 2;
        }
        return (byte) 1;
    }

    /**
     * Builds an instruction from a 12-byte record. Byte 0 is the opcode. Actor-addressed opcodes
     * store targetId big-endian in bytes 1 to 4, and secondaryId in bytes 5 to 8 when they have
     * one, with their other fields after the ids. Opcodes 51 to 71, 121 and 122 pack their fields
     * from byte 1. For example, bytes 0, 0, 1, 44 in positions 1 to 4 give targetId 300, and an
     * unknown opcode yields an instruction with only the opcode set.
     */
    public static Instruction decode(byte[] data) {
        if (data.length < 0 || data.length > 12) {
            return null;
        }
        Instruction instruction = new Instruction();
        instruction.opcode = data[0];
        switch (instruction.opcode) {
            case (byte) 1:
                // Only the direction is read for a move. subKind and flag come back as 0, so
                // execute applies the default speed and moves the actor itself.
                instruction.kind = data[5];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 2:
                instruction.kind = data[5];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 4:
                instruction.kind = data[9];
                instruction.subKind = data[10];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 7:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                // Shorts are read high byte first with the low byte masked, and the high byte
                // keeps its sign: bytes 0xFF 0xFE give -2, and 0x01 0xF4 give 500.
                instruction.amount = (short) (data[8] << 8);
                instruction.amount |= data[9] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 9:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 10:
                instruction.kind = data[5];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 12:
                instruction.kind = data[9];
                instruction.amount = (short) (data[10] << 8);
                instruction.amount |= data[11] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 13:
                instruction.kind = data[9];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 14:
                instruction.kind = data[9];
                instruction.subKind = data[10];
                instruction.flag = data[11];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 15:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                instruction.amount = (short) (data[8] << 8);
                instruction.amount |= data[9] & 255;
                instruction.limit = (short) (data[10] << 8);
                instruction.limit |= data[11] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 16:
                instruction.kind = data[9];
                instruction.subKind = data[10];
                instruction.flag = data[11];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 17:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                instruction.extra = data[8];
                instruction.amount = (short) (data[9] << 8);
                instruction.amount |= data[10] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 18:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                instruction.extra = data[8];
                instruction.amount = (short) (data[9] << 8);
                instruction.amount |= data[10] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 19:
                instruction.kind = data[9];
                instruction.amount = (short) (data[10] << 8);
                instruction.amount |= data[11] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 20:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                instruction.amount = (short) (data[8] << 8);
                instruction.amount |= data[9] & 255;
                instruction.limit = (short) (data[10] << 8);
                instruction.limit |= data[11] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 33:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 34:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 35:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 36:
                instruction.kind = data[9];
                instruction.subKind = data[10];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 37:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 38:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 39:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.amount = (short) (data[7] << 8);
                instruction.amount |= data[8] & 255;
                instruction.limit = (short) (data[9] << 8);
                instruction.limit |= data[10] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 40:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 41:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 50:
                instruction.kind = data[9];
                instruction.amount = (short) (data[10] << 8);
                instruction.amount |= data[11] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 51:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                break;
            case (byte) 53:
                instruction.kind = data[1];
                break;
            case (byte) 54:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                break;
            case (byte) 55:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.amount = (short) (data[4] << 8);
                instruction.amount |= data[5] & 255;
                instruction.limit = (short) (data[6] << 8);
                instruction.limit |= data[7] & 255;
                instruction.extraAmount = (short) (data[8] << 8);
                instruction.extraAmount |= data[9] & 255;
                break;
            case (byte) 56:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                break;
            case (byte) 58:
                instruction.kind = data[1];
                instruction.amount = (short) (data[2] << 8);
                instruction.amount |= data[3] & 255;
                instruction.limit = (short) (data[4] << 8);
                instruction.limit |= data[5] & 255;
                break;
            case (byte) 60:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.extra = data[4];
                instruction.amount = (short) (data[5] << 8);
                instruction.amount |= data[6] & 255;
                instruction.limit = (short) (data[7] << 8);
                instruction.limit |= data[8] & 255;
                instruction.extraAmount = (short) (data[9] << 8);
                instruction.extraAmount |= data[10] & 255;
                break;
            case (byte) 61:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.extra = data[4];
                instruction.amount = (short) (data[5] << 8);
                instruction.amount |= data[6] & 255;
                instruction.limit = (short) (data[7] << 8);
                instruction.limit |= data[8] & 255;
                instruction.extraAmount = (short) (data[9] << 8);
                instruction.extraAmount |= data[10] & 255;
                break;
            case (byte) 62:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.amount = (short) (data[4] << 8);
                instruction.amount |= data[5] & 255;
                break;
            case (byte) 70:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.extra = data[4];
                instruction.amount = (short) (data[5] << 8);
                instruction.amount |= data[6] & 255;
                instruction.limit = (short) (data[7] << 8);
                instruction.limit |= data[8] & 255;
                instruction.extraAmount = (short) (data[9] << 8);
                instruction.extraAmount |= data[10] & 255;
                break;
            case (byte) 71:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.extra = data[4];
                instruction.amount = (short) (data[5] << 8);
                instruction.amount |= data[6] & 255;
                instruction.limit = (short) (data[7] << 8);
                instruction.limit |= data[8] & 255;
                break;
            case (byte) 120:
                instruction.kind = data[5];
                instruction.subKind = data[6];
                instruction.flag = data[7];
                instruction.extra = data[8];
                instruction.limit = (short) (data[9] << 8);
                instruction.limit |= data[10] & 255;
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
            case (byte) 121:
                instruction.kind = data[1];
                instruction.subKind = data[2];
                instruction.flag = data[3];
                instruction.extra = data[4];
                instruction.amount = (short) (data[5] << 8);
                instruction.amount |= data[6] & 255;
                instruction.limit = (short) (data[7] << 8);
                instruction.limit |= data[8] & 255;
                instruction.extraAmount = (short) (data[9] << 8);
                instruction.extraAmount |= data[10] & 255;
                break;
            case (byte) 122:
                instruction.amount = (short) (data[1] << 8);
                instruction.amount |= data[2] & 255;
                instruction.limit = (short) (data[3] << 8);
                instruction.limit |= data[4] & 255;
                instruction.extraAmount = (short) (data[5] << 8);
                instruction.extraAmount |= data[6] & 255;
                instruction.auxValue = (short) (data[7] << 8);
                instruction.auxValue |= data[8] & 255;
                break;
            case (byte) 123:
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                instruction.secondaryId = (data[5] & 255) << 24;
                instruction.secondaryId |= (data[6] & 255) << 16;
                instruction.secondaryId |= (data[7] & 255) << 8;
                instruction.secondaryId |= data[8] & 255;
                break;
            case (byte) 124:
                instruction.kind = data[5];
                instruction.targetId = (data[1] & 255) << 24;
                instruction.targetId |= (data[2] & 255) << 16;
                instruction.targetId |= (data[3] & 255) << 8;
                instruction.targetId |= data[4] & 255;
                break;
        }
        return instruction;
    }

    /**
     * Writes the fields that decode reads for each opcode into a fresh 12-byte record, leaving
     * unused bytes at 0. An unknown opcode gives a record that holds only the opcode.
     */
    private byte[] encode() {
        byte[] record = new byte[12];
        record[0] = this.opcode;
        switch (this.opcode) {
            case (byte) 1:
                record[5] = this.kind;
                // targetId is written big-endian, so 300 becomes 0, 0, 1, 44.
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 2:
                record[5] = this.kind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 4:
                record[9] = this.kind;
                record[10] = this.subKind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 7:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                // Shorts are split high byte first, matching decode: 500 becomes 1 and 244, and -2
                // becomes the bytes -1 and -2.
                record[8] = (byte) ((this.amount >> 8) & 255);
                record[9] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 9:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 10:
                record[5] = this.kind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 12:
                record[9] = this.kind;
                record[10] = (byte) ((this.amount >> 8) & 255);
                record[11] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 13:
                record[9] = this.kind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 14:
                record[9] = this.kind;
                record[10] = this.subKind;
                record[11] = this.flag;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 15:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                record[8] = (byte) ((this.amount >> 8) & 255);
                record[9] = (byte) (((this.amount) & 255) & 255);
                record[10] = (byte) ((this.limit >> 8) & 255);
                record[11] = (byte) (((this.limit) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 16:
                record[9] = this.kind;
                record[10] = this.subKind;
                record[11] = this.flag;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 17:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                record[8] = this.extra;
                record[9] = (byte) ((this.amount >> 8) & 255);
                record[10] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 18:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                record[8] = this.extra;
                record[9] = (byte) ((this.amount >> 8) & 255);
                record[10] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 19:
                record[9] = this.kind;
                record[10] = (byte) ((this.amount >> 8) & 255);
                record[11] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 20:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                record[8] = (byte) ((this.amount >> 8) & 255);
                record[9] = (byte) (((this.amount) & 255) & 255);
                record[10] = (byte) ((this.limit >> 8) & 255);
                record[11] = (byte) (((this.limit) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 33:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 34:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 35:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 36:
                record[9] = this.kind;
                record[10] = this.subKind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 37:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 38:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 39:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = (byte) ((this.amount >> 8) & 255);
                record[8] = (byte) (((this.amount) & 255) & 255);
                record[9] = (byte) ((this.limit >> 8) & 255);
                record[10] = (byte) (((this.limit) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 40:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 41:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 50:
                record[9] = this.kind;
                record[10] = (byte) ((this.amount >> 8) & 255);
                record[11] = (byte) (((this.amount) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 51:
                record[1] = this.kind;
                record[2] = this.subKind;
                break;
            case (byte) 53:
                record[1] = this.kind;
                break;
            case (byte) 54:
                record[1] = this.kind;
                record[2] = this.subKind;
                break;
            case (byte) 55:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = (byte) ((this.amount >> 8) & 255);
                record[5] = (byte) (((this.amount) & 255) & 255);
                record[6] = (byte) ((this.limit >> 8) & 255);
                record[7] = (byte) (((this.limit) & 255) & 255);
                record[8] = (byte) ((this.extraAmount >> 8) & 255);
                record[9] = (byte) (((this.extraAmount) & 255) & 255);
                break;
            case (byte) 56:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                break;
            case (byte) 58:
                record[1] = this.kind;
                record[2] = (byte) ((this.amount >> 8) & 255);
                record[3] = (byte) (((this.amount) & 255) & 255);
                record[4] = (byte) ((this.limit >> 8) & 255);
                record[5] = (byte) (((this.limit) & 255) & 255);
                break;
            case (byte) 60:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = this.extra;
                record[5] = (byte) ((this.amount >> 8) & 255);
                record[6] = (byte) (((this.amount) & 255) & 255);
                record[7] = (byte) ((this.limit >> 8) & 255);
                record[8] = (byte) (((this.limit) & 255) & 255);
                record[9] = (byte) ((this.extraAmount >> 8) & 255);
                record[10] = (byte) (((this.extraAmount) & 255) & 255);
                break;
            case (byte) 61:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = this.extra;
                record[5] = (byte) ((this.amount >> 8) & 255);
                record[6] = (byte) (((this.amount) & 255) & 255);
                record[7] = (byte) ((this.limit >> 8) & 255);
                record[8] = (byte) (((this.limit) & 255) & 255);
                record[9] = (byte) ((this.extraAmount >> 8) & 255);
                record[10] = (byte) (((this.extraAmount) & 255) & 255);
                break;
            case (byte) 62:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = (byte) ((this.amount >> 8) & 255);
                record[5] = (byte) (((this.amount) & 255) & 255);
                break;
            case (byte) 70:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = this.extra;
                record[5] = (byte) ((this.amount >> 8) & 255);
                record[6] = (byte) (((this.amount) & 255) & 255);
                record[7] = (byte) ((this.limit >> 8) & 255);
                record[8] = (byte) (((this.limit) & 255) & 255);
                record[9] = (byte) ((this.extraAmount >> 8) & 255);
                record[10] = (byte) (((this.extraAmount) & 255) & 255);
                break;
            case (byte) 71:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = this.extra;
                record[5] = (byte) ((this.amount >> 8) & 255);
                record[6] = (byte) (((this.amount) & 255) & 255);
                record[7] = (byte) ((this.limit >> 8) & 255);
                record[8] = (byte) (((this.limit) & 255) & 255);
                break;
            case (byte) 120:
                record[5] = this.kind;
                record[6] = this.subKind;
                record[7] = this.flag;
                record[8] = this.extra;
                record[9] = (byte) ((this.limit >> 8) & 255);
                record[10] = (byte) (((this.limit) & 255) & 255);
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            case (byte) 121:
                record[1] = this.kind;
                record[2] = this.subKind;
                record[3] = this.flag;
                record[4] = this.extra;
                record[5] = (byte) ((this.amount >> 8) & 255);
                record[6] = (byte) (((this.amount) & 255) & 255);
                record[7] = (byte) ((this.limit >> 8) & 255);
                record[8] = (byte) (((this.limit) & 255) & 255);
                record[9] = (byte) ((this.extraAmount >> 8) & 255);
                record[10] = (byte) (((this.extraAmount) & 255) & 255);
                break;
            case (byte) 122:
                record[1] = (byte) ((this.amount >> 8) & 255);
                record[2] = (byte) (((this.amount) & 255) & 255);
                record[3] = (byte) ((this.limit >> 8) & 255);
                record[4] = (byte) (((this.limit) & 255) & 255);
                record[5] = (byte) ((this.extraAmount >> 8) & 255);
                record[6] = (byte) (((this.extraAmount) & 255) & 255);
                record[7] = (byte) ((this.auxValue >> 8) & 255);
                record[8] = (byte) (((this.auxValue) & 255) & 255);
                break;
            case (byte) 123:
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                record[5] = (byte) (((this.secondaryId >> 24) & 255) & 255);
                record[6] = (byte) (((this.secondaryId >> 16) & 255) & 255);
                record[7] = (byte) (((this.secondaryId >> 8) & 255) & 255);
                record[8] = (byte) (((this.secondaryId) & 255) & 255);
                break;
            case (byte) 124:
                record[5] = this.kind;
                record[1] = (byte) (((this.targetId >> 24) & 255) & 255);
                record[2] = (byte) (((this.targetId >> 16) & 255) & 255);
                record[3] = (byte) (((this.targetId >> 8) & 255) & 255);
                record[4] = (byte) (((this.targetId) & 255) & 255);
                break;
            default:
                break;
        }
        return record;
    }

    /**
     * Remembers an instruction, newest first, only when its target actor exists and its
     * secondaryId is the current hero. At the cap of five, the element at index 4 is dropped
     * before inserting, so the list never exceeds five, and the game state is marked dirty.
     */
    public static void recordRecent(Instruction instruction) {
        if (instruction != null) {
            int targetId = instruction.getTargetId();
            int viewerId = instruction.secondaryId;
            if (GameState.getActor(targetId) != null && viewerId == GameState.currentHero.id) {
                if (recentInstructions.size() >= maxRecent) {
                    recentInstructions.removeElementAt(maxRecent - 1);
                }
                recentInstructions.insertElementAt(instruction, 0);
                GameState.dirty = true;
            }
        }
    }

    /**
     * Copies the payload, opcode, enabled flag and text into a new instruction, leaving stepCount,
     * stepsPerUnit, target and targets at their defaults. The copy therefore runs from its first
     * step even if the source has already run.
     */
    public static Instruction copy(Instruction instruction) {
        if (instruction == null) {
            return null;
        }
        Instruction duplicate = new Instruction();
        duplicate.kind = instruction.kind;
        duplicate.subKind = instruction.subKind;
        duplicate.flag = instruction.flag;
        duplicate.extra = instruction.extra;
        duplicate.amount = instruction.amount;
        duplicate.limit = instruction.limit;
        duplicate.extraAmount = instruction.extraAmount;
        duplicate.auxValue = instruction.auxValue;
        duplicate.targetId = instruction.targetId;
        duplicate.secondaryId = instruction.secondaryId;
        duplicate.opcode = instruction.opcode;
        duplicate.enabled = instruction.enabled;
        duplicate.text = instruction.text;
        return duplicate;
    }

    /**
     * Tests bits of limit for opcodes 60 and 61 only; any other opcode reports false. For example,
     * limit 6 with mask 4 is true, and with mask 1 it is false.
     */
    public final boolean hasFlag(int mask) {
        if (this.opcode != (byte) 61 && this.opcode != (byte) 60) {
            return false;
        }
        if ((this.limit & mask) == 0) {
            return false;
        }
        return true;
    }
}
