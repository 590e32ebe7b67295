/*
 * Builds an Android audio player widget: previous, play and next buttons sit above a list of
 * tracks collected from the audio enclosure links in the Atom entries of the pages of an attached
 * paged document control. Selecting a track resets one shared MediaPlayer and checks the track URL
 * on a background check. It then sets the data source and prepares asynchronously. Preparation
 * starts playback, completion advances to the next track, and failures store an "error" key on the
 * track's dictionary. The `playing` and `trackNumber` fields are shared state that the list
 * adapter reads on every redraw to pick row colours and the animated, locked or error icon. The
 * control also observes the attached control's pageNumber to highlight and scroll to tracks on the
 * visible page, and it publishes changes to `playing` through its own observation manager.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A RelativeLayout holding the play button centred at the top, with previous and next beside it
 * and the track list filling the space below. The Observable methods are passed straight to the
 * `om` manager.
 */
public class SoundPlayerControl extends RelativeLayout implements Observable {

    /**
     * These constants are set as view tags on the created views. playButtonTag is also the play
     * button's view id, which the LEFT_OF, RIGHT_OF and BELOW layout rules refer to.
     */
    public static final int titleLabelTag = 1;
    public static final int artistLabelTag = 2;
    public static final int thumbImageTag = 3;
    public static final int playbackImageTag = 4;
    public static final int prevButtonTag = 5;
    public static final int playButtonTag = 6;
    public static final int nextButtonTag = 7;
    public static final int timerLabelTag = 8;
    public static final int scrubberTag = 9;

    /**
     * Asked once per page during refreshTracklist. Returning false marks every track on that page
     * as locked: the row shows a locked icon and setTrackNumber selects the track but never loads
     * it. With no provider set, no track is locked.
     */
    public interface TrackPermissionsProvider {

        boolean canPlayTrackForPageNumber(int pageNumber);
    }

    // Sentinel value meaning no colour has been set.
    private static final int NOCOLOR = 0x010101;

    /**
     * Cached for the whole process; 0 means it has not been read yet, and screenDensity() fills it
     * on first use.
     */
    private static float screenDensity = 0;

    /**
     * Starts true to match the buttons' initial visibility, so calling setShowMediaButtons(true)
     * before any change does nothing.
     */
    private boolean showMediaButtons = true;

    private PagedDocControl attachedControl;
    private TrackPermissionsProvider permissionsProvider;
    /**
     * True when at least one track in the current list has an icon URL; refreshTracklist
     * recomputes it. The thumbnail column is drawn only when both this flag and showThumbnails are
     * set.
     */
    private boolean hasThumbnails;
    protected boolean showThumbnails;
    /**
     * Maps an icon URL string to its decoded Bitmap. imageForTrack creates it on first use, and
     * entries are never removed.
     */
    private Dictionary thumbnailCache;
    private ListView trackListView;
    private MediaPlayer mediaPlayer;
    /**
     * Set only in onPrepared and cleared before each reset. While it is false, the play toggle
     * reloads the current track instead of calling start or pause.
     */
    private boolean mediaPlayerReady;

    private Label timerLabel;

    private SeekBar scrubber;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

    protected Label artistLabel;
    protected Label titleLabel;
    protected String currentTrackTitle;
    protected boolean playing;
    /**
     * Index into tracklist of the selected track, and also its position in the list view; -1 means
     * no track is selected.
     */
    protected int trackNumber;
    /**
     * When true, both normal completion and errors move on to the following track, stopping after
     * the last one.
     */
    protected boolean shouldAutoPlayNextTrack;

    protected int backgroundColor = Color.WHITE;
    protected int selectedBackgroundColor = NOCOLOR;
    protected int iconColor = NOCOLOR;
    protected int activePageTextColor = NOCOLOR;
    /**
     * Background for rows whose track is on the visible page, unless that row is the current
     * track.
     */
    protected int activePageBackgroundColor = Color.argb(255, 0xf8, 0xed, 0xc4);
    protected int playingAnimationColor = NOCOLOR;
    protected Bitmap[] playbackImages;
    /**
     * Lower bound in pixels for a row's height. It stays 0 unless set, so rows are sized from
     * their two labels.
     */
    protected int minRowHeight;

    private final Observable.ObservationManager om = new Observable.ObservationManager(this);
    /**
     * Each entry is a Dictionary that always has pageNumber, trackNumber and locked. It has title,
     * artist, icon and href only when the enclosure supplied them, and "error" after a failed load
     * or playback.
     */
    private final ArrayList<Dictionary> tracklist = new ArrayList<Dictionary>();
    /**
     * Reflection lookup of the data source's entryForPageNumber(int), together with the data
     * source it was looked up on; see supportsEntryForPageNumber.
     */
    private Method cachedEntryForPageNumber = null;
    private DocumentDataSource cachedReflectionDataSource = null;
    /**
     * Icon URL strings whose background download is in flight. Rows redraw often, and this set
     * stops the same icon from being fetched twice before the first download lands. It is only
     * touched on the UI thread.
     */
    private final HashSet<String> pendingThumbnails = new HashSet<String>();


