package flags;

/**
 * Modification flags of the player, kept as bits of one int: 2 is the HLS multi-audio
 * modification chosen with player type 3, 4 the Amlogic fix.
 */
public class ModFlags {
    public static int flags = 0;

    public static void set(int flag) {
        flags |= flag;
    }

    public static void clear(int flag) {
        flags &= ~flag;
    }
}
