package seltato;

import java.io.Serializable;

/**
 * <p>Holds a message lifetime.
 */

public class LifetimeHolder implements Serializable {
	private static final long serialVersionUID = 100007L;
	
	/**
	 * Message lifetime.
	 */
	private Long lifetime = 0L;
}
