/*
 * Keeps entries in insertion order on a doubly linked list and finds keys by a linear scan with
 * equals. Each iterator and cursor it hands out is registered in a weak-keyed map, so remove can
 * tell every live one about the node being unlinked before the links change, while unreferenced
 * iterators drop out on their own. Ascending and descending iterators walk a fixed span between
 * two nodes; Cursor follows the live links and so also sees entries appended after its creation.
 */
package app.drawing;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class LinkedMap <K, V> implements Iterable<Entry<K, V>> { 
    public LinkedMap() {
    }

    /** Iterators that are currently active, and will have onNodeRemoved called if an element is removed */
    public WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<RemovalListener<K, V>, Boolean>();  // A set
    
    public Node<K, V> head;
    public Node<K, V> tail;
    /**
     * Kept in step with the linked nodes by addNode and remove.
     */
    public int size = 0;

    protected Node<K, V> findNode(K key) {
        Node<K, V> c = head;
        while (c != null && !c.key.equals(key)) {
            c = c.next;
        }
        return c;
    }
    
    public V put(K key, V value) {
        V oldValue = null;
        // An existing key keeps its position and only its value changes, returning the old value;
        // a new key goes to the tail and null is returned.
        Node<K, V> node = findNode(key);
        if (null != node) {
            oldValue = node.value;
            node.value = value;
        } else {
            addNode(key, value);
        }
        return oldValue;
    }

    protected final Node<K, V> addNode(K key, V value) {
        Node<K, V> node = new Node<K, V>(key, value);
        this.size++;
        if (head == null) {
            tail = head = node;
        } else {
            tail.next = node;
            node.prev = tail;
            tail = node;
        }
        return node;
    }

    public V remove(K key) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        V oldValue = node.value;
        
        this.size--;
        // Listeners are told before unlinking, while the node's prev and next still point into the
        // list, so they can step past it.
        if (iterators.isEmpty() == false) {
            for (RemovalListener<K, V> iterator: iterators.keySet()) {
                iterator.onNodeRemoved(node);
            }
        }
        
        if (node.prev != null) {
            node.prev.next = node.next;
        } else {
            head = node.next;
        }
        
        if (node.next != null) {
            node.next.prev = node.prev;
        } else {
            tail = node.prev;
        }
        node.next = null;
        node.prev = null;
        
        return oldValue;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        // The span is head to tail as they are now; entries added later fall outside it.
        AscendingIterator<K, V> iterator = new AscendingIterator<K, V>(head, tail);
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }
    
    public final Cursor cursor() {
        Cursor iterator = new Cursor();
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }
    
    interface RemovalListener <K, V> {
        void onNodeRemoved(Node<K, V> node);
    }
    
    /**
     * Entries can't be changed through the Entry interface; setValue always throws.
     */
    public static final class Node <K, V> implements Entry<K, V> {
        final K key;
        V value;
        Node<K, V> next;
        public Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override public final K getKey() {
            return key;
        }
        
        @Override public final V getValue() {
            return value;
        }

        /**
         * Throws an {@link UnsupportedOperationException}.
         */
        @Override public final V setValue(V object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
        
        @Override public final String toString() {
            return key + "=" + value;
        }
        
        @Override public final boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (!(object instanceof Node<?, ?>)) {
                return false;
            }
            Node<?, ?> o2 = (Node<?, ?>) object;
            // Nodes are equal when both key and value are equal by equals.
            return key.equals(o2.key) && value.equals(o2.value);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LinkedMap)) {
            return false;
        } else {
            @SuppressWarnings("unchecked") final LinkedMap<K, V> m2 = (LinkedMap<K, V>) o;
            
            // Sizes first, then entries pair by pair in list order, so the same entries in another
            // order are not equal.
            if (size != m2.size) {
                return false;
            }
            // Each comparison registers two more iterators as removal listeners.
            Iterator<Entry<K, V>> i = iterator();
            Iterator<Entry<K, V>> i2 = m2.iterator();
            while (i.hasNext() && i2.hasNext()) {
                Entry<K, V> n = i.next();
                Entry<K, V> n2 = i2.next();
                if (n == null ? n2 != null : !n.equals(n2)) {
                    return false;
                }
            }
                
            return !(i.hasNext() || i2.hasNext());
        }
    }

    /**
     *
     * @return a string representation of the LinkedMap.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");

        Iterator<Entry<K, V>> i = iterator();
        for (; i.hasNext();) {
            buffer.append(i.next().toString());
            if (i.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
    static abstract class BaseIterator<K, V> implements Iterator, RemovalListener<K, V> {
        /**
         * end is the last node to return and current the next one; a null current means iteration
         * is over.
         */
        Node<K, V> end;
        Node<K, V> current;

        abstract Node<K, V> stepForward(Node<K, V> node);
        abstract Node<K, V> stepBackward(Node<K, V> node);

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            Node<K, V> result = current;
            current = advance();
            return result;
        }

        BaseIterator(Node<K, V> current, Node<K, V> end) {
            this.end = end;
            this.current = current;
        }

        private Node<K, V> advance() {
            // Reaching end, or having no end, stops the walk instead of stepping past it.
            if (current == end || end == null) {
                return null;
            }
            return stepForward(current);
        }
        
        @Override
        public final void onNodeRemoved(Node<K, V> node) {
            // Removing the only node left to visit, both current and end, ends iteration.
            if (end == node && node == current) {
                current = null;
                end = null;
            }
            // A removed end moves one step back toward the start, so the span still ends on a
            // linked node.
            if (end == node) {
                end = stepBackward(end);
            }
            // A removed current advances, which works because its links are still intact when the
            // listener runs: with A, B, C and current B, removing B moves current to C.
            if (current == node) {
                current = advance();
            }
        }
    }
    
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {
        public DescendingIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }

        @Override
        final Node<K, V> stepForward(Node<K, V> node) {
            // Steps toward the head, so it starts at a later node and ends at an earlier one.
            return node.prev;
        }

        @Override
        final Node<K, V> stepBackward(Node<K, V> node) {
            return node.next;
        }
    }
    
    static final class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }
        
        @Override
        final Node<K, V> stepForward(Node<K, V> node) {
            return node.next;
        }

        @Override
        final Node<K, V> stepBackward(Node<K, V> node) {
            return node.prev;
        }
    }
    
    /** Iterator not tied to start or end points; it follows the list as it currently is. */
    public final class Cursor implements Iterator<Node<K, V>>, RemovalListener<K, V> {
        // current is the last node returned
        private Node<K, V> current;
        
        /**
         * While true, the next call returns head, whatever head is by then.
         */
        private boolean atStart = true;
        
        @Override
        public final boolean hasNext() {
            if (atStart) {
                return head != null;
            }
            // Reads the live link, so a node appended after the last one returned is still found.
            return current != null && current.next != null;
        }

        @Override
        public final Node<K, V> next() {
            final Node<K, V> node;
            if (atStart) {
                atStart = false;
                node = head;
            } else {
                node = (current != null ? current.next : null);
            }
            this.current = node;
            return current;
        }

        @Override
        public final void onNodeRemoved(Node<K, V> node) {
            if (node == current) {
                // Steps back so the next call yields the removed node's successor once unlinked:
                // after returning B from A, B, C, removing B sets current to A and next returns C;
                // removing A from the start resets atStart, so next returns the new head.
                current = current.prev;
                atStart = current == null;
            }
        }

    }
}
