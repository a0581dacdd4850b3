/*
 * Keeps one object per org id in a HashMap and also records the smallest org id passed through
 * put. Lookups, lazy creation via computeIfAbsent and key iteration go straight to the underlying
 * map.
 */
package seltato;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

/**
 * Helper class for managing objects per orgId.
 * 
 * @param <T>
 *          Type of objects stored inside the map.
 */
public class OrgCache<T> extends HashMap<Long, T> {
  private static final long serialVersionUID = 7795692462291677280L;

  private Long minOrgId;

  public Long getMinOrgId() {
    return this.minOrgId;
  }
  public T getByOrgId(Long orgId){
    return super.get(orgId);
  }
  public T getOrCreate(Long orgId, Function<Long,? extends T> map){
    return super.computeIfAbsent(orgId, map);
  }
  public boolean containsOrgId(Long orgId){
    return super.containsKey(orgId);
  }

  @Override
  public T put(Long orgId,T object) {
    Objects.requireNonNull(orgId,"Cannot add orgId to orgId object cache map. OrgId is null.");
    // The first put sets minOrgId and later puts can only lower it, so puts of 7, 3 and 5 leave 3.
    // A null orgId fails before this comparison, which would otherwise unbox null.
    if(this.minOrgId == null) this.minOrgId = orgId;
    else if(orgId < this.minOrgId) this.minOrgId = orgId;
    return super.put(orgId, object);
  }
  public Iterator<Long> orgIdIterator() {
    return super.keySet().iterator();
  }
  
}
