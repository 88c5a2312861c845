package unnamed;

/**
 * With a single name, only image code 0 meets the length rule below.
 */
public final class ResourceTable {
    /**
     * One name per /ai.bin entry; only the length is used, and it must exceed every image code a
     * sprite sheet uses. Names are given without "/".
     */
    public static String[] names = { "s0.png" };
}
