package clicks;

import adapters.ListItem;
import adapters.SubAdapter;

import android.view.View;

/** Hears a long click on a row of a CompositeAdapter. */
public interface ItemLongClickListener {

    /** @return whether it handled the long click; if not, the adapter may select the row */
    boolean onLongClick(View v, SubAdapter adapter, ListItem item, int position);
}
