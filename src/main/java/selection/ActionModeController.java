package selection;

import adapters.CompositeAdapter;
import adapters.ListItem;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * The action mode of a CompositeAdapter's selection: a long click starts it with the menu and
 * selects the row, clicks toggle rows while it is active, and its end clears the selection.
 */
public class ActionModeController {

    private final CompositeAdapter adapter;
    private final int menuRes;
    private final ActionMode.Callback callback;
    private ActionMode actionMode;

    /** The callback hears the action mode's events after the menu is inflated into it. */
    public ActionModeController(CompositeAdapter adapter, int menuRes, ActionMode.Callback callback) {
        this.adapter = adapter;
        this.menuRes = menuRes;
        this.callback = callback;
    }

    public boolean isActive() {
        return actionMode != null;
    }

    /** While the action mode is active, toggles the row and returns true; else null, not handled. */
    public Boolean onClick(ListItem item) {
        if (actionMode == null) {
            return null;
        }
        adapter.toggle(item);
        return true;
    }

    /** Starts the action mode with the row selected; null when it is active already. */
    public ActionMode onLongClick(AppCompatActivity activity, int position) {
        if (actionMode != null) {
            return null;
        }
        actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(menuRes, menu);
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                adapter.deselect();
                callback.onDestroyActionMode(mode);
            }
        });
        if (actionMode != null) {
            adapter.toggle(adapter.getItem(position));
        }
        return actionMode;
    }
}
