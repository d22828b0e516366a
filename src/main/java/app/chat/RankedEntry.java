/*
 * Pairs a rank with an offset and orders entries by rank alone. Two entries with the same rank
 * compare as equal whatever their offsets; the third constructor argument is not stored.
 */
package app.chat;

public class RankedEntry implements Comparable {

	public int rank = -1, offset;

	public RankedEntry(int rank, int offset, boolean startSpan) {
		super();
		this.rank = rank;
		this.offset = offset;
	}

	@Override
	public int compareTo(Object another) {
		// Comparing with anything other than a RankedEntry throws ClassCastException.
		RankedEntry que = (RankedEntry) another;
		// Ascending by rank; equal ranks compare as 0.
		return que.rank > this.rank ? -1 : (que.rank == this.rank ? 0 : 1);
	}
}
