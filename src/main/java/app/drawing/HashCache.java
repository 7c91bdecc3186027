/*
 * Indexes LinkedMap nodes in a HashMap so lookups, presence checks and removals go by key hash;
 * put never overwrites an existing entry.
 */
package app.drawing;

import java.util.HashMap;

public final class HashCache<K, V> extends LinkedMap<K, V>
{
	public HashMap<K, Node<K, V>> entries = new HashMap<K, Node<K, V>>();

	@Override
	protected final Node<K, V> findNode(K key)
	{
		return entries.get(key);
	}

	@Override
	public final V put(K key, V value)
	{
		Node<K, V> node = findNode(key);
		// An existing key keeps its old value, which is returned; the new value is ignored.
		if (node != null)
		{
			return node.value;
		}
		else
		{
			entries.put(key, addNode(key, value));
			return null;
		}
	}

	@Override
	public final V remove(K key)
	{
		V value = super.remove(key);
		entries.remove(key);
		return value;
	}

	public final boolean contains(K key)
	{
		return entries.containsKey(key);
	}
}
