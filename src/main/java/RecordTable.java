/**
 * Maps int keys to objects in one open-addressed table with linear probing. A probe starts at key
 * % capacity and steps one slot at a time, wrapping around. Two marker keys tell never-used slots
 * from removed ones, so a probe stops at a never-used slot but passes removed ones. put doubles
 * the table once size reaches three quarters of capacity.
 */
public final class RecordTable {
    
    private int threshold;
    
    int size;
    // Integer.MIN_VALUE + 1 marks an empty slot, Integer.MIN_VALUE a removed one
    int[] keys = new int[128];
    Object[] values = new Object[128];
    
    RecordTable() {
        
        {for (int i = 0; i < 128; i ++) keys[i] = Integer.MIN_VALUE + 1;}
        // 96 is 75% of 128.
        this.threshold = 96;
        this.size = 0;
        
    }
    
    public final Object get(int i) {
        int slot = i % keys.length;
        int firstSlot = -1;
        // Stops at the key, at an empty slot, or after a full lap back to firstSlot. Example with
        // 128 slots: key 133 starts at slot 5 and, if slot 5 holds key 5, is found at slot 6.
        while (slot != firstSlot && (keys[slot] == Integer.MIN_VALUE || keys[slot] != Integer.MIN_VALUE + 1 && keys[slot] != i)) {
            if (firstSlot == -1) firstSlot = slot;
            slot = (slot + 1) % keys.length;
        }
        
        if (keys[slot] == Integer.MIN_VALUE + 1 || slot == firstSlot) return null;
        
        return values[slot];
    }
    
    public final void put(int i, Object obj) {
        int slot = i % keys.length;
        int firstSlot = -1;
        int removedSlot = -1;
        while (slot != firstSlot && (keys[slot] == Integer.MIN_VALUE || keys[slot] != Integer.MIN_VALUE + 1 && keys[slot] != i)) {
            if (firstSlot == -1) firstSlot = slot;
            // Remembers the last removed slot it passes.
            if (keys[slot] == Integer.MIN_VALUE) removedSlot = slot;
            slot = (slot + 1) % keys.length;
        }
        
        // An existing key is overwritten in place. A new key goes into a removed slot seen on the
        // way if there is one, else into the empty slot that ended the probe. After a full lap
        // with no removed slot, nothing is stored.
        if ((keys[slot] != Integer.MIN_VALUE + 1 && slot != firstSlot || removedSlot == -1)) {
            if (firstSlot != slot) {
                if (keys[slot] == Integer.MIN_VALUE || keys[slot] == Integer.MIN_VALUE + 1 || keys[slot] != i) {
                    keys[slot] = i;
                    values[slot] = obj;
                    this.size ++;
                } else values[slot] = obj;
            }
        } else {
            keys[removedSlot] = i;
            values[removedSlot] = obj;
            this.size ++;
        }
        
        // Rehashing reinserts only live keys, which also drops removed markers and resets size.
        if (this.size >= this.threshold) {
            {
                // Example: 128 slots become 256, with threshold 192.
                int capacity = 2 * keys.length;
                this.threshold = capacity * 75 / 100;
                int[] oldKeys = keys;
                Object[] oldValues = values;
                keys = new int[capacity];
                values = new Object[capacity];
                for (i = 0; i < capacity; i ++) keys[i] = Integer.MIN_VALUE + 1;
                this.size = 0;
                for (i = 0; i < oldKeys.length; i ++) {
                    if (oldKeys[i] == Integer.MIN_VALUE + 1 || oldKeys[i] == Integer.MIN_VALUE) {}
                    else {
                        put(oldKeys[i], oldValues[i]);
                    }
                }
            }
            
            return;
            
        }
    }
}
