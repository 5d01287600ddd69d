/*
 * Builds one history row by chaining the with-setters, each returning the same object, then fills
 * the history_row layout from those fields when bind is called.
 */
package items;

import adapters.ListItem;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rensavo.light.R;

import java.util.Date;

/** A history row: the track's cover, title, artist and the day it was found. */
public class HistoryItem extends ListItem {

    private String title;
    private String artist;
    private String imageUrl;
    /**
     * Stays 0 when withDate is never called, so bind then formats the start of 1970.
     */
    private long date;

    public HistoryItem withTitle(String title) {
        this.title = title;
        return this;
    }

    public HistoryItem withArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public HistoryItem withImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /** @param date milliseconds since 1970 */
    public HistoryItem withDate(long date) {
        this.date = date;
        return this;
    }

    /**
     * Sets the id field that HistoryItem inherits from ListItem.
     */
    public HistoryItem withId(int id) {
        this.id = id;
        return this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_row;
    }

    /**
     * The date is shown as a day only, in the device's short date format; the time of day is
     * dropped.
     */
    @Override
    public void bind(View view) {
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.artist)).setText(artist);
        ((TextView) view.findViewById(R.id.date)).setText(DateFormat.getDateFormat(view.getContext()).format(new Date(date)));
        // The music-note drawable shows while the cover is loading.
        Glide.with(view).load(imageUrl).placeholder(R.drawable.ic_music_note_grey_512dp)
                .into((ImageView) view.findViewById(R.id.albumArt));
    }
}
