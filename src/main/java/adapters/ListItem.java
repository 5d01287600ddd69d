package adapters;

import android.view.View;

/** One row of a CompositeAdapter: it names its layout and fills the view inflated from it. */
public abstract class ListItem {

    /** The row's stable id. */
    protected long id;
    boolean selected;

    public abstract int getLayoutRes();

    public abstract void bind(View view);

    /** Whether the row can be clicked and selected. */
    public boolean isSelectable() {
        return true;
    }
}