    public SoundPlayerControl(Context context) {
        super(context);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Called by every constructor. It builds the template labels, the player and its listeners,
     * the button row and the track list, and finally applies the default background.
     */
    protected void initControl() {
        // Converts 8dp to pixels for the top padding; at density 2.0 that is 16 px.
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f, getResources().getDisplayMetrics());
        setPadding(0, topMargin, 0, 0);

        shouldAutoPlayNextTrack = true;
        trackNumber = -1;
        currentTrackTitle = "";
        showThumbnails = true;


        // Fourteen frames for the "now playing" animation, decoded from embedded image data.
        // setPlaybackImages can replace them.
        Bitmap playbackImages[] = {
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_01.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_02.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_03.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_04.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_05.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_06.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_07.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_08.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_09.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_10.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_11.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_12.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_13.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_14.image),
        };
        this.playbackImages = playbackImages;

        // titleLabel and artistLabel are never added to this layout. They are templates:
        // createLabelFromTemplate copies their font and colours into every row, and their font
        // metrics set the row height. Font sizes are scaled by density, so 16 becomes 32 px at
        // density 2.0.
        titleLabel = new Label(this.getContext());
        setBackgroundForApi(titleLabel, null);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setMaxLines(1);
        titleLabel.setFont(new Font(Typeface.DEFAULT, 16 * screenDensity()));
        titleLabel.setTextColor(Color.BLACK);
        artistLabel = new Label(this.getContext());
        setBackgroundForApi(artistLabel, null);
        artistLabel.setEllipsize(TextUtils.TruncateAt.END);
        artistLabel.setMaxLines(1);
        artistLabel.setFont(new Font(Typeface.DEFAULT, 13 * screenDensity()));
        artistLabel.setTextColor(Color.LTGRAY);

        // One player is reused for every track, and setTrackNumber resets it before each new data
        // source.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playing is cleared first so the row animation stops and the button shows play
                // before any advance to the following track.
                setPlaying(false);
                playbackDidFinish();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error has been handled, so the completion
                // listener is not also called; handleError marks the track and moves on itself.
                return handleError("Could not play track.");
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marking the player ready is what lets later play-button presses just pause and
                // resume rather than reload.
                mediaPlayerReady = true;
                mediaPlayer.start();
                setPlaying(true);
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        createMediaPlayerView();

