/*
 * Plain data holder whose constructor gives it a two-by-four table of ints.
 */
package unnamed;

public final class DataRecord {
	public byte npcId;
	public byte rewardTier;
	public short spriteId;
	public int battleLevel;
	public int[][] skillUnlocks;

	public DataRecord() {
		skillUnlocks = new int[2][4];
	}
}
