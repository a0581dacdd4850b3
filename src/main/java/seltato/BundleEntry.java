package seltato;

import java.io.Serializable;

/**
 * One entry of an {@link IdentifiedBundle}.
 */
public class BundleEntry implements Serializable {

	private static final long serialVersionUID = 1L;
}