        trackListView = new ListView(this.getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Places the list under the play button, using the id that createMediaPlayerView gives it.
        lp.addRule(RelativeLayout.BELOW, playButtonTag);
        this.addView(trackListView, lp);
        trackListView.setAdapter(new TracklistAdapter(this));
        setBackgroundForApi(trackListView, null);
        // Single choice lets setItemChecked in setTrackNumber mark the current row.
        trackListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the current row pauses or resumes it. Tapping any other row switches to
                // that track, which starts playing once prepared.
                if (position < 0 || position >= tracklist.size()) return;
                if (trackNumber == position) {
                    toggleCurrentTrackPlayback();
                } else {
                    setTrackNumber(position);
                }
            }
        });
        // A light grey divider, one pixel high, between rows.
        trackListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
        trackListView.setDividerHeight(1);

        // Goes through the override below so the field used for ordinary rows matches the
        // control's own background.
        setBackgroundColor(backgroundColor);
    }

    /**
     * Stores the message under "error" on the current track, so its row shows the error icon and
     * the next toggle reloads it, then continues as completion would. AdapterView returns null for
     * a negative position, so with no track selected nothing is marked.
     */
    private boolean handleError(String error) {
        Dictionary track = (Dictionary) trackListView.getItemAtPosition(trackNumber);
        if (track != null) {
            track.setObject(error, "error");
        }
        playbackDidFinish();
        return true;
    }

    /**
     * Removes the error mark so the row returns to its normal playback icon; called when a track
     * is selected and whenever playback starts.
     */
    private void clearError() {
        Dictionary track = (Dictionary) trackListView.getItemAtPosition(trackNumber);
        if (track != null) {
            track.removeObjectForKey("error");
        }

    }

    /**
     * Pause and resume only work on a prepared player whose track has no error; in every other
     * case the current track is loaded again from scratch.
     */
    private void toggleCurrentTrackPlayback() {
        boolean trackHasError = false;
        if (trackNumber >= 0 && trackNumber<tracklist.size()) {
            trackHasError = (tracklist.get(trackNumber).objectForKey("error") != null);
        }
        if (mediaPlayerReady && !trackHasError) {
            if (playing) {
                mediaPlayer.pause();
                setPlaying(false);
            } else {
                mediaPlayer.start();
                setPlaying(true);
            }
        } else {
            // Force a reload of the current track.
            final int tn = trackNumber;
            // Setting trackNumber to -1 first makes setTrackNumber(tn) skip its "same track" early
            // return, so the player is reset and re-prepared. When tn is itself -1 the guard
            // fires and trackNumber stays -1.
            trackNumber = -1;
            setTrackNumber(tn);
        }
    }

    /**
     * setAttachedControl refreshes only when the control changes, so the extra refresh here also
     * rebuilds the list when the same control is passed again.
     */
    public void initWithPageControl(PagedDocControl pagedDocControl) {
        this.setAttachedControl(pagedDocControl);
        refreshTracklist();
    }

    /**
     * Only "pageNumber" is handled. Rows are redrawn so the visible page's tracks get their
     * colours, then the list scrolls to the first track on that page. Tracks are numbered in page
     * order, so the first match is the lowest index. For example, with tracks 0 and 1 on page 0
     * and track 2 on page 3, turning to page 3 scrolls to row 2.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (keyPath.equals("pageNumber")) {
            ((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
            // Stays -1 when the visible page has no track, and then the scroll position is left
            // alone.
            int firstTrackForPageNumber = -1;
            final int pageNumber = attachedControl.pageNumber();
            for (Dictionary track : tracklist) {
                if (pageNumber == (int)track.objectForKey("pageNumber")) {
                    // A track's trackNumber equals its list position because refreshTracklist
                    // numbers tracks in the order it adds them.
                    firstTrackForPageNumber = (int)track.objectForKey("trackNumber");
                    break;
                }
            }
            if (firstTrackForPageNumber != -1) {
                trackListView.smoothScrollToPosition(firstTrackForPageNumber);
            }
            return;
        }
    }

    /**
     * Rebuilds the list so every track's locked flag reflects the new provider.
     */
    public void setPermissionsProvider(TrackPermissionsProvider permissionsProvider) {
        this.permissionsProvider = permissionsProvider;
        refreshTracklist();
    }

    /**
     * Does not redraw; the new height applies the next time rows are built.
     */
    public void setMinRowHeight(int newMinRowHeight) {
        this.minRowHeight = newMinRowHeight;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    /**
     * Moves the pageNumber observation from the old control to the new one and rebuilds the
     * tracks. Passing the same control returns early, so no second observer is added.
     */
    public void setAttachedControl(PagedDocControl attachedControl) {
        if (this.attachedControl == attachedControl) return;
        if (this.attachedControl != null) {
            this.attachedControl.removeObserver(this, "pageNumber");
        }
        this.attachedControl = attachedControl;
        refreshTracklist();
        if (attachedControl != null) {
            attachedControl.addObserver(this, "pageNumber", Observable.OptionNew, null);
        }
    }

    /**
     * Like the other colour setters below, this only stores the value, and it is used on the next
     * redraw. Leaving it at NOCOLOR keeps the plain background for the current row.
     */
    public void setSelectedBackgroundColor(int selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    /**
     * The colour's alpha is dropped and the tint is applied fully opaque over each button image;
     * for example 0x80FF0000 tints the buttons solid red.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        final int filterColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        playButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        nextButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        prevButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setActivePageTextColor(int activePageTextColor) {
        this.activePageTextColor = activePageTextColor;
    }

    public void setActivePageBackgroundColor(int activePageBackgroundColor) {
        this.activePageBackgroundColor = activePageBackgroundColor;
    }

    public void setPlaybackImages(Bitmap[] playbackImages) {
        this.playbackImages = playbackImages;
    }

    /**
     * The alpha of this colour becomes the animation's alpha, while its RGB part tints the frames
     * at full opacity.
     */
    public void setPlayingAnimationColor(int playingAnimationColor) {
        this.playingAnimationColor = playingAnimationColor;
    }

    public Label titleLabel() {
        return titleLabel;
    }

    public Label artistLabel() {
        return artistLabel;
    }

    public boolean hasTracks() {
        return !tracklist.isEmpty();
    }

    /**
     * A linear scan over all tracks comparing each one's stored page number.
     */
    public boolean pageNumberHasTracks(int pageNumber) {
        for (Dictionary d : tracklist) {
            if (pageNumber == (int)d.objectForKey("pageNumber")) {
                return true;
            }
        }
        return false;
    }

    public void setShowThumbnails(boolean newShowThumbnails) {
        if (showThumbnails != newShowThumbnails) {
            showThumbnails = newShowThumbnails;
            redrawTracklist();
        }
    }
    public boolean showThumbnails() {
        return showThumbnails;
    }

    /**
     * Acts only on a real change and wraps it in will/did notifications so observers of "playing"
     * see it. Starting playback clears any error on the current track. Rows are redrawn so the
     * animation follows, and the button image is updated afterwards.
     */
    public void setPlaying(boolean newPlaying) {
        if (newPlaying != playing) {
            willChangeValueForKey("playing");
            playing = newPlaying;
            if (playing) {
                clearError();
            }
            redrawTracklist();
            didChangeValueForKey("playing");

            updateButtons();
        }
    }
    public boolean playing() {
        return playing;
    }

    /**
     * Does nothing when there are no tracks, when the index equals the current one, or when the
     * index is out of range. A valid index stops and resets the player and records the selection,
     * title and checked row. Unless the track is locked, it then checks the URL in the background,
     * sets the data source and prepares; onPrepared starts playback. A locked track is selected
     * but never loaded, so mediaPlayerReady stays false.
     */
    public void setTrackNumber(int newTrackNumber) {

        if (!hasTracks()) return;
        if (newTrackNumber == trackNumber) return;

        if (newTrackNumber >= 0 && newTrackNumber < tracklist.size()) {
            final URL contentURL = (URL)tracklist.get(newTrackNumber).objectForKey("href");
            final Uri contentUri = Uri.parse(contentURL.toString());

            // Playing is cleared before the reset so the row animation and the play button are
            // updated for the stop.
            setPlaying(false);
            mediaPlayerReady = false;
            // reset returns the player to its idle state, which a new setDataSource needs.
            mediaPlayer.reset();

            trackNumber = newTrackNumber;
            String title = (String)tracklist.get(newTrackNumber).objectForKey("title");
            if (title == null) title = "";
            currentTrackTitle = title;
            trackListView.setItemChecked(trackNumber, true);

            clearError();

            if (!(boolean)tracklist.get(newTrackNumber).objectForKey("locked")) {

                // Ensure the file exists before attempting to trigger its playback.
                PPNetworkUtils.asyncCheckURL(contentURL, new RunnableWith<Boolean>() {

                    @Override
                    public void run(Boolean isOK) {
                        // A null or false result from the check is treated the same as a failure
                        // to open the track.
                        boolean prepareFailed = (isOK == null || !isOK);
                        if (!prepareFailed) {
                            try {
                                // Below API 16 the URL's path is opened as a local file and handed
                                // over as a file descriptor; later versions pass the Uri with the
                                // context.
                                if (Build.VERSION.SDK_INT < 16) {
                                    FileInputStream fis = new FileInputStream(contentURL.getPath());
                                    mediaPlayer.setDataSource(fis.getFD());
                                    fis.close();
                                }
                                else {
                                    mediaPlayer.setDataSource(getContext(), contentUri);
                                }
                                // prepareAsync returns at once; onPrepared or onError follows
                                // later.
                                mediaPlayer.prepareAsync();
                            } catch (IOException e) {
                                prepareFailed = true;
                            }
                        }

                        // Marks the track with the error and, when auto-advance is on, moves to
                        // the following track.
                        if (prepareFailed) {
                            handleError("Track could not be opened.");
                        }
                    }
                });
            }
        }
    }
    public int trackNumber() {
        return trackNumber;
    }

    public int numberOfTracks() {
        return (tracklist == null ? 0 : tracklist.size());
    }

    public String currentTrackTitle() {
        return currentTrackTitle;
    }

    /**
     * Advances by one without wrapping. With 3 tracks, finishing track 2 gives 3, which is not
     * below 3, so playback stops there.
     */
    private void playbackDidFinish() {
        if (shouldAutoPlayNextTrack) {
            int nextTrackNumber = trackNumber + 1;
            if (nextTrackNumber < tracklist.size()) {
                setTrackNumber(nextTrackNumber);
            }
        }
    }

    /**
     * Tracks come from audio "enclosure" links of each page's Atom entry, numbered 0.. across the
     * whole document in page order. If the data source has no entryForPageNumber method the list
     * is left empty.
     */
    public void refreshTracklist() {
        // The list and the thumbnail flag are rebuilt from scratch on every refresh.
        tracklist.clear();
        hasThumbnails = false;

        DocumentDataSource ds = attachedControl != null ? attachedControl.dataSource() : null;
        if (supportsEntryForPageNumber(ds)) {
            AtomFeed feed = null;
            int trackCount = 0;
            // Stops at the first page whose entry is null, so tracks on any later page are not
            // collected.
            for (int pageNumber = 0; pageNumber < ds.numberOfPages(); pageNumber++) {
                AtomEntry entry = entryForPageNumber(ds, pageNumber);
                if (entry == null) break;
                // The feed comes from the first entry, and its base URL resolves relative icon and
                // href values for every track.
                if (feed == null) {
                    feed = feedForAtomEntry(entry);
                }
                ArrayList enclosures = entry.attributesForNodeFromQuery("atom:link[@rel='enclosure']");
                if (enclosures == null) continue;
                for (Object enclosure : enclosures) {
                    Dictionary d = (Dictionary) enclosure;
                    String type = (String) d.objectForKey("type");
                    // Only audio MIME types count: "audio/mpeg" is kept, and "video/mp4" or a link
                    // with no type is skipped.
                    if (type != null && type.startsWith("audio/")) {
                        Dictionary track = new Dictionary();
                        String title = (String)d.objectForKey("title");
                        String artist = (String)d.objectForKey("dcterms:creator");
                        String iconStr = (String)d.objectForKey("icon");
                        URL iconUrl = (iconStr == null ? null : URLUtils.URLWithString(iconStr, feed.baseURL()));
                        String trackStr = (String)d.objectForKey("href");
                        URL trackUrl = (trackStr == null ? null : URLUtils.URLWithString(trackStr, feed.baseURL()));
                        if (title != null) {
                            track.setObject(title, "title");
                        }
                        if (artist != null) {
                            track.setObject(artist, "artist");
                        }
                        if (iconUrl != null) {
                            track.setObject(iconUrl, "icon");
                        }
                        if (trackUrl != null) {
                            track.setObject(trackUrl, "href");
                        }
                        track.setObject(pageNumber, "pageNumber");
                        track.setObject(trackCount, "trackNumber");
                        // Locked only when a provider exists and refuses this page.
                        track.setObject(permissionsProvider != null && !permissionsProvider.canPlayTrackForPageNumber(pageNumber), "locked");
                        trackCount++;
                        tracklist.add(track);
                        hasThumbnails |= (iconUrl != null);
                    }
                }
            }
        }
        // A selection that is still in range is kept; otherwise only the index is cleared to -1,
        // and the player itself is not touched.
        if (trackNumber >= tracklist.size()) {
            trackNumber = -1;
        }
        updateButtons();
        redrawTracklist();
    }

    protected void redrawTracklist() {
        ((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Thumbnails are decoded once per icon URL and kept for the life of this control. The document
     * cache is tried first, then the URL is fetched on a background thread and the rows are
     * redrawn once it has loaded.
     */
    private Bitmap imageForTrack(Dictionary track) {
        // Thumbnails are decoded at most once per icon URL and kept for the life of this control.
        if (thumbnailCache == null) thumbnailCache = new Dictionary();
        Bitmap thumbnail = null;
        final URL imageUrl = (URL) track.objectForKey("icon");
        if (imageUrl != null) {
            thumbnail = (Bitmap) thumbnailCache.objectForKey(imageUrl.toString());
            if (thumbnail == null) {
                // Tries the cache of the document currently being read before anything is fetched.
                DocumentCache cache = DocumentManager.sharedManager().currentlyReadingDocument().cache();
                byte imageData[] = cache.dataForURL(imageUrl);
                if (imageData == null) {
                    final String key = imageUrl.toString();
                    // add returns false when a fetch for this URL is already pending, so each icon
                    // is downloaded once at a time.
                    if (pendingThumbnails.add(key)) {
                        // Downloading and decoding run on a background queue. The result is posted
                        // back to this view's thread, where the cache and the pending set are
                        // changed and the rows are redrawn.
                        Dispatch.globalQueue(0).post(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap fetched = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(imageUrl));
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingThumbnails.remove(key);
                                        // A failed download leaves no cache entry and clears the
                                        // pending mark, so a later redraw tries again.
                                        if (fetched != null) {
                                            thumbnailCache.setObject(fetched, key);
                                            redrawTracklist();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // The row shows no image for now; the redraw after the download fills it in.
                    return null;
                }
                thumbnail = BitmapUtils.decodeByteArray(imageData);
                thumbnailCache.setObject(thumbnail, imageUrl.toString());
            }
        }
        return thumbnail;
    }

    /**
     * Calls AtomEntry's declared feed() method through reflection with access forced. Any
     * reflection failure gives null.
     */
    private AtomFeed feedForAtomEntry(AtomEntry entry) {
        AtomFeed feed = null;
        try {
            Method getFeed = AtomEntry.class.getDeclaredMethod("feed");
            getFeed.setAccessible(true);
            feed = (AtomFeed) getFeed.invoke(entry);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return feed;
    }

    /**
     * Checks for a public entryForPageNumber(int) on the data source's runtime class. The result
     * is cached until a different data source is passed, and a null data source gives false.
     */
    private boolean supportsEntryForPageNumber(DocumentDataSource ds) {
        // The lookup is cached per data source.
        if (cachedReflectionDataSource != ds) {
            cachedReflectionDataSource = ds;
            cachedEntryForPageNumber = null;
            if (ds != null) {
                try {
                    cachedEntryForPageNumber = ds.getClass().getMethod("entryForPageNumber", int.class);
                } catch (NoSuchMethodException e) {
                }
            }
        }
        return cachedEntryForPageNumber != null;
    }

    /**
     * Invokes the cached method. Any failure gives null, and refreshTracklist treats null as the
     * end of the pages.
     */
    private AtomEntry entryForPageNumber(DocumentDataSource ds, int pageNumber) {
        AtomEntry entry = null;
        try {
            if (cachedEntryForPageNumber != null) {
                entry = (AtomEntry)cachedEntryForPageNumber.invoke(ds, pageNumber);
            }
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return entry;
    }

    /**
     * Builds every row from scratch from tracklist and the control's current state. convertView is
     * ignored, so each redraw creates new views.
     */
    class TracklistAdapter extends BaseAdapter {

        private final SoundPlayerControl playerControl;

        public TracklistAdapter(SoundPlayerControl playerControl) {
            this.playerControl = playerControl;
        }

        @Override
        public int getCount() {
            return playerControl.tracklist.size();
        }

        @Override
        public Object getItem(int position) {
            return playerControl.tracklist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Line height times the number of lines, plus the extra space the font reserves above the
         * ascent and below the descent. Before API 16 getMaxLines is not available, so one line is
         * assumed. Example: line height 38, ascent−top 4 and bottom−descent 3 give 38 + 7 = 45.
         */
        private int computeLabelHeight(Label l) {
            int maxLines = 0;
            if (Build.VERSION.SDK_INT >= 16) {
                maxLines = l.getMaxLines();
            }
            if (maxLines == 0) {
                maxLines = 1;
            }
            Paint.FontMetricsInt cm = l.getPaint().getFontMetricsInt();
            int diff = cm.ascent - cm.top + cm.bottom - cm.descent;
            return (int) Math.ceil(l.getLineHeight() * maxLines + diff);

        }

        /**
         * Title height plus artist height plus 12 px, but never less than minRowHeight; for
         * example 45 + 35 + 12 = 92.
         */
        private int computeCellHeight() {
            int titleHeight = computeLabelHeight(SoundPlayerControl.this.titleLabel);
            int artistHeight = computeLabelHeight(SoundPlayerControl.this.artistLabel);
            return Math.max(minRowHeight, titleHeight + artistHeight + 12);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // sz is the row height and also the side of the square thumbnail.
            final int sz = computeCellHeight();

            RelativeLayout cell = new RelativeLayout(parent.getContext());
            AbsListView.LayoutParams clp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, sz);
            cell.setLayoutParams(clp);

            final Dictionary track = tracklist.get(position);
            final boolean onActivePage = ((int)track.objectForKey("pageNumber") == attachedControl.pageNumber());
            final boolean isCurrentTrack = (position == trackNumber);
            // The current track uses the selected colour and a track on the visible page uses the
            // active-page colour, each only when set; every other row uses the plain background.
            int cellBackgroundColor = SoundPlayerControl.this.backgroundColor;
            if (isCurrentTrack) {
                if (SoundPlayerControl.this.isValidColor(SoundPlayerControl.this.selectedBackgroundColor)) {
                    cellBackgroundColor = SoundPlayerControl.this.selectedBackgroundColor;
                }
            } else if (onActivePage) {
                if (SoundPlayerControl.this.isValidColor(SoundPlayerControl.this.activePageBackgroundColor)) {
                    cellBackgroundColor = SoundPlayerControl.this.activePageBackgroundColor;
                }
            }

            cell.setBackgroundColor(cellBackgroundColor);

            int x = 0;
            if (hasThumbnails && showThumbnails) {
                ImageView thumbnailView = new ImageView(getContext());
                thumbnailView.setImageBitmap(imageForTrack(track));
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailView.setTag(thumbImageTag);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sz, sz);
                lp.setMargins(x, 0, 0, 0);
                cell.addView(thumbnailView, lp);
                // Text starts after the thumbnail plus a gap of one sixth of it; with sz 92 that
                // is x = 92 + 15 = 107.
                x += sz + (int)(sz / 6.f);
            }

            // imageSize is 0, so adding it leaves x and the right margins unchanged.
            final int imageSize = 0;
            x += imageSize;

            final int th = computeLabelHeight(titleLabel);
            final int ah = computeLabelHeight(artistLabel);
            // The height left over after both labels is split into thirds. With sz 92, th 45 and
            // ah 35, that gives (92 − 80) / 3 = 4.
            int vMargin = (sz - (th + ah)) / 3;

            Label cellTitleLabel = createLabelFromTemplate(titleLabel);
            cellTitleLabel.setTag(titleLabelTag);
            cellTitleLabel.setText((String)track.objectForKey("title"));
            if (onActivePage && SoundPlayerControl.this.isValidColor(SoundPlayerControl.this.activePageTextColor)) {
                cellTitleLabel.setTextColor(SoundPlayerControl.this.activePageTextColor);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, th);
            // The right margin equals the left inset, so the text is indented by the same amount
            // on both sides.
            lp.setMargins(x, vMargin, x + imageSize, 0);
            cell.addView(cellTitleLabel, lp);

            Label cellArtistLabel = createLabelFromTemplate(artistLabel);
            cellArtistLabel.setTag(artistLabelTag);
            cellArtistLabel.setText((String)track.objectForKey("artist"));
            if (onActivePage && SoundPlayerControl.this.isValidColor(SoundPlayerControl.this.activePageTextColor)) {
                cellArtistLabel.setTextColor(SoundPlayerControl.this.activePageTextColor);
            }
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ah);
            // The artist label is pinned to the bottom, lifted by an eighth of its height plus
            // vMargin; with ah 35 and vMargin 4 that is 4 + 4 = 8.
            lp1.setMargins(x, 0, x + imageSize, (int) (ah / 8.f) + vMargin);
            lp1.addRule(ALIGN_PARENT_BOTTOM);
            cell.addView(cellArtistLabel, lp1);

            final boolean isLocked = (boolean)track.objectForKey("locked");
            final String error = (String)(track.objectForKey("error"));

            // The icon column appears when animation frames exist or the track is locked. It is
            // half the row height, centred vertically, with a right margin of a quarter of the
            // row; with sz 92 the icon is 46 px with 23 px above it and to its right.
            if (playbackImages != null || isLocked) {
                int d = (int) (sz / 2.f);
                final ImageView playbackIconView = new ImageView(getContext());
                playbackIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                playbackIconView.setTag(playbackImageTag);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(d, d);
                lp2.setMargins(0, (int) ((sz - d) / 2.f), (int) (d / 2.f), 0);
                lp2.addRule(ALIGN_PARENT_RIGHT);
                cell.addView(playbackIconView, lp2);

                // The error icon takes priority over the locked icon, and the animation is used
                // only when neither applies.
                if (error != null) {
                    playbackIconView.setImageResource(R.drawable.error);
                } else if (isLocked) {
                    playbackIconView.setImageResource(R.drawable.locked);
                } else {
                    // The animation is visible only on the current row while playing. INVISIBLE
                    // keeps its space so the text layout does not shift.
                    playbackIconView.setVisibility(playing && position == trackNumber ? View.VISIBLE : View.INVISIBLE);

                    AnimationDrawable animationDrawable = new AnimationDrawable();
                    animationDrawable.setOneShot(false);
                    // Tinting is applied only when an animation colour has been set.
                    if (playingAnimationColor != NOCOLOR) {
                        animationDrawable.setAlpha(Color.alpha(playingAnimationColor));
                        final int filterColor = Color.argb(255, Color.red(playingAnimationColor), Color.green(playingAnimationColor), Color.blue(playingAnimationColor));
                        animationDrawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    for (Bitmap b : playbackImages) {
                        // Each frame lasts 33 ms, about 30 frames a second, so the 14 default
                        // frames loop roughly every 0.46 s.
                        animationDrawable.addFrame(new BitmapDrawable(getContext().getResources(), b), 33);
                    }
                    setBackgroundForApi(playbackIconView, animationDrawable);
                    // Starting is deferred to a later message on the UI thread, after getView has
                    // returned the row.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            AnimationDrawable animationDrawable = (AnimationDrawable)playbackIconView.getBackground();
                            animationDrawable.start();
                        }
                    });
                }
            }
            return cell;
        }

        /**
         * Ids are the row positions, matching getItemId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Copies the template's font, colours, ellipsizing, rotation, gravity and insets into a new
     * label. Below API 16 the shadow is not copied and one line is forced.
     */
    private Label createLabelFromTemplate(Label srcLabel) {
        Label label = new Label(this.getContext());
        label.setFont(srcLabel.getFont());
        label.setTextColor(srcLabel.getTextColors());
        if (Build.VERSION.SDK_INT >= 16) {
            label.setShadowLayer(srcLabel.getShadowRadius(), srcLabel.getShadowDx(), srcLabel.getShadowDy(), srcLabel.getShadowColor());
            label.setMaxLines(srcLabel.getMaxLines());
        } else {
            label.setMaxLines(1);
        }
        label.setEllipsize(srcLabel.getEllipsize());
        label.setRotation(srcLabel.getRotation());
        label.setGravity(srcLabel.getGravity());
        label.setEdgeInsets(srcLabel.getEdgeInsets());
        return label;
    }

    /**
     * The play button gets playButtonTag as its id so previous (LEFT_OF), next (RIGHT_OF) and the
     * list (BELOW) can be positioned around it. All three buttons start disabled until
     * updateButtons runs.
     */
    private void createMediaPlayerView() {
        prevButton = new ImageButton(getContext());
        prevButton.setTag(prevButtonTag);
        prevButton.setImageResource(android.R.drawable.ic_media_previous);
        setBackgroundForApi(prevButton, null);
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevButtonClick();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF, playButtonTag);
        this.addView(prevButton, lp);

        playButton = new ImageButton(getContext());
        playButton.setId(playButtonTag);
        playButton.setTag(playButtonTag);
        playButton.setEnabled(false);
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        setBackgroundForApi(playButton, null);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonClick();
            }
        });
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 32dp of space on either side of the play button and 8dp below it, converted to pixels.
        int mw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.f, getResources().getDisplayMetrics());
        int mh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f, getResources().getDisplayMetrics());
        lp1.setMargins(mw, 0, mw, mh);
        this.addView(playButton, lp1);

        nextButton = new ImageButton(getContext());
        nextButton.setTag(nextButtonTag);
        nextButton.setImageResource(android.R.drawable.ic_media_next);
        setBackgroundForApi(nextButton, null);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonClick();
            }
        });
        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.RIGHT_OF, playButtonTag);
        addView(nextButton, lp2);
    }

    /**
     * Wraps around: with 3 tracks, track 2 goes to 0, and from no selection (-1) it goes to 0.
     */
    public void nextButtonClick() {
        int nextTrackNumber = ((trackNumber + 1) % tracklist.size());
        setTrackNumber(nextTrackNumber);
    }

    /**
     * Wraps the other way: from track 0 or from no selection it goes to the last track.
     */
    public void prevButtonClick() {
        setTrackNumber(trackNumber > 0 ? trackNumber-1 : tracklist.size()-1);
    }

    /**
     * With nothing selected, the first track is loaded; otherwise the current track is paused,
     * resumed or reloaded.
     */
    public void playButtonClick() {
        if (trackNumber == -1) {
            setTrackNumber(0);
        } else {
            toggleCurrentTrackPlayback();
        }
    }

    /**
     * Previous and next need at least two tracks and play needs one. The play button shows pause
     * while playing and play otherwise.
     */
    private void updateButtons() {
        prevButton.setEnabled(tracklist.size() > 1);
        nextButton.setEnabled(tracklist.size() > 1);
        playButton.setEnabled(tracklist.size() > 0);
        if (playing) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Read from the application context, not this view's context, and cached in the static field
     * after the first call.
     */
    private static float screenDensity() {
        if (screenDensity == 0) {
            screenDensity = Application.context().getResources().getDisplayMetrics().density;
        }
        return screenDensity;
    }

    private static boolean isValidColor(int c) {
        return c != NOCOLOR;
    }

    /**
     * After this the MediaPlayer cannot be used again, and the page observer is removed from the
     * attached control.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (attachedControl != null) {
            attachedControl.removeObserver(this, "pageNumber");
        }
    }

    /**
     * GONE removes the buttons from layout rather than only hiding them.
     */
    public void setShowMediaButtons(boolean show) {
        if (showMediaButtons != show) {
            showMediaButtons = show;
            prevButton.setVisibility(show ? VISIBLE : GONE);
            playButton.setVisibility(show ? VISIBLE : GONE);
            nextButton.setVisibility(show ? VISIBLE : GONE);
        }
    }


    /**
     * These four methods pass through to `om`; setPlaying uses the will/did pair to announce
     * changes to "playing".
     */
    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        om.addObserver(observer, key, options, context);
    }

    @Override
    public void removeObserver(Object observer, String key) {
        om.removeObserver(observer, key);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }


    /**
     * setBackground exists only from API 16; older versions use the deprecated
     * setBackgroundDrawable.
     */
    private void setBackgroundForApi(View v, Drawable d) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }
}
