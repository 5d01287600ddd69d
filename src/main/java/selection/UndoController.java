package selection;

import adapters.CompositeAdapter;
import adapters.ListItem;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Takes rows out of a CompositeAdapter behind a Snackbar that offers to undo. When the Snackbar
 * goes without undo, or at commit, the Listener is told to delete them for good.
 */
public class UndoController {

    /** Hears which rows were removed for good. */
    public interface Listener {

        /**
         * @param positions the rows' positions before they were taken out
         * @param items the rows, in the order of their positions
         */
        void onCommit(Set<Integer> positions, ArrayList<ListItem> items);
    }

    private final CompositeAdapter adapter;
    private final Listener listener;
    private Snackbar snackbar;
    private TreeSet<Integer> pendingPositions;
    private ArrayList<ListItem> pendingItems;

    public UndoController(CompositeAdapter adapter, Listener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    /** The Snackbar of the last removal; null before the first. */
    public Snackbar getSnackbar() {
        return snackbar;
    }

    /** Takes out the rows at these positions and shows the Snackbar for duration ms. */
    public void remove(View view, String text, String actionText, int duration, Set<Integer> positions) {
        pendingPositions = new TreeSet<>(positions);
        pendingItems = new ArrayList<>();
        for (int position : pendingPositions.descendingSet()) {
            pendingItems.add(0, adapter.remove(position));
        }
        snackbar = Snackbar.make(view, text, duration).setAction(actionText, v -> undo());
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar bar, int event) {
                if (event != DISMISS_EVENT_ACTION) {
                    commit(pendingPositions);
                }
            }
        });
        snackbar.show();
    }

    private void undo() {
        int i = 0;
        for (int position : pendingPositions) {
            adapter.insert(position, pendingItems.get(i++));
        }
        pendingPositions = null;
    }

    /**
     * Has the rows that wait on undo deleted now and closes the Snackbar. The rows are those that
     * remove() took out; the selections the caller passes do not change them.
     */
    public void commit(Set selections) {
        if (pendingPositions == null) {
            return;
        }
        Set<Integer> positions = pendingPositions;
        pendingPositions = null;
        listener.onCommit(positions, pendingItems);
        snackbar.dismiss();
    }
}
