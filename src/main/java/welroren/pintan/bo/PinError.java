package welroren.pintan.bo;

import java.io.Serializable;

/**
 * One failed PIN entry of an account, as the app server reports it in a PIN error history.
 */
public class PinError implements Serializable {

	private static final long serialVersionUID = 1L;
}
