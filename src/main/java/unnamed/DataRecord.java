package unnamed;

public final class DataRecord {
	public byte kind;
	public byte level;
	public short index;
	public int value;
	public int[][] grid;

	public DataRecord() {
		// Every record starts with a 2 by 4 grid of zeros.
		grid = new int[2][4];
	}
}
