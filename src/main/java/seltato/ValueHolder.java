package seltato;

import java.io.Serializable;

/**
* Technical helper class, which holds value for given data
*
*/
public class ValueHolder implements Serializable {

    /**
     * Changing this breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 100010l;

    /**
     * This is a boxed Long, so getValue can return null.
     */
    private Long value;

    public Long getValue() {
        return value;
    }

}
