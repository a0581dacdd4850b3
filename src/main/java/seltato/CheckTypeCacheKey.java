package seltato;

import java.util.Objects;

/**
 * The key to use in the check type cache.
 */
public class CheckTypeCacheKey {
    private Long orgId;
    private Long checkTypeId;

    /**
     * Creates a new key with an orgId and an optional checkTypeID.
     * @param orgId The orgId of the check type. Must not be null.
     * @param checkTypeId The check type ID, or null if it is a default check type.
     */
    public CheckTypeCacheKey( Long orgId, Long checkTypeId ) {
        Objects.requireNonNull(orgId, "orgID in check type cache must not be null");
        this.orgId = orgId;
        this.checkTypeId = checkTypeId;
    }

    @Override
    public int hashCode() {
        // checkTypeId is ORed in 16 bits up, so orgId 5 with checkTypeId 2 gives 5 | 0x20000 =
        // 131077. A null checkTypeId adds nothing, so (5, null) and (5, 0) share a hash without
        // being equal.
        int hashcode = this.orgId.intValue();
        if ( null != checkTypeId ) {
            hashcode |= this.checkTypeId.intValue()<<16;
        }
        return hashcode;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( obj == null ) {
            return false;
        }
        if ( !(obj instanceof CheckTypeCacheKey) ) {
            return false;
        }
        CheckTypeCacheKey castObject = (CheckTypeCacheKey)obj;
        // A null checkTypeId matches only another null, so an org's default and specific check
        // types stay separate keys.
        if ( null == castObject.checkTypeId ) {
            if ( null != this.checkTypeId ) {
                return false;
            }
        } else {
            if ( null == this.checkTypeId ) {
                return false;
            }
            else if ( !this.checkTypeId.equals(castObject.checkTypeId) ) {
                return false;
            }
        }
        return BooleanUtils.areEqual(castObject.orgId, this.orgId);
    }
}
