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
		RankedEntry que = (RankedEntry) another;
		// Never returns 0: equal ranks give 1 either way, so ties have no stable order.
		return que.rank > this.rank ? -1 : 1;
	}
}
