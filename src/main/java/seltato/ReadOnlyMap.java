/*
 * Exposes a map for lookup and entry iteration while the iterator refuses remove. The map is held
 * by reference, not copied, so later changes to it show through, and next returns entries exactly
 * as the map's entry-set iterator yields them.
 */
package seltato;

import java.util.Iterator;
import java.util.Map;

public class ReadOnlyMap<K, V>
{
	private Map<K, V> map;
	
	public ReadOnlyMap(Map<K, V> map) {
		this.map = map;
	}
	
	public V getValue(Object key) {
		return map.get(key);
	}
	
	public ReadOnlyEntryIterator entries() {
		return new ReadOnlyEntryIterator(map.entrySet().iterator());
	}

	class ReadOnlyEntryIterator implements Iterator<Map.Entry<K, V>> {
		private Iterator<Map.Entry<K, V>> iterator;

		public ReadOnlyEntryIterator(Iterator<Map.Entry<K, V>> iterator) {
			this.iterator = iterator;
		}
		
		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Map.Entry<K, V> next() {
			return iterator.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove() not supported by this read only iterator.");
		}
	}
}
