/*
 * Maps each key to a list of values, backed by a HashMap or TreeMap chosen through the static
 * factories. put creates a key's list on first use and appends, so duplicate values are kept in
 * insertion order.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class MultiMap<K extends Object, V extends Object> {
	private java.util.Map<K, ArrayList<V>> map;
	
	private MultiMap(java.util.Map<K, ArrayList<V>> map) {
		this.map = map;
	}
	public void put(K k, V v) {
		ArrayList<V> arr = map.get(k);
		
		if(arr == null) {
			arr = new ArrayList<V>();
			map.put(k, arr);
		}
		
		arr.add(v);
	}
	public Collection<V> get(K k) {
		ArrayList<V> arr = map.get(k);
		
		// The empty list is not stored, so adding to it changes nothing; an existing list is
		// returned live.
		if(arr == null)
			return new ArrayList<V>();
		else
			return arr;
	}
	public Set<java.util.Map.Entry<K, ArrayList<V>>> entrySet() {
		return map.entrySet();
	}
	
	public static <K extends Object, V extends Object> MultiMap<K, V> makeHashMap() {
		return new MultiMap<K, V>(new HashMap<K, ArrayList<V>>());	
	}
	public static <K extends Object, V extends Object> MultiMap<K, V> makeTreeMap() {
		return new MultiMap<K, V>(new TreeMap<K, ArrayList<V>>());
		
	}
	public static <K extends Object, V extends Object> MultiMap<K, V> makeTreeMap(Comparator<? super K> comp) {
		return new MultiMap<K, V>(new TreeMap<K, ArrayList<V>>(comp));
	}
	/**
	 * Always builds a natural-order TreeMap with fresh lists, whatever this map's ordering, so
	 * keys must be Comparable.
	 */
	public MultiMap<K, V> copyTree() {
		MultiMap<K, V> newmap = makeTreeMap();
		
		for(java.util.Map.Entry<K, ArrayList<V>> e : entrySet())
			for(V v : e.getValue())
				newmap.put(e.getKey(), v);
		
		return newmap;
	}
}
