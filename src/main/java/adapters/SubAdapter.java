package adapters;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of rows inside a CompositeAdapter, which shows each change made to it. Click listeners are
 * told which run the clicked row is in.
 */
public class SubAdapter {

    final List<ListItem> items = new ArrayList<>();
    CompositeAdapter owner;

    public int size() {
        return items.size();
    }

    /** Puts rows in at this index of the run. */
    protected void insert(int index, List<? extends ListItem> rows) {
        items.addAll(index, rows);
        owner.notifyItemRangeInserted(owner.offsetOf(this) + index, rows.size());
    }

    /** Takes out the rows from index from up to, not including, to. */
    protected void remove(int from, int to) {
        items.subList(from, to).clear();
        owner.notifyItemRangeRemoved(owner.offsetOf(this) + from, to - from);
    }
}
