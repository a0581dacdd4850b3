package seltato;

import java.util.Map;
import java.util.HashMap;

import welroren.mobile.bo.SecSignID;

public class SecSignIdCache {

    /**
     * Keys are held strongly, so an entry stays until it is overwritten.
     */
    private final Map<Object,SecSignID> secSignIds = new HashMap<>();

    /**
     * Stores the passed object in the cache and overwrites
     * the old entry in case there is already an object with the
     * same id or user name.
     * @param s object to store in the cache.
     */
    public void register(SecSignID s) {
        // Null objects are ignored.
        if (s == null) {
            return;
        }

        // register by id and lower case user name
        secSignIds.put(s.getUserIdId(), s);
        secSignIds.put(s.getUserName().toLowerCase(), s);
    }

    public SecSignID findById(Long l_id) {
        return secSignIds.get(l_id);
    }

    public SecSignID findByEmail(String userName) {
        return secSignIds.get(userName.toLowerCase());
    }

    @Override
    public String toString() {
        return secSignIds.toString();
    }
}
