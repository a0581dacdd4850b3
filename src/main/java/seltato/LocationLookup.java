package seltato;

/**
 * Resolves the location that workflow metadata types are bound to. Locations are known by their
 * IDs; a name that is no ID resolves to none.
 */
public final class LocationLookup {

	private LocationLookup() {
	}

	/** The ID that the location name stands for, or null when it names none. */
	public static Long getLocationId(String location) {
		if (location == null) {
			return null;
		}
		try {
			long id = Long.parseLong(location.trim());
			return id > 0 ? id : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
