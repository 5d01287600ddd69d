package adapters;

import clicks.ItemClickListener;
import clicks.ItemLongClickListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A RecyclerView adapter that shows the rows of its runs one run after another, with the rows'
 * stable ids, click listeners and a selection of rows.
 */
public class CompositeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SubAdapter> parts = new ArrayList<>();
    private boolean selectable;
    private boolean multiSelect;
    private boolean selectOnLongClick;
    private ItemClickListener onClickListener;
    private ItemClickListener onPreClickListener;
    private ItemLongClickListener onLongClickListener;

    /** An adapter that shows these runs in this order. */
    public static CompositeAdapter of(List<? extends SubAdapter> parts) {
        CompositeAdapter adapter = new CompositeAdapter();
        for (SubAdapter part : parts) {
            part.owner = adapter;
            adapter.parts.add(part);
        }
        return adapter;
    }

    /** Rows can be selected only when this is on. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** Off, selecting a row deselects the others. */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** On, a long click that no listener handled toggles the row; off, a plain click does. */
    public void setSelectOnLongClick(boolean selectOnLongClick) {
        this.selectOnLongClick = selectOnLongClick;
    }

    public void setOnClickListener(ItemClickListener listener) {
        onClickListener = listener;
    }

    /** Hears each click first; when it answers false, the click goes no further. */
    public void setOnPreClickListener(ItemClickListener listener) {
        onPreClickListener = listener;
    }

    public void setOnLongClickListener(ItemLongClickListener listener) {
        onLongClickListener = listener;
    }

    int offsetOf(SubAdapter part) {
        int offset = 0;
        for (SubAdapter earlier : parts) {
            if (earlier == part) {
                break;
            }
            offset += earlier.size();
        }
        return offset;
    }

    private SubAdapter partAt(int position) {
        for (SubAdapter part : parts) {
            if (position < part.size()) {
                return part;
            }
            position -= part.size();
        }
        return null;
    }

    public ListItem getItem(int position) {
        SubAdapter part = partAt(position);
        return part.items.get(position - offsetOf(part));
    }

    /** Takes the row at this position out of its run and returns it. */
    public ListItem remove(int position) {
        SubAdapter part = partAt(position);
        int index = position - offsetOf(part);
        ListItem item = part.items.get(index);
        part.remove(index, index + 1);
        return item;
    }

    /** Puts a row in at this position, in the first run that reaches it. */
    public void insert(int position, ListItem item) {
        for (SubAdapter part : parts) {
            if (position <= part.size()) {
                part.insert(position, Collections.singletonList(item));
                return;
            }
            position -= part.size();
        }
    }

    /** Selects the row, or deselects it when it is selected. */
    public void toggle(ListItem item) {
        if (!selectable) {
            return;
        }
        boolean select = !item.selected;
        if (!multiSelect) {
            deselect();
        }
        item.selected = select;
        int offset = 0;
        for (SubAdapter part : parts) {
            int index = part.items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(offset + index);
            }
            offset += part.size();
        }
    }

    /** The positions of the selected rows, in order; a copy. */
    public Set<Integer> getSelections() {
        Set<Integer> positions = new TreeSet<>();
        for (int position = 0; position < getItemCount(); position++) {
            if (getItem(position).selected) {
                positions.add(position);
            }
        }
        return positions;
    }

    public void deselect() {
        for (int position : getSelections()) {
            getItem(position).selected = false;
            notifyItemChanged(position);
        }
    }

    /** Writes the selected positions into the state and returns it. */
    public Bundle saveInstanceState(Bundle outState) {
        outState.putIntegerArrayList("selections", new ArrayList<>(getSelections()));
        return outState;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SubAdapter part : parts) {
            count += part.size();
        }
        return count;
    }

    /** The row's layout is its view type. */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutRes();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnClickListener(v -> click(v, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> longClick(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        item.bind(holder.itemView);
        holder.itemView.setActivated(item.selected);
    }

    private void click(View v, int position) {
        if (position == RecyclerView.NO_POSITION || !getItem(position).isSelectable()) {
            return;
        }
        ListItem item = getItem(position);
        if (onPreClickListener != null && !onPreClickListener.onClick(v, partAt(position), item, position)) {
            return;
        }
        boolean handled = onClickListener != null && onClickListener.onClick(v, partAt(position), item, position);
        if (!handled && !selectOnLongClick) {
            toggle(item);
        }
    }

    private boolean longClick(View v, int position) {
        if (position == RecyclerView.NO_POSITION || !getItem(position).isSelectable()) {
            return false;
        }
        ListItem item = getItem(position);
        if (onLongClickListener != null && onLongClickListener.onLongClick(v, partAt(position), item, position)) {
            return true;
        }
        if (selectOnLongClick) {
            toggle(item);
        }
        return selectOnLongClick;
    }
}
