package unnamed;

/**
 * Per-hero role data (roleDefs, from /RoleList.bin). The array sizes made here define the record
 * layout the loader reads: 16 rows of {skill index, threshold}, no named amounts.
 */
public final class RoleData {
    public int[][] entries;
    public String[] names;
    public short[] amounts;
    public byte maxRank;

    public RoleData() {
        entries = new int[16][2];
        // Empty arrays, not null, so both lengths read as 0.
        names = new String[0];
        amounts = new short[0];
    }
}
