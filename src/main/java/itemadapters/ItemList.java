package itemadapters;

import adapters.ListItem;
import adapters.SubAdapter;

import java.util.Collections;
import java.util.List;

/** A list of rows for a CompositeAdapter, which shows each change as it is made. */
public class ItemList extends SubAdapter {

    public void add(ListItem item) {
        insert(size(), Collections.singletonList(item));
    }

    public void addAll(List<? extends ListItem> items) {
        insert(size(), items);
    }

    public void clear() {
        remove(0, size());
    }
}
