// Stand-in for the host framework's map from int keys to values.
package ice.util.alg;

import java.util.Vector;

public class HashArray {
    final Vector entries = new Vector();

    public void put(int index, Object value) {
        Entry e = find(index);
        if (e == null) entries.add(e = new Entry(index));
        e.value = value;
    }

    public Object get(int index) {
        Entry e = find(index);
        return e == null ? null : e.value;
    }

    public Entry[] getEntries() { return (Entry[]) entries.toArray(new Entry[0]); }

    Entry find(int index) {
        for (Object e : entries) if (((Entry) e).key == index) return (Entry) e;
        return null;
    }

    public static class Entry {
        public Object value;
        final int key;
        Entry(int key) { this.key = key; }
        public int index() { return key; }
    }
}
