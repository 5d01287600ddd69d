package clicks;

import adapters.ListItem;
import adapters.SubAdapter;

import android.view.View;

/** Hears a click on a row of a CompositeAdapter. */
public interface ItemClickListener {

    /**
     * @param adapter the run of rows the clicked one is in
     * @param position the row's position in the whole adapter
     * @return for a click listener, whether it handled the click; for a pre-click listener,
     *     whether the click goes on to the click listener
     */
    boolean onClick(View v, SubAdapter adapter, ListItem item, int position);
}
