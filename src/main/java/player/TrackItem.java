package player;

/** A row of a track list. */
public class TrackItem {

    public String position;
    public String title;
    public String artists;
    public String id;
    public String previewUrl;
    public String imageUrl;
}
