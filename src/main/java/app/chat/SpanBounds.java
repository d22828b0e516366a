/*
 * Holds start and end positions as boxed Integers, so either may be null, plus a label set after
 * construction.
 */
package app.chat;

public class SpanBounds {
	public Integer start, end;
	public String label;

	public SpanBounds(Integer start, Integer end) {
		super();
		this.start = start;
		this.end = end;
	}
}
