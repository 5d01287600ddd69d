/*
 * Binds TrackItem rows from the constructor's list into track_row views. A play tap sends the
 * row's preview to the shared PreviewPlayer, which stops any preview already playing, and then
 * tells the listener.
 */
package player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rensavo.light.R;

import java.util.ArrayList;

/** Rows of tracks; a row's play button plays its preview through PreviewPlayer. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    /** Hears that a row started its preview. */
    public interface OnPlayListener {
        void onPlay();
    }

    /**
     * Held as passed and not copied, so changes to it show only once the caller notifies the
     * adapter.
     */
    private final ArrayList<TrackItem> tracks;
    /**
     * May be null; the click handler checks for that before calling it.
     */
    private OnPlayListener onPlayListener;

    public TrackListAdapter(ArrayList<TrackItem> tracks, OnPlayListener onPlayListener) {
        this.tracks = tracks;
        this.onPlayListener = onPlayListener;
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        TrackItem track = tracks.get(position);
        row.position.setText(track.position);
        row.title.setText(track.title);
        row.artists.setText(track.artists);
        Glide.with(row.itemView).load(track.imageUrl).into(row.image);
        // A preview URL that is null, or the text "null", hides the button. INVISIBLE keeps its
        // space in the layout.
        row.play.setVisibility(track.previewUrl == null || track.previewUrl.equals("null") ? View.INVISIBLE : View.VISIBLE);
        // The listener is set again on every bind because views are recycled, and it captures this
        // position's track.
        row.play.setOnClickListener(v -> {
            PreviewPlayer.getInstance().play(track.previewUrl);
            if (onPlayListener != null) {
                // Called after play has released the previous player and started preparing the new
                // one.
                onPlayListener.onPlay();
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    static class Row extends RecyclerView.ViewHolder {

        final TextView position, title, artists;
        final ImageView image, play;

        Row(View view) {
            super(view);
            position = view.findViewById(R.id.position);
            title = view.findViewById(R.id.title);
            artists = view.findViewById(R.id.artists);
            image = view.findViewById(R.id.image);
            play = view.findViewById(R.id.play);
        }
    }
}
