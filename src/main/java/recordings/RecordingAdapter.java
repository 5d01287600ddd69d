package recordings;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavo.light.R;
import com.rensavo.light.activities.OfflineSearch;

import java.io.File;
import java.util.ArrayList;

import helpers.LevelReader;
import helpers.SearchManager;
import player.PreviewPlayer;
import utils.IconResolver;

/**
 * Rows of saved recordings, each with its title and date. A tap searches the row's file with
 * the callback OfflineSearch keeps in SearchManager; the play button plays it.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.Row> {

    /** Whether OfflineSearch's result panel is closed. */
    public static boolean panelClosed = true;

    private final ArrayList<Recording> recordings;
    private int highlighted = -1;
    private int highlightColor;

    /** context may be null (OfflineSearch passes none); the rows take their parent's. */
    public RecordingAdapter(ArrayList<Recording> recordings, Context context) {
        this.recordings = recordings;
    }

    /**
     * Takes the row at position out of the list before OfflineSearch's notifyItemRemoved, and
     * deletes its file unless the search could not reach the service (code SAVED_FOR_LATER).
     */
    public void remove(int position, int code) {
        Recording recording = recordings.remove(position);
        if (code != SearchManager.SAVED_FOR_LATER) {
            new File(recording.path).delete();
        }
    }

    /** Marks the row at position in the accent colour. */
    public void highlight(int position, Context context) {
        highlighted = position;
        highlightColor = IconResolver.getAccentColor(context);
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        Recording recording = recordings.get(position);
        row.title.setText(recording.title);
        row.date.setText(DateFormat.getMediumDateFormat(row.itemView.getContext()).format(recording.modified) + " "
                + DateFormat.getTimeFormat(row.itemView.getContext()).format(recording.modified));
        row.itemView.setBackgroundColor(position == highlighted ? highlightColor : Color.TRANSPARENT);
        row.itemView.setOnClickListener(v -> {
            OfflineSearch.searchedPosition = row.getAdapterPosition();
            panelClosed = false;
            LevelReader.from(v.getContext()).prepare(v.getContext(), recording.path);
            SearchManager.search();
        });
        row.play.setOnClickListener(v -> PreviewPlayer.getInstance().play(recording.path));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    static class Row extends RecyclerView.ViewHolder {

        final TextView title, date;
        final View play;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            play = view.findViewById(R.id.play);
        }
    }
}
