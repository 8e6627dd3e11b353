package it.quarozo.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A hybrid between Hashtable and Vector
 *     
 */
public class SimpleOrderedHashtable {

    /**
     * Both collections are meant to hold the same keys. orderedKeys sets the order used by index
     * access and enumerations, while hashTable holds the values.
     */
    private Vector orderedKeys;
    private Hashtable hashTable;

    /**
     *  Creates a new SimpleOrderedHashtable
     */
    public SimpleOrderedHashtable () {
        this.orderedKeys = new Vector();
        this.hashTable = new Hashtable();
    }
    
    /**
     * Creates a new SimpleOrderedHashtable
     */     
    public SimpleOrderedHashtable ( int initialCapacity ) {
        this.orderedKeys = new Vector( initialCapacity );
        this.hashTable = new Hashtable( initialCapacity );
    }

    /**
     * Adds the specified element to this table
     * If the key already exists the previous element is replaced
     * @param    key     the hashtable key
     * @param    value   the element to be added
     * @return   if the key exists returns the prev element
     */        
    public synchronized Object put(Object key, Object value) {
        // Scans the key list in order, so put costs time in proportion to size. Replacing an
        // existing key keeps its original position. Hashtable.put throws NullPointerException for
        // a null key or value.
        int e = this.orderedKeys.indexOf(key);
        if (e==-1) {
        	this.orderedKeys.addElement(key);
        } else {
        	this.orderedKeys.setElementAt(key, e);
        }    
        return this.hashTable.put(key, value);
    }

    
    /**
     * Returns the element for the specified key
     */
    public synchronized Object get(Object key) {
        return this.hashTable.get(key);
    }
    
    /**
     * Returns an enumeration type object of the 
     * ordered keys of this table
     */
    public synchronized Enumeration keys() {
        // Enumerates the live Vector rather than a copy.
        return this.orderedKeys.elements();
    }
    
    /**
     * Returns an enumeration type object of the 
     * ordered elements of this table
     */
    public synchronized Enumeration elements() {
    	// Values are returned in key order. The count comes from hashTable, which matches
    	// orderedKeys while both hold the same keys.
    	int s = this.hashTable.size();
		Vector elements = new Vector(s);
    	for (int i=0;i<s;i++) {
    		elements.addElement(this.elementAt(i));
    	}
        return elements.elements();
    }
    
    /**
     * Returns the element at the specified
     * index position
     */
    public synchronized Object elementAt(int index) 
        throws ArrayIndexOutOfBoundsException {
        Object key = this.orderedKeys.elementAt(index);
        return this.hashTable.get(key);
    }

    
    /**
     * Returns the key at the specified
     * index position
     */
    public synchronized Object keyAt(int index)
        throws ArrayIndexOutOfBoundsException {
        return this.orderedKeys.elementAt(index);
    }
    
    /**
     * Returns the index of the specified key
     */
    public synchronized int getIndex(Object key) {
        return this.orderedKeys.indexOf(key);
    }

    
    /**
     * Removes the element for the specified key
     */
    public synchronized void remove(Object key) {
        // A key that is not present changes nothing. Removal scans the key list.
        this.orderedKeys.removeElement(key);
        this.hashTable.remove(key);
    }
    
    
    /**
     * Removes the element for the specified index position
     */
    public synchronized void removeElementAt(int i) {
        // The key is fetched before removal, because removeElementAt shifts the later keys down.
        Object key = this.orderedKeys.elementAt(i);
        this.orderedKeys.removeElementAt(i);
        this.hashTable.remove(key);
    }
    
    /**
     * Clears this table 
     */
    public synchronized void clear() {
        this.orderedKeys.removeAllElements();
        this.hashTable.clear();
    }

    /**
     * Returns the number of keys in this table 
     * (which obviously is the same as the number of elements)
     */
    public synchronized int size() {
        return this.orderedKeys.size();
    }

    /**
     * Increases the capacity of the ordered key list
     * See the API documentation for the Vector class
     */
    public synchronized void ensureCapacity(int capacity) {
        // Only the key list grows; the hashtable's capacity is unchanged.
        this.orderedKeys.ensureCapacity(capacity);
    }
    
    /**
     * Returns the string representation of this table
     */
    @Override
    public synchronized String toString() {
        // Follows Hashtable's own ordering, not insertion order.
        return this.hashTable.toString();
    }
}
