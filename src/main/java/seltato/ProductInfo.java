package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Reports the product version.
 * 
 */
public class ProductInfo {

    public static final byte[] signatureBytes = {
        94, 68, -7, -119, -15, -75, 85, -16, 1, -73, 95, -97, -83,
        -44, -113, -119, 101, -81, -93, 68
    };

    /**
     * Release date. The month of GregorianCalendar is zero-based (January=0).
     */
    public static final Date releaseDate = new GregorianCalendar(2024, 3, 24).getTime();
	
    /**
     * @return The product name followed by the build version.
     */
    public static final String getProductName() {
        return "SecPKI " + getBuildVersion();
    }

    /**
     * @return Version containing a major and minor version.
     */
    public static final String getVersion() {
        // This is kept separate from the build version returned below.
        return "7.40";
    }

    /**
     * @return The build version.
     */
    public static final String getBuildVersion() {
        // Returns "13.13": the first part is built from the integer 13, and the second part is
        // fixed.
        String s1 = Integer.toString(13);
        return s1 +
            ".13";
    }


}
