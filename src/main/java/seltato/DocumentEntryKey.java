package seltato;

import java.util.Objects;

/**
 * Identifies a file put into an export or an e-mail: the document ID, the file name and the kind
 * of entry. Equal keys stand for the same file.
 */
public final class DocumentEntryKey<A, B, C> {

	private final A first;
	private final B second;
	private final C third;

	public DocumentEntryKey(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return this.first;
	}

	public B getSecond() {
		return this.second;
	}

	public C getThird() {
		return this.third;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DocumentEntryKey)) {
			return false;
		}
		DocumentEntryKey<?, ?, ?> other = (DocumentEntryKey<?, ?, ?>) o;
		return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.first, this.second, this.third);
	}
}
