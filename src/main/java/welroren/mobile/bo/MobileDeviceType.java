package welroren.mobile.bo;

/**
 * The platform of a mobile device as the app reports it: type 1 is iOS, 2 is Android and 3 is Mac.
 */
public final class MobileDeviceType
{
    private static final String[] NAMES = { "iOS", "Android", "Mac" };

    private MobileDeviceType()
    {
    }

    public static String getName(int typeId)
    {
        return typeId >= 1 && typeId <= NAMES.length ? NAMES[typeId - 1] : "Unknown (" + typeId + ")";
    }
}
