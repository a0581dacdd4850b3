/*
 * Static helpers for null-tolerant collection work: building lists and sets whose contains()
 * ignores case, joining, converting between arrays and lists, null-safe emptiness and size checks,
 * and concatenating lists or uniting sets. The methods keep no shared state. Most of them treat a
 * null argument as an empty collection instead of throwing, but the kind of result differs: some
 * return an immutable empty collection, others a new mutable one. isEmpty and sizeOf are reused
 * inside join, concat and union, so their null handling carries over to those methods.
 */
package seltato;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CollectionHelpers
{
    /**
     * Ensure that the List<String> is case insensitive in terms of contains().
     * @param list
     * @return a list which is case insensitive.
     */
    public static List<String> caseInsensitiveList(List<String> list)
    {
        // An anonymous ArrayList subclass that overrides only contains(). indexOf, remove and
        // equals still compare with case, so only contains() finds "ABC" when the list holds
        // "abc".
        List<String> lst = new ArrayList<String>()
        {
            private static final long serialVersionUID = -2027139787320366136L;

            @Override
            public boolean contains(Object o) 
            {
                //NPE test:
                if (o == null)
                {
                    return false;
                }
                
                // The argument must be a String; any other non-null type throws ClassCastException
                // here.
                String s = (String) o;
                for (String item : this)
                {
                    // For example, contains("Admin") on a list holding "ADMIN" returns true on the
                    // first matching item. The lookup is a linear scan.
                    if (s.equalsIgnoreCase(item))
                    {
                        return true;
                    }
                }
                
                return false;
            }
        };

        // A null input yields an empty case-insensitive list instead of null.
        if (list != null)
        {
            lst.addAll(list);
        }

        return lst;
    }
    
    /**
     * Create a set where contains() always ignores case.
     * @param list
     * @return Set with lower case entries from the list. 
     */
    public static Set<String> lowerCaseSet(List<String> list)
    {
        // Items are stored in lower case and contains() lowercases its argument, so the lookup
        // ignores case. add() is not overridden: a value added later in mixed case will not be
        // found, so callers must add lower-case values themselves.
        Set<String> s = new HashSet<String>() 
        {
            private static final long serialVersionUID = -2456106730476639572L;
            
            @Override
            public boolean contains(Object o) 
            {
                if (o == null)
                {
                    return false;
                }
                
                String s = (String) o;
                return super.contains(s.toLowerCase());
            }
            
        };
        
        if (list != null)
        {
            for (String val : list)
            {
                // Every element must be non-null, because toLowerCase() is called on each one.
                s.add(val.toLowerCase());
            }
        }

        return s;
    }
    
    /**
     * Join a collection to a string with separator.
     * @param collection
     * @param separator
     * @return The joined collection or an empty string ("").
     */
    public static String join(Collection<?> collection, String separator)
    {
        // A null or empty collection gives "" rather than null. For example, [1, 2] with ", "
        // gives "1, 2".
        if (isEmpty(collection))
        {
            return "";
        }
        
        // Each element is turned into text with toString(), so every element must be non-null.
        return collection.stream().map(Object::toString).collect(Collectors.joining(separator));
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T[] toTypedArray(List<T> list)
    {
        if (list == null)
        {
            return null;
        }
        
        // The array's component type comes from the first element, so the list must not be empty.
        // If later elements are not instances of that class, toArray fails with
        // ArrayStoreException. A List<Integer> of [1, 2] gives an Integer[] of length 2.
        return list.toArray((T[])Array.newInstance(list.get(0).getClass(), 0));
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> List<T> asList(T[] arr)
    {
        if (arr == null)
        {
            // A null array gives an immutable empty list, while a non-null array gives a new
            // mutable ArrayList.
            return Collections.emptyList();
        }
        
        List list = new ArrayList(arr.length);
        Collections.addAll(list, arr);
        return list;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @SafeVarargs
    public static <T> List<T> toMutableList(T ... args)
    {
        if (args == null)
        {
            // A null varargs array (an explicit null passed as the argument) gives an empty
            // mutable list.
            return new ArrayList<T>();
        }
        
        List list = new ArrayList(args.length);
        Collections.addAll(list, args);
        return list;
    }
    
    @SafeVarargs
    public static <T> List<T> asUnmodifiableList(T ... args)
    {
        // This wraps the fixed-size view from Arrays.asList, so the result reflects later writes
        // to a passed-in array. A null array throws.
        return Collections.unmodifiableList(Arrays.asList(args));
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @SafeVarargs
    public static <T> Set<T> toHashSet(T ... args)
    {
        if (args == null)
        {
            return new HashSet<T>();
        }
        
        Set set = new HashSet(args.length);
        Collections.addAll(set, args);
        return set;
    }
    
    @SafeVarargs
    public static <T> Set<T> asUnmodifiableSet(T ... args)
    {
        // Because toHashSet turns null into an empty set, this returns an empty unmodifiable set
        // for a null argument. Duplicate arguments collapse into one entry.
        return Collections.unmodifiableSet(toHashSet(args));
    }
    
    public static <T> boolean isEmpty(Collection<?> collection)
    {
        if (collection  == null)
        {
            return true;
        }
        
        return collection.isEmpty();
    }
    
    public static <T> boolean isNotEmpty(Collection<?> collection)
    {
        return !isEmpty(collection);
    }
    
    public static <K,V> boolean isEmpty(Map<K,V> map)
    {
        if (map  == null)
        {
            return true;
        }
        
        return map.isEmpty();
    }
    
    public static <K,V> boolean isNotEmpty(Map<K,V> map)
    {
        return !isEmpty(map);
    }
    
    public static <T> int sizeOf(Collection<T> collection)
    {
        if (null == collection)
        {
            return 0;
        }
        return collection.size();
    }
    
    /**
     * Find the first item of a collection.
     * @param collection
     * @return The first item of the collection or null if the collection is empty or invalid. 
     */
    public static <T> T firstOrNull(Collection<T> collection)
    {
        // Null and empty collections both give null. A null element at the first position also
        // gives null, so a null result is not proof that the collection is empty.
        if (null == collection || collection.isEmpty())
        {
            return null;
        }
        
        // Lists are read by index. Any other collection gives the first item of its iterator,
        // which for an unordered set is not defined.
        if (collection instanceof List<?>)
        {
            @SuppressWarnings("unchecked")
            List<T> list = (List<T>) collection;
            return list.get(0);
        }
        
        return collection.iterator().next();
    }
    
    public static <T> List<T> concat(List<T> a, List<T> b)
    {
        // Only when both inputs are null is the result the immutable empty list. If just one is
        // null, the result is a new mutable copy of the other.
        if (a == null && b == null)
        {
            return Collections.emptyList();
        }
        
        // The capacity is pre-sized from the null-safe sizes, so [a, b] plus [c] gives [a, b, c]
        // without growing the list.
        List<T> result = new ArrayList<T>(sizeOf(a) + sizeOf(b));
        
        if (a != null && !a.isEmpty())
        {
            for (T item : a)
            {
                result.add(item);
            }
        }
        if (b != null && !b.isEmpty())
        {
            for (T item : b)
            {
                result.add(item);
            }
        }
        
        return result;
    }
    
    /**
     * Add all items to the targetList.
     * @param itemsList List of items to add. If the list is null, no items will be added.
     * @param targetList Target list. If null, nothing happens.
     */
    public static <T> void addAllTo(List<T> itemsList, List<T> targetList)
    {
        // A null on either side is a silent no-op, not an error.
        if (null == itemsList || null == targetList)
        {
            return;
        }
        
        targetList.addAll(itemsList);
    }
    
    public static <T> Set<T> union(Set<T> a, Set<T> b)
    {
        if (a == null && b == null)
        {
            // The null/null case returns the immutable empty set. Any other case returns a new
            // mutable HashSet.
            return Collections.emptySet();
        }
        
        // Duplicates shared by a and b collapse. For example, {1, 2} with {2, 3} gives {1, 2, 3}.
        Set<T> result = new HashSet<T>(sizeOf(a) + sizeOf(b));
        
        if (a != null && !a.isEmpty())
        {
            for (T item : a)
            {
                result.add(item);
            }
        }
        if (b != null && !b.isEmpty())
        {
            for (T item : b)
            {
                result.add(item);
            }
        }
        
        return result;
    }
    
}
