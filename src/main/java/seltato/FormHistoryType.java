package seltato;

import java.util.Optional;

/**
 * The kinds of entries in the history of a workflow form, by their type IDs.
 */
public final class FormHistoryType {

	private FormHistoryType() {
	}

	public enum Kind {
		FORM_CREATED(1L), FORM_FIELD_ADDED(2L);

		private final long id;

		Kind(long id) {
			this.id = id;
		}

		/** The kind of the type ID, empty for an unknown or missing one. */
		public static Optional<Kind> fromId(Long id) {
			for (Kind kind : values()) {
				if (id != null && kind.id == id) {
					return Optional.of(kind);
				}
			}
			return Optional.empty();
		}
	}
}
