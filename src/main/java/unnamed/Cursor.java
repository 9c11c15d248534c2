/*
 * Tracks a target with a limited number of uses. reset puts state back to 5 and clears target and
 * mark. assign spends one use to store a target with state 3, calls setDataAndLoop(12, 1) on owner
 * when that target is null, and does nothing once remaining is 0 or below.
 */
package unnamed;

public final class Cursor {

    public boolean dirty;
    public SpriteAnimation target;
    public byte mark;
    int depth;
    int remaining;
    int width;
    int height;
    int count;
    byte kindByte;
    byte state;
    long stamp;
    SpriteAnimation owner;

    public Cursor() {
        state = 5;
    }

    public final void reset() {
        state = 5;
        target = null;
        mark = 0;
    }

    public final void assign(SpriteAnimation animation) {
        if (remaining <= 0) {
            return;
        }
        remaining--;
        target = animation;
        state = 3;
        if (target == null) {
            owner.setDataAndLoop(12, 1);
        }
    }
}
