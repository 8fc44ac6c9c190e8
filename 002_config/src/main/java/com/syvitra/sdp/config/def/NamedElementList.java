package com.syvitra.sdp.config.def;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a named element list. The same list can be accessed using the ordered index-based
 * access or be iterated in the alphabetic order of element names.
 * Also, elements can be fetched by the supplied name.
 * Element names are case insensitive.
 * Note that the supplied elements must have unique name, as stored in their name attributes.
 *
 * @param <E> Element type.
 */
public class NamedElementList<E extends INamedElement> extends AbstractList<E>
{
	/**
	 * Gives the map case-insensitive keys, so "Foo" and "foo" count as the same element name.
	 */
	private static class CaseInsensitiveComparator implements Comparator<String>
	{
		@Override
		public int compare(String o1, String o2)
		{
			return o1.compareToIgnoreCase(o2);
		}
	}

	private ArrayList<E> list;
	private Map<String, E> map;

	public NamedElementList()
	{
		list = new ArrayList<E>();
		map = new TreeMap<String, E>(new CaseInsensitiveComparator());
	}

	@Override
	public E get(int index)
	{
		return list.get(index);
	}

	@Override
	public int size()
	{
		return list.size();
	}

	@Override
	public E set(int index, E element)
	{
		// The name may be taken only by the element being replaced.
		E named = map.get(element.getName());
		if (named != null && named != list.get(index))
		{
			throw new IllegalArgumentException("Element with specified name already exist: " + element.getName());
		}
		E old = list.set(index, element);
		if (old != null)
		{
			map.remove(old.getName());
		}
		map.put(element.getName(), element);
		return old;
	}

	@Override
	public void add(int index, E element)
	{
		// The map is updated before the list; an out-of-range index therefore leaves the name in
		// the map without the element in the list.
		if (map.containsKey(element.getName()))
		{
			throw new IllegalArgumentException("Element with specified name already exist: " + element.getName());
		}
		map.put(element.getName(), element);
		list.add(index, element);
	}

	@Override
	public E remove(int index)
	{
		E e = list.remove(index);
		if(e != null)
		{
			map.remove(e.getName());
		}
		return e;
	}

	/**
	 * Iteration follows name order, while get(int) follows insertion order. For example, after
	 * adding "b" then "a", get(0) is "b" but the iterator yields "a" first.
	 */
	@Override
	public Iterator<E> iterator()
	{
		return map.values().iterator();
	}

	public E get(String name)
	{
		return map.get(name);
	}

	public boolean containsKey(String key)
	{
		return map.containsKey(key);
	}

	public Collection<E> values()
	{
		return map.values();
	}
}
