package items;

import adapters.ListItem;

import android.view.View;

import com.rensavo.light.R;

/** The footer row that shows more rows are on their way; it cannot be clicked or selected. */
public class LoadingItem extends ListItem {

    /** Its id stays below the history rows' ids, which start at 100. */
    public LoadingItem() {
        id = 1;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.loading_row;
    }

    @Override
    public void bind(View view) {
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
