package com.rensavo.light.tabbedDialog;

import player.PreviewPlayer;
import player.TrackItem;
import player.TrackListAdapter;

import utils.IconResolver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rensavo.light.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailFragment extends Fragment {
    /**
     * Line count of the content view as last measured by collapseText; toggleText uses it as the
     * max-lines value when expanding.
     */
    private int fullLineCount;

    /**
     * Cuts the text to three lines plus an ellipsis, using the laid-out Layout, so it must run
     * only after the view has been measured. It records the full line count first, before
     * setMaxLines shrinks the view. Text of three lines or fewer is left untouched.
     */
    private void collapseText(TextView textView) {
        fullLineCount = textView.getLineCount();
        if (textView.getLineCount() > 3) {
            // end of the third line
            int lastCharShown = textView.getLayout().getLineEnd(2);
            // getLineEnd(2) is the exclusive end of the third line, so three characters are
            // dropped to make room for "...". For example, a third line ending at offset 150 keeps
            // characters 0 to 146 and appends the ellipsis.
            String lastTrim = textView.getText().subSequence(0, lastCharShown - 3) + "...";
            textView.setText(lastTrim);
            textView.setMaxLines(3);
        }
    }

    /**
     * Packs every value into the fragment's arguments Bundle so they survive fragment recreation;
     * onCreateView reads them back under the same keys. Passing null for topTracks and albumTracks
     * selects which list branch runs.
     */
    static AlbumDetailFragment newInstance(
            String titleText,
            String contentText,
            String topTracks,
            String albumTracks,
            String albumImage,
            String spotifyLink
    ) {

        AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("titleText", titleText);
        bundle.putString("contentText", contentText);
        bundle.putString("topTracks", topTracks);
        bundle.putString("albumTracks", albumTracks);
        bundle.putString("albumImage", albumImage);
        bundle.putString("spotifyLink", spotifyLink);
        albumDetailFragment.setArguments(bundle);
        return albumDetailFragment;
    }

    /**
     * Parses a year-month-day string and reformats it as day, short month name and year in the
     * default locale. On a ParseException, such as a year-only value, the input is logged and
     * returned unchanged, so the caller never receives null for non-null input.
     */
    private static String formatReleaseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        try {
            date = dateFormatter.format(dateFormat.parse(date));
        } catch (ParseException parseException) {
            Log.d("Beatfind-date", "ParseException - dateFormat " + parseException);
        }
        return date;
    }

    // Helper method to generate the view pager's tag
    private static String switcherTag(int viewId, long index) {
        // For example, viewId 7 and index 0 give "android:switcher:7:0". findFragmentByTag finds a
        // fragment only if the pager adapter registered it under this same format.
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * The link view's visibility doubles as the expanded/collapsed state: not visible means
     * collapsed, so this call expands. Collapsing goes back through collapseText, which
     * re-measures from the current full layout.
     */
    private void toggleText(final TextView contentView, final TextView linkView, String contentText, ImageButton fabView) {
        // If the text view is collapsed, expand it.
        if (linkView.getVisibility() != View.VISIBLE) {
            contentView.setText(contentText);
            // Restores the count saved by collapseText, undoing the setMaxLines(3) limit.
            contentView.setMaxLines(fullLineCount);
            linkView.setVisibility(View.VISIBLE);
            // A vertical scale of -1 mirrors the button icon upside down while expanded; 1
            // restores it.
            fabView.setScaleY(-1f);
        } else {
            collapseText(contentView);
            linkView.setVisibility(View.GONE);
            fabView.setScaleY(1f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        final TextView contentView = rootView.findViewById(R.id.content_view);
        final TextView linkView = rootView.findViewById(R.id.link_view);
        final TextView topTracks = rootView.findViewById(R.id.top_label);
        final ImageButton fabView = rootView.findViewById(R.id.button_fab);
        final Button spotifyView = rootView.findViewById(R.id.spotify);

        // All stay null when there are no arguments, which skips both list branches and leaves the
        // title empty.
        String titleText = null, contentText = null, topTracksText = null,
                albumTracks = null, albumImage = null, spotifyLink = null;

        if (getArguments() != null) {
            titleText = getArguments().getString("titleText");
            contentText = getArguments().getString("contentText");
            topTracksText = getArguments().getString("topTracks");
            albumTracks = getArguments().getString("albumTracks"); // full JSON
            albumImage = getArguments().getString("albumImage");
            spotifyLink = getArguments().getString("spotifyLink");
        }

        // Handle Last.fm bio in the artist tab
        if (contentText != null && contentText.length() > 270) {
            // Everything before the first anchor of this form is the plain bio. split removes the
            // delimiter itself, so the link text has to be rebuilt with it below.
            final String[] parts = contentText.split("<a href=\"https://www.last.fm/");
            final String shortenedText = parts[0].trim();
            // A bio without the anchor yields a single part, so the link becomes just the prefix
            // with an empty tail.
            final String lastPartText = parts.length > 1 ? parts[1] : "";

            contentView.setVisibility(View.VISIBLE);
            fabView.setVisibility(View.VISIBLE);
            contentView.setText(shortenedText);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                contentView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);

            // Prepends the delimiter that split consumed so Html.fromHtml sees a complete anchor
            // tag; LinkMovementMethod then makes it clickable.
            linkView.setText(Html.fromHtml("<a href=\"https://www.last.fm/" + lastPartText));
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setLinkTextColor(IconResolver.getAccentColor(getContext()));

            // Collapsing needs getLayout() and the line count, which exist only after the first
            // layout pass. The listener removes itself first because collapseText changes the text
            // and triggers further layouts.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Wait for layout so the line count of the contentView is known.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    collapseText(contentView);
                }
            });

            fabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the shortened bio, not the raw contentText, so expanding shows the
                    // text without the anchor tail.
                    toggleText(contentView, linkView, shortenedText, fabView);
                }
            });
        }

        // Track list (top tracks or album tracks)
        if (topTracksText != null) {
            final ArrayList<TrackItem> musicList = new ArrayList<>();
            
            RecyclerView recyclerView = rootView.findViewById(R.id.my_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setNestedScrollingEnabled(false);
            
            topTracks.setVisibility(View.VISIBLE);

            try {
                JSONObject rootObj = new JSONObject(topTracksText);
                // Expects an object whose "tracks" array holds items with name, preview_url, id,
                // artists and album.images. A missing key throws and ends the loop, but the tracks
                // already added are still shown.
                JSONArray tracks = rootObj.getJSONArray("tracks");

                for (int i = 0; i < tracks.length(); i++) {
                    TrackItem track = new TrackItem();
                    int pos = i + 1;
                    track.position = String.valueOf(pos);
                    final JSONObject jsonObject = tracks.getJSONObject(i);
                    track.title = jsonObject.getString("name");
                    track.previewUrl = jsonObject.getString("preview_url");
                    track.id = jsonObject.getString("id");

                    final JSONArray artistsArray = jsonObject.getJSONArray("artists");
                    // Artist names are joined with " - ", so ["A","B"] becomes "A - B" and a
                    // single artist gets no separator.
                    StringBuilder sb = new StringBuilder(artistsArray.length());
                    for (int j = 0; j < artistsArray.length(); j++) {
                        if (j == 0)
                            sb.append(artistsArray.getJSONObject(j).getString("name"));
                        else {
                            sb.append(" - ");
                            sb.append(artistsArray.getJSONObject(j).getString("name"));
                        }
                    }
                    track.artists = sb.toString();

                    final JSONArray imagesArray = jsonObject
                            .getJSONObject("album")
                            .getJSONArray("images");
                    // Picks the third image when there are at least three, otherwise the last one.
                    // With 3 images that is index 2, with 1 image index 0, and with none the URL
                    // is null.
                    track.imageUrl = imagesArray.length() > 0 ? imagesArray.getJSONObject(Math.min(2, imagesArray.length() - 1)).getString("url") : null;
                    musicList.add(track);
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and the list is still set up with whatever was
                // parsed.
                e.printStackTrace();
            }

            TrackListAdapter adapter = new TrackListAdapter(musicList, null);
            // The artist tab's listener. activeTab 1 means the album tab last started a preview,
            // so that tab (pager index 0) is rebuilt before this tab claims activeTab 2.
            adapter.setOnPlayListener(new TrackListAdapter.OnPlayListener() {
                @Override
                public void onPlay() {
                    if (getActivity() != null) {
                        if (getFragmentManager() != null) {
                            if (PreviewPlayer.activeTab == 1) {
                                final ViewPager pager = getActivity().findViewById(R.id.container);
                                final String tag = switcherTag(pager.getId(), 0);
                                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                                if (fragment != null) {
                                    // Detaching and re-attaching the same fragment destroys and
                                    // recreates its view through onCreateView. Reordering is
                                    // disabled so the two operations run in order.
                                    getFragmentManager().beginTransaction().setReorderingAllowed(false).detach(fragment).attach(fragment).commit();
                                }
                            }
                        }
                    }
                    PreviewPlayer.activeTab = 2;
                }
            });
            recyclerView.setAdapter(adapter);

        } else if (albumTracks != null) {
            final TextView releaseDate = rootView.findViewById(R.id.release);
            ArrayList<TrackItem> musicList = new ArrayList<>();
            RecyclerView recyclerView = rootView.findViewById(R.id.my_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setNestedScrollingEnabled(false);

            try {
                JSONObject albumObject = new JSONObject(albumTracks);
                // The album name from the JSON replaces the titleText argument for this tab.
                titleText = albumObject.getString("name");
                
                // Copyrights
                JSONArray copyrightsArray = albumObject.optJSONArray("copyrights");
                if (copyrightsArray != null && copyrightsArray.length() > 0) {
                    JSONObject copyrightsObject = copyrightsArray.getJSONObject(0);
                    final TextView copyrightView = rootView.findViewById(R.id.copyright);
                    copyrightView.setVisibility(View.VISIBLE);
                    String copyrights = copyrightsObject.getString("text").replace("(C)", "\u00a9").replace("(P)", "\u2117");
                    if (copyrights.startsWith("\u00a9"))
                        copyrights = copyrights.substring(1);
                    copyrights = "\u00a9 " + copyrights;
                    copyrightView.setText(copyrights);
                }

                // Date
                String date = albumObject.getString("release_date");
                String tempDate = formatReleaseDate(date);
                // formatReleaseDate returns its input when parsing fails, so the row is hidden
                // only for an empty release_date.
                if (!tempDate.isEmpty()) {
                    releaseDate.setVisibility(View.VISIBLE);
                    releaseDate.setText(tempDate);
                }

                // Tracks from the full album object
                final JSONArray tracks = albumObject.getJSONObject("tracks").getJSONArray("items");

                // Album track items carry no images, so every row reuses the cover URL passed in
                // as albumImage.
                for (int i = 0; i < tracks.length(); i++) {
                    TrackItem track = new TrackItem();
                    int pos = i + 1;
                    track.position = String.valueOf(pos);
                    final JSONObject jsonObject = tracks.getJSONObject(i);
                    track.title = jsonObject.getString("name");
                    track.previewUrl = jsonObject.getString("preview_url");
                    track.id = jsonObject.getString("id");

                    final JSONArray artistsArray = jsonObject.getJSONArray("artists");
                    StringBuilder sb = new StringBuilder(artistsArray.length());
                    for (int j = 0; j < artistsArray.length(); j++) {
                        if (j == 0)
                            sb.append(artistsArray.getJSONObject(j).getString("name"));
                        else {
                            sb.append(" - ");
                            sb.append(artistsArray.getJSONObject(j).getString("name"));
                        }
                    }
                    track.artists = sb.toString();
                    track.imageUrl = albumImage; // album cover
                    musicList.add(track);

                    TrackListAdapter adapter = new TrackListAdapter(musicList, null);
                    // Mirrors the artist tab's listener. If the artist tab last played (activeTab
                    // 2), the fragment at pager index 1 is rebuilt, and then activeTab becomes 1.
                    adapter.setOnPlayListener(new TrackListAdapter.OnPlayListener() {
                        @Override
                        public void onPlay() {
                            if (getActivity() != null) {
                                if (getFragmentManager() != null) {
                                    if (PreviewPlayer.activeTab == 2) {
                                        ViewPager pager = getActivity().findViewById(R.id.container);
                                        String tag = switcherTag(pager.getId(), 1);
                                        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                                        if (fragment != null) {
                                            getFragmentManager().beginTransaction().setReorderingAllowed(false).detach(fragment).attach(fragment).commit();
                                        }
                                    }
                                }
                            }
                            PreviewPlayer.activeTab = 1;
                        }
                    });
                    recyclerView.setAdapter(adapter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The accent color comes from IconResolver so it matches the link color set in the bio
        // branch.
        final TextView title = rootView.findViewById(R.id.title);
        title.setText(titleText);
        title.setTextColor(IconResolver.getAccentColor(getContext()));

        // Copied into a final local so the anonymous click listener can capture it; the button
        // opens that link with an ACTION_VIEW intent.
        final String link = spotifyLink;
        spotifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        });

        return rootView;
    }
}
