/*
 * Holds a type descriptor with start and end integers, all final.
 */
package unnamed;

public final class Span {	
	public final TypeDescriptor buffer;
	public final int start, end;
	public Span(TypeDescriptor buffer, int start, int end) {
		super();
		this.buffer = buffer;
		this.start = start;
		this.end = end;
	}
}
