/*
 * Runs playback and the main screens from one eagerly built singleton. It holds the MMAPI Player
 * for the current TrackEntry of a FileTools playlist, binds by name to the widgets of whichever
 * skin screen is shown, and turns menu items, keys, pointer gestures and dialog answers into play,
 * pause, seek, volume and panel changes. A track change sets the playlist's pending index and
 * closes the player; the resulting "closed" event in playerUpdate moves the index and calls
 * openTrack, which reads tags, starts a new player and refreshes the widgets. A thread in run()
 * ticks every 50 ms for fades, auto-hiding widgets, sleep, alarm, stop and backlight timers, A-B
 * repeat, progress, spectrum and cover art. The class also scans directories into the library list
 * and reports counts in the shared dialog.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements EventListener, Runnable, CommandListener, PlayerListener
{
    /**
     * The single instance is built during class initialisation, and its constructor starts the
     * background loop, so run() begins ticking as soon as MusicPlayer is first touched.
     */
    private static final MusicPlayer instance = new MusicPlayer();

    /**
     * Runs run(), the 50 ms loop that owns fades, timers and progress; it is started once in the
     * constructor and only leaves its loop when an exit action breaks out.
     */
    private Thread thread = new Thread(this);
    /**
     * Active list whose index names the current entry and whose pending index names the entry that
     * the next "closed" event will open; setPlaylist swaps it and closes the previous one unless
     * its path ends in ".db".
     */
    private FileTools playlist = null;
    /**
     * Library list loaded from TTPod.db by initSettings; scans add entries to it and reloadLibrary
     * makes it the playlist again afterwards.
     */
    private FileTools dbFile = null;
    /**
     * Recently played list; addToHistory puts each opened track at its head and keeps it at twenty
     * entries.
     */
    private FileTools historyFile = null;
    /**
     * Play order for shuffle mode, sized to playlist.size() + 1 and rebuilt by setPlayMode(3);
     * nextTrack, prevTrack, openTrack and getNextTrackName read and move its cursor slot.
     */
    private int[] shuffleOrder = null;
    /**
     * Widgets made visible for a short time by addPending; run() hides all of them together once
     * flushTimer reaches zero.
     */
    private Vector pendingWidgets = new Vector();
    /**
     * Milliseconds left before pending widgets are hidden: addPending sets it to 1500 and each 50
     * ms tick subtracts 50, so a widget stays up for about 30 ticks after its last use.
     */
    private int flushTimer = 0;
    /**
     * Background loader for a cover image when the track has none; run() takes its image when its
     * state reaches 3 and then drops the reference, and openTrack interrupts it when a different
     * track needs one.
     */
    private static CoverLoader coverLoader = null;
    /**
     * Current MMAPI player, or null between tracks; replaced only inside openTrack and cleared by
     * closePlayer, both under lock.
     */
    private Player player = null;
    /**
     * Entry being played or last opened; null after stopAll, which every label update checks for.
     */
    private TrackEntry currentTrack = null;
    /**
     * Volume control of the current player, cleared by closePlayer; run() ends any fade as soon as
     * it finds this null.
     */
    private VolumeControl volumeControl = null;
    /**
     * Set by restoreSaved so that the next openTrack seeks to the saved position instead of
     * starting at zero; openTrack and closePlayer clear it.
     */
    private boolean pendingResume = false;
    /**
     * Set when the alarm minute has been acted on, so the twenty or so ticks within the same
     * minute do not restart playback.
     */
    private boolean alarmFired = false;
    /**
     * Same guard as alarmFired, for the stop timer.
     */
    private boolean stopFired = false;
    /**
     * Alarm time as text in the format of StringDecoder.currentTime(true), or null when disabled;
     * see setAlarmTimes.
     */
    private String alarmTime;
    /**
     * Stop time in the same text format, or null when disabled.
     */
    private String stopTime;
    /**
     * Clock text of the current tick, shared by the alarm and stop checks, the clock panel and the
     * clock label.
     */
    private String nowText;
    /**
     * True while the user drags the progress gauge or holds a seek key; run() then stops reading
     * the media time so position keeps the target being chosen, and releasing applies it with
     * seekTo.
     */
    private boolean seeking = false;
    // [0] = A-B repeat state, [1] = point A, [2] = point B
    private long[] seekRange = new long[3];
    /**
     * Whether the sleep countdown in sleepMillis is running; set by the sleep dialog and cleared
     * by toggleSleep or when the countdown ends.
     */
    private boolean sleepEnabled = false;
    /**
     * Remaining sleep time in milliseconds, set from Settings.sleepSeconds and reduced by 50 per
     * counted tick.
     */
    private long sleepMillis = 0L;
    /**
     * Seek increment in microseconds for accelerating seeks; skip grows it by 0.1 s per call up to
     * 10 s and seekTo resets it to 1 s.
     */
    private int seekStep = 1000000;
    /**
     * Original file name of the current entry while its file sits under a temporary name for
     * playback; closePlayer renames the file back and then clears it.
     */
    private String renamedFile = null;
    /**
     * Screen now shown; switchTo replaces it, and the widget fields below always belong to it.
     */
    private MenuScreen currentScreen = null;
    /**
     * Widget references looked up by name on the current screen in switchTo. Any may be null when
     * the skin lacks that widget, so every update checks before use; clearWidgets drops them
     * before a screen change.
     */
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextLabel titleLabel;
    private TextLabel artistLabel;
    private TextLabel albumLabel;
    private TextLabel genreLabel;
    private TextLabel infoLabel;
    private TextLabel elapsedLabel;
    private TextLabel durationLabel;
    private TextLabel nextMediaLabel;
    private TextLabel bitRateLabel;
    private TextLabel sampleRateLabel;
    private TextLabel clockLabel;
    private TextLabel indexLabel;
    private TextLabel hintLabel;
    private TextLabel coverLabel;
    private Slider volumeBar;
    private Slider gaugeBar;
    private StateIcon playIcon;
    private StateIcon repeatIcon;
    private StateIcon sleepIcon;
    private StateIcon alarmIcon;
    private StateIcon lightIcon;
    private ItemListener playList;
    private EqualizerHolder equalizer;
    private LyricsScreen lyricsScreen;
    private SpectrumAnalyzer spectrum;
    private ClockCanvas panel;
    /**
     * Cover image of the current track, filled from tags in openTrack or from the cover loader in
     * run(); null when there is none or it was dropped for a new track.
     */
    private Image artwork = null;
    /**
     * Records that the screen background was last applied with cover art, so a later call to
     * applyBackground is needed to restore the plain background when the art goes away.
     */
    private boolean artPending = false;
    /**
     * Screens of the current skin, loaded on first use in switchTo; set to null when the skin
     * changes so the next switchTo loads the new skin's screens.
     */
    private MenuScreen[] menus = null;
    /**
     * One dialog reused for exit, about, scan progress and scan questions; its name, set before
     * each showPopup, tells handleEvent which answer it is receiving.
     */
    private MessageDialog dialog = new MessageDialog(null, null, null, 3);
    /**
     * Pointer position at press, used by handleDrag to detect a horizontal swipe; null when no
     * gesture is in progress.
     */
    private int touchStart[];
    /**
     * Whether playback resumed after the audio device came back; guards against resuming twice on
     * repeated "deviceAvailable" events.
     */
    private boolean deviceReady = false;
	/**
	 * Set when a key press or repeat has already been acted on, so the matching release does not
	 * act again; each press clears it.
	 */
	private boolean keyHandled = false;
	/**
	 * Playback position in microseconds, the unit of Player.getMediaTime; run() refreshes it while
	 * playing and seeks change it.
	 */
	private long position;
	/**
	 * Set once a held key has shown its button as pressed, so later repeats do not redo it; each
	 * release clears it.
	 */
	private boolean seekPending = false;
	// 1 = fade in, -1 = fade out and pause, -2 = fade out and stop
	private int fadeMode = 0;
	/**
	 * Volume level the fade will apply on the next tick.
	 */
	private int fadeLevel = 0;
	/**
	 * Amount the fade level changes per 50 ms tick; see setFade.
	 */
	private int fadeStep = 0;
    
       /**
        * Guards player, volume control, playlist swaps, widget clearing and the shuffle order
        * between the background loop and UI callbacks.
        */
       private static final Object lock = new Object();
    /**
     * Screen names that give a screen its panel role: indexOfPanel turns a screen name into the
     * position used by the switch statements in handleKeyEvent and by showPanel.
     */
    public static final String panelNames[] = {
        "Main", "List", "Lyric", "Equalizer", "Graphics"
    };
    /**
     * Milliseconds until run() turns the lights off when the backlight is not forced on; starts at
     * Settings.backlightTimeout and is reset to it after each switch-off.
     */
    public static int lightCycle;
    /**
     * Countdown for spectrum steps: starting at 80 and reduced by 50 per tick, it goes 80, 30,
     * -20, so the analyzer steps on every second tick, about every 100 ms.
     */
    private int idleTimer = 80;
    /**
     * Gates the equalizer: openTrack applies the first stored preset only when set, and the
     * equalizer panel key does nothing while it is false.
     */
    public static boolean eqEnabled = false;

    public MusicPlayer()
    {
        // Dialog answers come back through handleEvent, which tells the dialog apart from other
        // sources by identity.
        dialog.setListener(this);
        // The loop starts as soon as the singleton is built.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public boolean isSeeking() {
        return seeking;
    }

    public TrackEntry getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Returns the playlist index only while the playlist's current entry is the very object being
     * played, compared by reference; after the list was swapped or moved on, -1 tells callers the
     * playing track is not at any index of this list.
     */
    public int getCurrentIndex()
    {
        if (playlist != null && playlist.getCurrent() == currentTrack) {
            return playlist.getIndex();
        } else {
            return -1;
        }
    }

    
    /**
     * Values of zero or below store null so run() never matches that timer; positive values are
     * seconds of the day formatted as clock text.
     */
    public void setAlarmTimes(int alarmSecs, int stopSecs)
    {
        if(alarmSecs > 0) {
            alarmTime = StringDecoder.formatTime(alarmSecs, true);
        }
        else {
            alarmTime = null;
        }
        if(stopSecs > 0) {
            stopTime = StringDecoder.formatTime(stopSecs, true);
        }
        else {
            stopTime = null;
        }
    }

    
    public FileTools getPlaylist()
    {
        return playlist;
    }
    
    /**
     * Replaces the active list: a null argument is ignored, the previous list is closed unless its
     * path ends in ".db" (library and history stay open for releaseAll), and a running player is
     * stopped. All of this happens under lock so run() never sees a half-swapped state.
     */
    public void setPlaylist(FileTools playlist)
    {
        if(playlist == null) {
            return;
        }
        synchronized (lock) {
            // Paths are compared in lower case, so "Music.DB" also counts as a database list and
            // stays open.
            if(this.playlist != null && this.playlist.getPath() != null && !this.playlist.getPath().toLowerCase().endsWith(".db")) {
                FileTools.close(this.playlist);
            }
            // Only a started player is torn down; a paused one stays open and keeps its pending
            // state until the next track change.
            if(getPlayerState() == Player.STARTED) {
                stopAll();
            }
            this.playlist = playlist;
            // A list without a selection starts at a random entry in shuffle mode and at the first
            // entry otherwise; nextInt needs a positive bound, hence the size check.
            if(playlist.getIndex() < 0) {
                if(Settings.playMode == 3 && playlist.size() > 0) {
                    playlist.setIndex((new Random(System.currentTimeMillis())).nextInt(playlist.size()));
                } else {
                    playlist.setIndex(0);
                }
            }
            // Re-applies the current mode so the shuffle order matches the new list's size and the
            // play icon and next-track label are refreshed.
            setPlayMode(Settings.playMode);
            // Widgets exist only while a screen is shown; before the first switchTo there is
            // nothing to refresh.
            if(currentScreen != null) {
                updateButtons();
                updateLabels();
                updateNextMedia();
                currentScreen.invalidate();
            }
        }
    }
    
    /**
     * Returns -1 when no player exists, which differs from every MMAPI state constant (CLOSED is
     * 0, the others are positive), so callers can tell "no player" apart from "closed".
     */
    public int getPlayerState()
    {
        if(player != null) {
            return player.getState();
        }
        return -1;
    }
    
    /**
     * Choosing another row sets it as pending and closes the player, and the resulting "closed"
     * event opens it; choosing the row already current toggles pause instead of restarting it.
     */
    public void selectTrack(int index)
    {
        if(playlist == null) {
            return;
        }
        if(index != playlist.getIndex()) {
            playlist.setPending(index);
            closePlayer();
        } else {
            togglePlay();
        }
    }

    public static MusicPlayer getInstance()
    {
        return instance;
    }

    
    /**
     * Drops every widget reference of the outgoing screen under lock; playList and equalizer are
     * not cleared here and are reassigned by the lookups in switchTo.
     */
    private void clearWidgets()
    {
        synchronized (lock) {
            nextButton = null;
            prevButton = null;
            stopButton = null;
            playPauseButton = null;
            infoLabel = null;
            genreLabel = null;
            albumLabel = null;
            artistLabel = null;
            titleLabel = null;
            durationLabel = null;
            elapsedLabel = null;
            sampleRateLabel = null;
            bitRateLabel = null;
            clockLabel = null;
            gaugeBar = null;
            volumeBar = null;
            lightIcon = null;
            sleepIcon = null;
            alarmIcon = null;
            repeatIcon = null;
            playIcon = null;
            lyricsScreen = null;
            spectrum = null;
            nextMediaLabel = null;
            indexLabel = null;
            hintLabel = null;
            coverLabel = null;
        }
    }

    
    /**
     * Sets the four transport buttons from player and playlist state: play/pause shows value 1
     * while started, stop is enabled only while started, and the other three need a playlist. Each
     * is also released from a pressed look left by a key or touch.
     */
    private void updateButtons()
    {
        if(playPauseButton != null) {
            playPauseButton.setPressed(false);
            if(player != null && player.getState() == Player.STARTED) {
                playPauseButton.setValue(1);
            } else {
                playPauseButton.setValue(0);
            }
            if(playlist != null) {
                playPauseButton.setEnabled(true);
            } else {
                playPauseButton.setEnabled(false);
            }
        }
        if(stopButton != null) {
            stopButton.setPressed(false);
            if(player != null && player.getState() == Player.STARTED) {
                stopButton.setEnabled(true);
            } else {
                stopButton.setEnabled(false);
            }
        }
        if(prevButton != null) {
            prevButton.setPressed(false);
            prevButton.setValue(0);
            if(playlist == null) {
                prevButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
            }
        }
        if(nextButton != null) {
            nextButton.setPressed(false);
            nextButton.setValue(0);
            if(playlist == null) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        }
    }

    
    /**
     * Hints are shown only on screens with a Hint label; if that label is hidden, addPending shows
     * it and run() hides it again about 1.5 s later.
     */
    public void setHint(String hint)
    {
        if(hintLabel != null) {
            hintLabel.setText(hint);
            instance.addPending(hintLabel);
            hintLabel.invalidate();
        }
    }

    
    /**
     * Fills every label of the current screen from currentTrack, position and Settings. Entry
     * fields are used by slot: 1 file name, 2 title, 3 artist, 4 album, 5 genre. Blank artist,
     * album or genre is shown as a fixed prefix string followed by that field's caption.
     */
    public void updateLabels()
    {
        if(elapsedLabel != null) {
            if(currentTrack != null) {
                // position is in microseconds, so dividing by 1,000,000 gives whole seconds:
                // 95,400,000 µs shows as 95 seconds.
                elapsedLabel.setText(StringDecoder.formatDuration((int)(position / 1000000)));
            } else {
                elapsedLabel.setText(StringDecoder.formatDuration(0));
            }
        }
        if(durationLabel != null) {
            if(currentTrack != null) {
                durationLabel.setText(StringDecoder.formatDuration(currentTrack.duration));
            } else {
                durationLabel.setText(StringDecoder.formatDuration(0));
            }
        }
        if(indexLabel != null) {
            if(playlist != null && playlist.size() > 0) {
                indexLabel.setText((new StringBuffer(String.valueOf(playlist.getIndex() + 1))).append("/").append(playlist.size()).toString());
            } else {
                indexLabel.setText("0/0");
            }
        }
        if(infoLabel != null) {
            String title;
            String artist;
            String album;
            String genre;
            if(currentTrack != null) {
                // A blank title falls back to the file name, so the info label never shows an
                // empty heading.
                if((title = currentTrack.fields[2]) == null || title.trim().length() == 0) {
                    title = currentTrack.fields[1];
                }
                artist = currentTrack.fields[3] != null && currentTrack.fields[3].trim().length() != 0 ? currentTrack.fields[3] : (new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[66]).toString();
                album = currentTrack.fields[4] != null && currentTrack.fields[4].trim().length() != 0 ? currentTrack.fields[4] : (new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[65]).toString();
                genre = currentTrack.fields[5] != null && currentTrack.fields[5].trim().length() != 0 ? currentTrack.fields[5] : (new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[67]).toString();
                infoLabel.setText(title);
                infoLabel.setLines(new String[] {
                    artist, album, genre, (new StringBuffer(String.valueOf(StringResources.strings[165]))).append(":").append(getNextTrackName()).toString()
                });
            } else {
                infoLabel.setText(StringResources.strings[164]);
                infoLabel.setLines(null);
            }
        }
        // When the skin has no separate artist or album label, they are folded into the title:
        // title "Song", artist "Band" and album "Disc" give "Band - Song / Disc". Without a title
        // only the file name is shown.
        if(titleLabel != null) {
            if(currentTrack != null) {
                String title;
                if((title = currentTrack.fields[2]) != null && title.trim().length() != 0) 
                {
                    if(artistLabel == null) {
                        String artist;
                        if((artist = currentTrack.fields[3]) == null || artist.trim().length() == 0) {
                            artist = (new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[66]).toString();
                        }
                        title = (new StringBuffer(String.valueOf(artist))).append(" - ").append(title).toString();
                    }
                    if(albumLabel == null) {
                        String album;
                        if((album = currentTrack.fields[4]) == null || album.trim().length() == 0) {
                            album = (new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[65]).toString();
                        }
                        title = (new StringBuffer(String.valueOf(title))).append(" / ").append(album).toString();
                    }
                } else {
                    title = currentTrack.fields[1];
                }
                titleLabel.setText(title);
            } else {
                titleLabel.setText(StringResources.strings[164]);
            }
        }
        if(albumLabel != null) {
            if(currentTrack != null) {
                String album;
                if((album = currentTrack.fields[4]) != null && album.trim().length() != 0) {
                    albumLabel.setText(album);
                } else {
                    albumLabel.setText((new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[65]).toString());
                }
            } else {
                // With no track the album, artist and genre labels show just their captions,
                // without the prefix used for blank fields.
                albumLabel.setText(StringResources.strings[65]);
            }
        }
        if(artistLabel != null) {
            if(currentTrack != null) {
                String artist;
                if((artist = currentTrack.fields[3]) != null && artist.trim().length() != 0) {
                    artistLabel.setText(artist);
                } else {
                    artistLabel.setText((new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[66]).toString());
                }
            } else {
                artistLabel.setText(StringResources.strings[66]);
            }
        }
        if(genreLabel != null) {
            if(currentTrack != null) {
                String genre;
                if((genre = currentTrack.fields[5]) != null && genre.trim().length() != 0) {
                    genreLabel.setText(genre);
                } else {
                    genreLabel.setText((new StringBuffer(String.valueOf(StringResources.strings[111]))).append(StringResources.strings[67]).toString());
                }
            } else {
                genreLabel.setText(StringResources.strings[67]);
            }
        }
        // The gauge works in whole seconds, matching TrackEntry.duration, which becomes its
        // maximum.
        if(gaugeBar != null) {
            gaugeBar.setValue((int)(position / 1000000));
            if(currentTrack != null)
                gaugeBar.setMax(currentTrack.duration);
        }
        // Bit rate display: 0 shows "VBR", -1 shows "BAD", values of -2 or lower clear the
        // label, and positive values are shown as they are.
        if(bitRateLabel != null) {
            if(currentTrack != null && currentTrack.bitRate > -2) {
                if(currentTrack.bitRate == 0) {
                    bitRateLabel.setText("VBR");
                } else if(currentTrack.bitRate < 0) {
                    bitRateLabel.setText("BAD");
                } else {
                    bitRateLabel.setText(String.valueOf(currentTrack.bitRate));
                }
            } else {
                bitRateLabel.setText(null);
            }
        }
        if(sampleRateLabel != null) {
            if(currentTrack != null && currentTrack.bitRate > 0) {
                // Shown only for a positive bit rate. sampleRate / 1000 gives e.g. 44100 → "44.1".
                sampleRateLabel.setText(String.valueOf(((float)currentTrack.sampleRate) / 1000));
            } else {
                sampleRateLabel.setText(null);
            }
        }
        // The volume bar uses the 0 to 100 range that setVolume clamps to.
        if(volumeBar != null) {
            volumeBar.setValue(Settings.volume);
            volumeBar.setMax(100);
        }
        if(playIcon != null) {
            playIcon.setValue(Settings.playMode);
        }
        if(repeatIcon != null) {
            // The repeat icon shows the A-B state directly: 0 off, 1 with point A set, 2 with both
            // points set.
            repeatIcon.setValue((int)seekRange[0]);
        }
        if(alarmIcon != null) {
            alarmIcon.setValue(Settings.alarmEnabled ? 1 : 0);
        }
        if(sleepIcon != null) {
            sleepIcon.setValue(sleepEnabled ? 1 : 0);
        }
        if(lightIcon != null) {
            lightIcon.setValue(Settings.backlightOn ? 1 : 0);
        }
        // Lyrics are reloaded on every label refresh, so a track change also loads its lyrics when
        // the lyrics widget is on screen.
        if(lyricsScreen != null) {
            lyricsScreen.reloadLyrics();
        }
    }

    
    /**
     * The cover goes into the Cover label only when covers are enabled and coverMode is negative;
     * with coverMode zero or above the art is applied as the screen background in openTrack and
     * run(). Otherwise the label's skin style is restored from its model.
     */
    public void updateCover()
    {
        if(coverLabel != null) {
            if(Settings.coverEnabled && Settings.coverMode < 0) {
                if(artwork != null) {
                    // The image is scaled to the label's size on each refresh, and any region set
                    // by the skin style is cleared so the whole scaled image is drawn.
                    coverLabel.setImage(ColorUtil.scaleImage(artwork, coverLabel.getWidth(), coverLabel.getHeight()));
                    coverLabel.setRegion(null);
                } else {
                    coverLabel.setImage(null);
                    ResourceLoader.applyStyle(coverLabel.getModel(), coverLabel);
                }
            } else {
                coverLabel.setImage(null);
                ResourceLoader.applyStyle(coverLabel.getModel(), coverLabel);
            }
        }
    }

    
    private void updateNextMedia()
    {
        if(nextMediaLabel != null) {
            nextMediaLabel.setText(getNextTrackName());
        }
    }

    
    /**
     * Predicts the next entry the way nextTrack would choose it, without moving any state. Mode 1
     * wraps: with 5 entries and index 4 it gives (4 + 1) % 5 = 0. Mode 3 looks one slot past the
     * shuffle cursor, wrapping to slot 1. Other modes give -1 past the last entry.
     */
    private String getNextTrackName()
    {
        int nextIndex = playlist.getIndex() + 1;
        TrackEntry nextTrackEntry;
        if(Settings.playMode == 1 && playlist.size() > 0) {
            nextIndex %= playlist.size();
        } else if(Settings.playMode == 3 && playlist.size() > 0) {
            // Slot 0 holds the cursor, so the candidate is the slot after it; nextTrack reshuffles
            // at the end of the order, so the preview can differ from what plays once the order is
            // exhausted.
            int next = shuffleOrder[0];
            next++;
            if(next > shuffleOrder.length - 1) {
                next = 1;
            }
            nextIndex = shuffleOrder[next];
        } else if(nextIndex > playlist.size() - 1) {
            nextIndex = -1;
        }
        // The label reads "Artist - Title / Album", leaving out whichever parts are blank; when
        // get returns no entry, a fixed text is shown instead.
        if((nextTrackEntry = playlist.get(nextIndex)) != null) {
            String nextText;
            if((nextText = nextTrackEntry.fields[2]) == null || nextText.trim().length() == 0) {
                nextText = nextTrackEntry.fields[1];
            }
            if(nextTrackEntry.fields[3] != null && nextTrackEntry.fields[3].trim().length() > 0) {
                nextText = (new StringBuffer(String.valueOf(nextTrackEntry.fields[3]))).append(" - ").append(nextText).toString();
            }
            if(nextTrackEntry.fields[4] != null && nextTrackEntry.fields[4].trim().length() > 0) {
                nextText = (new StringBuffer(String.valueOf(nextText))).append(" / ").append(nextTrackEntry.fields[4]).toString();
            }
            return nextText;
        } else {
            return "\u0411\u0435\u0437";
        }
    }

    
    /**
     * Called when the player screen becomes visible again: menus are rebuilt so changed settings
     * show, the list view takes the stored list style unless it still needs layout, and the lyrics
     * panel is reset to its stored section.
     */
    public void onShow()
    {
        refreshMenu();
        if(playList != null && !playList.needsLayout()) {
            playList.setStyle(Settings.listStyle);
        }
        if(currentScreen != null && panelNames[2].equals(currentScreen.getName()) && lyricsScreen != null) {
            lyricsScreen.showSection(Settings.lyricsSection);
            lyricsScreen.reloadLyrics();
        }
    }

    public void refreshMenu()
    {
        if(currentScreen != null) {
            currentScreen.refresh();
            currentScreen.buildMenu();
        }
    }

    /**
     * Reopens the list and entry saved at last exit without starting playback. lastIndex is
     * one-based: 3 selects index 2, and 0 means nothing was saved. The saved position in
     * milliseconds becomes microseconds, and pendingResume makes the next openTrack seek there.
     */
    public void restoreSaved()
    {
        FileTools restoreList;
        if((restoreList = new ItemListener(null).openList(Settings.lastFileName)) != null && Settings.lastIndex > 0 && Settings.lastIndex <= restoreList.size())
        {
            restoreList.setIndex(Settings.lastIndex - 1);
            setPlaylist(restoreList);
            currentTrack = restoreList.getCurrent();
            if(currentTrack != null) {
                position = Settings.positionMillis * 1000;
                pendingResume = true;
            }
        }
    }
    
    /**
     * Looks a screen up by name among the loaded screens; null before the skin's screens are
     * loaded or when none matches.
     */
    public MenuScreen findMenu(String menuName)
    {
        if(menus == null) {
            return null;
        }
        for(int i = 0; i < menus.length; i++) {
            if(menus[i] != null && menus[i].getName() != null && menus[i].getName().equals(menuName)) {
                return menus[i];
            }
        }

        return null;
    }

    public MenuScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Returns false when the named panel is already shown, when the name is null or not in
     * panelNames, or when switchTo fails; otherwise switches with all screens eligible.
     */
    public boolean showPanel(String panelName)
    {
        if(panelName == null || currentScreen == null || !panelName.equals(currentScreen.getName())) {
            for(int i = 0; i < panelNames.length; i++) {
                if(panelNames[i].equals(panelName)) {
                    return switchTo(i, true);
                }
            }

            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Searches the screen array from startIndex in one direction, wrapping at both ends, for a
     * loaded screen other than the current one; with includeAll false only main-menu screens
     * qualify. When none qualifies the loop comes back round and returns startIndex, which may be
     * out of range.
     */
    private int findNextMenu(int startIndex, boolean forward, boolean includeAll)
    {
        if(menus == null || menus.length <= 0) {
            return -1;
        }
        int i = startIndex;
        do {
             // The wrap happens before the test, so callers may pass panelIndex + 1 or panelIndex
             // - 1 without bounds checks: with 3 screens, a start of -1 begins at 2 and a start of
             // 3 begins at 0.
             if(i < 0) {
                i = menus.length - 1;
            } else if(i > menus.length - 1) {
                i = 0;
            }
            if(menus[i] != currentScreen && menus[i] != null && (includeAll || menus[i].isMainMenu())) {
                return i;
            }
            if(forward) {
                i++;
            } else {
                i--;
            }
        } while(i != startIndex);
        return i;
    }

    /**
     * Shows screen number index, or the nearest suitable one in the direction of travel, and
     * rebinds every widget field to it. The direction is forward when index is greater than
     * Settings.panelIndex and drives both the search and the slide animation. Returns false when
     * no screens load, when the target is null or when it is already shown.
     */
    public boolean switchTo(int index, boolean includeAll)
    {
        boolean pushPrevious;
        boolean direction;
        LyricsScreen previousLyrics;
        if(menus == null) {
            // Screens load on first use. If the skin gives none or fails, skin 0 is tried, or skin 5
            // when skin 0 itself was requested.
            int skinId = Navigator.getInstance().getSkinId();
            ResourceLoader resourceLoader = new ResourceLoader();
            try {
                menus = resourceLoader.loadScreens(skinId);
            } catch(Exception _ex) {}
            try {
                if(menus == null || menus.length == 0) {
                    int fallbackSkinId = skinId != 0 ? 0 : 5;
                    menus = resourceLoader.loadScreens(fallbackSkinId);
                }
            } catch(Exception _ex) {}
        }
        // Without any screens nothing can be shown, and callers such as the panel keys then fall
        // back to their other actions.
        if(menus == null || menus.length <= 0) {
            return false;
        }
        if(index > Settings.panelIndex) {
            direction = true;
        } else {
            direction = false;
        }
        int found;
        // An out-of-range result from findNextMenu, such as -1 after a backward search, falls back
        // to the first screen.
        if((found = findNextMenu(index, direction, includeAll)) < 0 || found > menus.length - 1) {
            found = 0;
        }
        if(menus[found] == null || menus[found] == currentScreen) {
            return false;
        }
        previousLyrics = lyricsScreen;
        pushPrevious = false;
        // Widget references are dropped and the old screen reset before the new one is bound, so
        // nothing keeps updating widgets of a screen no longer shown.
        clearWidgets();
        synchronized(lock) {
            if(currentScreen != null) {
                currentScreen.reset();
                currentScreen = null;
                // Remembers that a screen was showing, so the slide transition can use the new
                // screen's background image.
                pushPrevious = true;
            }
        }
        MenuScreen newScreen;
        (newScreen = menus[found]).setListener(this);
        newScreen.applyModel();
        Object widget;
        // Each widget is found by its skin name and kept only when it has the expected type; any
        // other type or a missing child leaves the field null.
        if((widget = newScreen.findChild("PlayPauseButton")) instanceof ImageButton) 
            playPauseButton = (ImageButton)widget;
        else
            playPauseButton = null;
        if((widget = newScreen.findChild("StopButton")) instanceof ImageButton) 
            stopButton = (ImageButton)widget;
        else
            stopButton = null;
        if((widget = newScreen.findChild("PrevButton")) instanceof ImageButton) 
            prevButton = (ImageButton)widget;
        else
            prevButton = null;
        if((widget = newScreen.findChild("NextButton")) instanceof ImageButton) 
            nextButton = (ImageButton)widget;
        else
            nextButton = null;
        if((widget = newScreen.findChild("Clock")) instanceof TextLabel) 
            clockLabel = (TextLabel)widget;
        else
            clockLabel = null;
        if((widget = newScreen.findChild("Lapse")) instanceof TextLabel) 
            elapsedLabel = (TextLabel)widget;
        else
            elapsedLabel = null;
        if((widget = newScreen.findChild("ListIndex")) instanceof TextLabel) 
            indexLabel = (TextLabel)widget;
        else
            indexLabel = null;
        if((widget = newScreen.findChild("Duration")) instanceof TextLabel) 
            durationLabel = (TextLabel)widget;
        else
            durationLabel = null;
        if((widget = newScreen.findChild("Title")) instanceof TextLabel) 
            titleLabel = (TextLabel)widget;
        else
            titleLabel = null;
        if((widget = newScreen.findChild("MusicInfo")) instanceof TextLabel) 
            infoLabel = (TextLabel)widget;
        else
            infoLabel = null;
        if((widget = newScreen.findChild("Album")) instanceof TextLabel) 
            albumLabel = (TextLabel)widget;
        else
            albumLabel = null;
        if((widget = newScreen.findChild("Artist")) instanceof TextLabel) 
            artistLabel = (TextLabel)widget;
        else
            artistLabel = null;
        if((widget = newScreen.findChild("Genre")) instanceof TextLabel) 
            genreLabel = (TextLabel)widget;
        else
            genreLabel = null;
        if((widget = newScreen.findChild("NextMedia")) instanceof TextLabel) 
            nextMediaLabel = (TextLabel)widget;
        else
            nextMediaLabel = null;
        if((widget = newScreen.findChild("Hint")) instanceof TextLabel)
            hintLabel = (TextLabel)widget;
        else
            hintLabel = null;
        if((widget = newScreen.findChild("Cover")) instanceof TextLabel) 
            coverLabel = (TextLabel)widget;
        else
            coverLabel = null;
        if((widget = newScreen.findChild("BitRate")) instanceof TextLabel) 
            bitRateLabel = (TextLabel)widget;
        else
            bitRateLabel = null;
        if((widget = newScreen.findChild("SampleRate")) instanceof TextLabel) 
            sampleRateLabel = (TextLabel)widget;
        else
            sampleRateLabel = null;
        if((widget = newScreen.findChild("AlarmIcon")) instanceof StateIcon) 
            alarmIcon = (StateIcon)widget;
        else
            alarmIcon = null;
        if((widget = newScreen.findChild("Guage")) instanceof Slider) 
            gaugeBar = (Slider)widget;
        else
            gaugeBar = null;
        if((widget = newScreen.findChild("Volume")) instanceof Slider) 
            volumeBar = (Slider)widget;
        else
            volumeBar = null;
        if((widget = newScreen.findChild("PlayList")) instanceof ItemListener) 
            playList = (ItemListener)widget;
        else
            playList = null;
        if((widget = newScreen.findChild("LyricShow")) instanceof LyricsScreen) 
            lyricsScreen = (LyricsScreen)widget;
        else
            lyricsScreen = null;
        if((widget = newScreen.findChild("Equalizer")) instanceof EqualizerHolder) 
            equalizer = (EqualizerHolder)widget;
        else
            equalizer = null;
        if((widget = newScreen.findChild("PlayIcon")) instanceof StateIcon) 
            playIcon = (StateIcon)widget;
        else
            playIcon = null;
        if((widget = newScreen.findChild("RepeatIcon")) instanceof StateIcon) 
            repeatIcon = (StateIcon)widget;
        else
            repeatIcon = null;
        if((widget = newScreen.findChild("SleepIcon")) instanceof StateIcon) 
            sleepIcon = (StateIcon)widget;
        else
            sleepIcon = null;
        if((widget = newScreen.findChild("LightIcon")) instanceof StateIcon) 
            lightIcon = (StateIcon)widget;
        else
            lightIcon = null;
        if((widget = newScreen.findChild("Analyzer")) instanceof SpectrumAnalyzer) 
            spectrum = (SpectrumAnalyzer)widget;
        else
            spectrum = null;
        // When the new screen has a lyrics widget not in mode 5, the previous lyrics widget is
        // paused.
        if(lyricsScreen != null && !(lyricsScreen.currentMode() == 5) && previousLyrics != null) {
            previousLyrics.pause();
        }
        if(spectrum != null) {
            spectrum.setVisible(Settings.analyzerOn);
        }
        // All widgets are filled before the screen is shown so the first frame already has current
        // values.
        updateButtons();
        updateLabels();
        updateCover();
        updateNextMedia();
        // The slide enters from one side or the other depending on the direction of travel, with a
        // step of a quarter of the screen width.
        if(Settings.transitions) {
            Transition transition = new SlideTransition();
            if(pushPrevious) {
                transition.setBackground(newScreen.getImage());
            }
            if(!direction) {
                Transition.start(transition, null, 0, newScreen.getWidth(), 0, newScreen, -newScreen.getWidth(), 0, 0, 0, newScreen.getWidth() >> 2, 1);
            } else {
                Transition.start(transition, null, 0, -newScreen.getWidth(), 0, newScreen, newScreen.getWidth(), 0, 0, 0, newScreen.getWidth() >> 2, 1);
            }
        }
        Navigator.getInstance().show(newScreen);
        currentScreen = newScreen;
        // Only main-menu screens are remembered in Settings.panelIndex, so side screens are left
        // through the Return handling in handleEvent.
        if(newScreen.isMainMenu()) {
            Settings.panelIndex = found;
        }
        // A list view shown while a player exists is refreshed and marks the playing row with the
        // player's state.
        if(playList != null && player != null) {
            playList.refreshList();
            playList.setPlayState(playlist.getIndex(), player.getState());
        }
        // Each of the first four panel roles sets its own hint text on arrival; the Graphics panel
        // sets none.
        if(panelNames[0].equals(newScreen.getName())) {
            setHint("\u041E\u043F\u0440\u0435\u0434\u0435\u043B\u0435\u043D\u0438\u0435 \u043A\u043D\u043E\u043F\u043E\u043A \u043F\u0440\u0438\u043E\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E");
        } else if(panelNames[1].equals(newScreen.getName())) {
            setHint("*,# \u0421\u0442\u0440\u0430\u043D\u0438\u0446\u0430");
        } else if(panelNames[2].equals(newScreen.getName())) {
            setHint("\u0412\u0432\u0435\u0440\u0445/\u0412\u043D\u0438\u0437");
        } else if(panelNames[3].equals(newScreen.getName())) {
            setHint("\u0420\u0435\u0434\u0430\u043A\u0442\u043E\u0440 \u043A\u043B\u0430\u0432.");
        }

        return true;
    }

    
    public Image getArtwork()
    {
        return artwork;
    }

    
    /**
     * Routes every event by its source: menu items are matched by identity against the fixed
     * MenuBuilder.items slots, screens pass key and pointer events to handleKeyEvent, soft menus
     * named "EXIT" or "RETN" exit or go back, and the shared dialog delivers answers when it
     * closes.
     */
    public void handleEvent(Event event)
    {
        if(event.getSource() instanceof ChildItem) {
            ChildItem menuItem;
            if((menuItem = (ChildItem)event.getSource()) == MenuBuilder.items[9]) {
                promptScan();
            } else if(menuItem == MenuBuilder.items[10]) {
                Navigator.getInstance().show(new SearchScreen());
            } else if(menuItem == MenuBuilder.items[11]) {
                showPanel(panelNames[0]);
            } else if(menuItem == MenuBuilder.items[12]) {
                showPanel(panelNames[1]);
                // Opening the list from the menu returns the view to the root location;
                // transitions are turned off during the reset and restored after it, so the reset
                // is not animated.
                if(playList != null && !playList.getLocation().equals("playlist:///")) {
                    boolean saveTransitions = Settings.transitions;
                    Settings.transitions = false;
                    playList.goHome();
                    playList.setLocation("playlist:///");
                    playList.select(null);
                    Settings.transitions = saveTransitions;
                }
            } else if(menuItem == MenuBuilder.items[13]) {
                showPanel(panelNames[2]);
            } else if(menuItem == MenuBuilder.items[14]) {
                showPanel(panelNames[3]);
            } else if(menuItem == MenuBuilder.items[98]) {
                // The setting follows the check mark; the screen is redrawn only when the
                // analyzer's visibility really changes.
                Settings.analyzerOn = menuItem.isChecked();
                if(spectrum != null && spectrum.isVisible() != menuItem.isChecked()) {
                    spectrum.setVisible(menuItem.isChecked());
                    if(currentScreen != null)
                        currentScreen.invalidate();
                }
            } else if(menuItem == MenuBuilder.items[8]) {
                // Without the confirm setting the app exits at once; otherwise the shared dialog
                // asks, and only answer 1 in the "EXIT" branch below exits.
                if(!Settings.confirmExit) {
                    TTPod.getInstance().exitApp();
                } else if(currentScreen != null) {
                    dialog.setName("EXIT");
                    dialog.setTitle(StringResources.strings[14]);
                    dialog.setLines(new String[] {
                        StringResources.strings[106]
                    });
                    dialog.setMode(3);
                    currentScreen.showPopup(dialog, Settings.transitions);
                }
            } else if(menuItem == MenuBuilder.items[15]) {
                togglePlay();
            } else if(menuItem == MenuBuilder.items[16]) {
                stopWithFade();
            } else if(menuItem == MenuBuilder.items[17]) {
                skip(false);
            } else if(menuItem == MenuBuilder.items[18]) {
                skip(true);
            } else if(menuItem == MenuBuilder.items[19]) {
                prevTrack();
            } else if(menuItem == MenuBuilder.items[20]) {
                nextTrack();
            } else {
                if(menuItem == MenuBuilder.items[39]) {
                    // Flips between skin 0 and skin 5: if the current skin id is above 0 it
                    // becomes 0, otherwise 5. The menu text then offers the opposite choice
                    // together with the bound key's name.
                    if((Settings.skinId = Navigator.getInstance().getSkinId()) > 0) {
                        Settings.skinId = 0;
                        menuItem.setText(
							(new StringBuffer(String.valueOf(StringResources.strings[49]))).append(' ').
                            append(KeyCaptureItem.keyName(Settings.keyMap[17], false)).toString());
                    } else {
                        Settings.skinId = 5;
                        menuItem.setText(
							(new StringBuffer(String.valueOf(StringResources.strings[48]))).append(' ').
                            append(KeyCaptureItem.keyName(Settings.keyMap[17], false)).toString());
                    }
                    // Clearing the screens forces switchTo to load the new skin's screens; menus
                    // and widget references are reset so nothing points at the old skin.
                    synchronized (lock) {
                        menus = null;
                    }
                    MenuBuilder.reset();
                    clearWidgets();
                    Navigator.getInstance().setSkin(Settings.skinId);
                    Image splashImage;
                    Graphics graphics = (splashImage = Navigator.getInstance().getBuffer()).getGraphics();
                    int width = splashImage.getWidth();
                    int height = splashImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, splashImage.getWidth(), splashImage.getHeight());
                    graphics.setColor(0xffffff);
                    Font font;
                    graphics.setFont(font = Font.getDefaultFont());
                    // Draws a loading message centred on the navigator's buffer before the screens
                    // load. Since >> binds after -, the top is (height - fontHeight) / 2: 320 and
                    // 16 give 152.
                    graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 \u0441\u043A\u0438\u043D\u0430...", width>>1, height - font.getHeight()>>1, Graphics.HCENTER|Graphics.TOP);
					switchTo(Settings.panelIndex, true);
                } else if(menuItem == MenuBuilder.items[21]) {
                    setVolume(Settings.volume + Settings.volumeStep);
                } else if(menuItem == MenuBuilder.items[22]) {
                    setVolume(Settings.volume - Settings.volumeStep);
                } else if(menuItem == MenuBuilder.items[33]) {
                    // set point A, then point B of the A-B repeat
                    try {
                        int mode;
                        // The cursor cycles 0, 1, 2, 1, 2: from 0 or 2 it stores the media time in
                        // slot 1 as point A, from 1 it stores slot 2 as point B and run() starts
                        // looping. Without a player getMediaTime throws and the catch leaves
                        // everything unchanged.
                        seekRange[mode = (int)(seekRange[0] % 2) + 1] = player.getMediaTime();
                        seekRange[0] = mode;
                        if(repeatIcon != null) {
                            repeatIcon.setValue(mode);
                            repeatIcon.invalidate();
                        }
                        // The item text shows the next step: strings[41] after A is set and
                        // strings[40] after B, each followed by the bound key's name.
                        menuItem.setText(
							(new StringBuffer(String.valueOf(StringResources.strings[42 - mode]))).append(' ').
                            append(KeyCaptureItem.keyName(Settings.keyMap[5], false)).toString());
                    }
                    catch(Exception _ex) { }
                } else if(menuItem == MenuBuilder.items[34]) {
                    // Turning repeat off only resets the state slot; the old A and B times stay
                    // but are ignored until new points are set.
                    seekRange[0] = 0;
                    if(repeatIcon != null) {
                        repeatIcon.setValue(0);
                        repeatIcon.invalidate();
                    }
					MenuBuilder.items[33].setText(
                        (new StringBuffer(String.valueOf(StringResources.strings[40]))).append(' ').
                        append(KeyCaptureItem.keyName(Settings.keyMap[5], false)).toString());
                } else {
                    if(menuItem == MenuBuilder.items[35]) {
                        Settings.showRemaining = menuItem.isChecked();
                    } else if(menuItem == MenuBuilder.items[36]) {
                        panel = new ClockCanvas();
                        Navigator.getInstance().show(panel);
                    } else if(menuItem == MenuBuilder.items[38]) {
                        toggleSleep();
                    } else if(menuItem == MenuBuilder.items[37]) {
                        Settings.backlightOn = menuItem.isChecked();
                        if(lightIcon != null) {
                            if(Settings.backlightOn) {
                                lightIcon.setValue(1);
                            } else {
                                lightIcon.setValue(0);
                            }
                            lightIcon.invalidate();
                        }
                    } else if(menuItem == MenuBuilder.items[40]) {
                        Navigator.getInstance().show(new SmsForm());
                    } else {
                        Menu parent;
                        // The play-mode submenu is a radio group: the chosen item's position is
                        // the mode number, and every other item is cleared.
                        if((parent = menuItem.getParent()) == MenuBuilder.items[2].getSubMenu()) {
                            for(int k = 0; k < parent.getCount(); k++) {
                                Widget item;
                                if((item = parent.getItem(k)) == menuItem) {
                                    setPlayMode(k);
                                } else {
                                    item.setSelected(false);
                                }
                            }

                            menuItem.setSelected(true);
                        } else if(parent == MenuBuilder.items[7].getSubMenu()) {
                            for(int i = 0; i < parent.getCount(); i++) {
                                Widget item;
                                if((item = parent.getItem(i)) == menuItem) {
                                    if(menuItem.isChecked()) {
                                        Logger.log(menuItem.getName(), true);
                                        if(ResourceLoader.selectSkin(menuItem.getName())) {
                                            menus = null;
                                            MenuBuilder.reset();
                                            switchTo(Settings.panelIndex, true);
                                        }
                                    } else {
                                        menuItem.setSelected(true);
                                    }
                                } else {
                                    item.setSelected(false);
                                }
                            }
                        } else if(parent == MenuBuilder.items[5].getSubMenu()) {
                            int selectedIndex;
                            if((selectedIndex = parent.getSelectedIndex()) == 8) {
                                if(currentScreen != null) {
                                    dialog.setName("ABOUT");
                                    dialog.setTitle(StringResources.strings[56]);
                                    dialog.setLines(new String[] {
                                        StringDecoder.decode(TTPod.appName), (new StringBuffer(String.valueOf(StringResources.strings[207]))).append(StringDecoder.decode(TTPod.version)).toString(), StringDecoder.decode(TTPod.aboutText)
                                    });
                                    dialog.setMode(4);
                                    currentScreen.showPopup(dialog, Settings.transitions);
                                }
                            } else if(selectedIndex == 7) {
                                if(currentScreen != null) {
                                    dialog.setName("ABOUT");
                                    dialog.setStyle(4);
                                    if(ResourceLoader.skinName != null)
                                        dialog.setTitle(ResourceLoader.skinName);
                                    else
                                        dialog.setTitle(StringResources.strings[168]);
                                    StringBuffer about = new StringBuffer();
                                    if(ResourceLoader.skinAuthor != null) 
                                    {
                                        // Each skin detail is added only when the skin defines it;
                                        // "\r" separates the lines of the dialog message.
                                        about.append("\u0410\u0432\u0442\u043E\u0440 ").append(":").
                                            append(ResourceLoader.skinAuthor).append("\r");
                                    }
                                    if(ResourceLoader.skinVersion != null) 
                                    {
                                        about.append(StringResources.strings[207]).append(":").
                                            append(ResourceLoader.skinVersion).append("\r");
                                    }
                                    if(ResourceLoader.skinEmail != null)
                                    {
                                        about.append("Email ").append(":").
                                            append(ResourceLoader.skinEmail).append("\r");
                                    }
                                    if(ResourceLoader.skinSite != null)
                                    {
                                        about.append("\u0412\u0435\u0431-\u0441\u0430\u0439\u0442 ").append(":").
                                            append(ResourceLoader.skinSite);
                                    }
                                    dialog.setMessage(about.toString());
                                    dialog.setMode(1);
                                    currentScreen.showPopup(dialog, Settings.transitions);
                                }
                            } else {
                                Navigator.getInstance().show(new InfoScreen(parent.getSelectedIndex()));
                            }
                        } else if(parent == MenuBuilder.items[6].getSubMenu()) {
                            for(int j = 0; j < parent.getCount(); j++) {
                                Widget item;
                                if((item = parent.getItem(j)) == menuItem) {
                                    if(menuItem.isChecked()) {
                                        Logger.log(menuItem.getName(), true);
                                        if(StringResources.loadStrings(menuItem.getName()) && currentScreen != null) {
                                            MenuBuilder.reset();
                                            currentScreen.reloadStrings();
                                            currentScreen.buildMenu();
                                            currentScreen.invalidate();
                                        }
                                    } else {
                                        menuItem.setSelected(true);
                                    }
                                } else {
                                    item.setSelected(false);
                                }
                            }
                        } else if(parent == MenuBuilder.items[3].getSubMenu()) {
                            // index is the clicked entry's position. If the entry is not found,
                            // index equals getCount() and no case matches.
                            int index = 0;
                            for(index = 0; index < parent.getCount(); index++) {
                                if(parent.getItem(index) == menuItem) {
                                    break;
                                }
                            }

                            // Base address shared by the web actions below; it is stored encoded
                            // and decoded by StringDecoder.
                            String baseUrl = StringDecoder.decode(new int[] {
                                -105, -118, -119, -116, -63, -53, -54, -127, -106, -122, -57, -128, -129, -126, -126, -116, -63, -117, 
                                -130, -129, -68
                            });
                            String url = null;
                            switch(index) {
                            case 0:
                                if(currentTrack != null) {
                                    new SmsForm();
                                    String singerName;
                                    // An empty artist becomes a single space so the message keeps
                                    // its layout.
                                    if((singerName = currentTrack.fields[3]) == null || singerName.length() == 0) {
                                        singerName = " ";
                                    }
                                    String smsText = (new StringBuffer(String.valueOf(StringDecoder.decode(TTPod.appName)))).append(' ').append(singerName).toString();
                                    String songName;
                                    int suffixPos;
                                    // Without a title the file name is used with its extension
                                    // removed: "song.mp3" becomes "song". A name whose only dot is
                                    // at position 0 is used as it is.
                                    if(((songName = currentTrack.fields[2]) == null || songName.trim().length() == 0) && 
                                        (songName = currentTrack.fields[1]) != null && (suffixPos = songName.lastIndexOf('.')) > 0)
                                    {
                                        songName = songName.substring(0, suffixPos);
                                    }
                                    smsText = (new StringBuffer(String.valueOf(smsText))).append(" ").append(songName).toString();
                                    SmsForm.sendSms("10000000", smsText);
                                }
                                break;

                            case 1:
                                if(currentTrack != null) {
                                    String songName;
                                    if((songName = currentTrack.fields[2]) == null || songName.trim().length() == 0) {
                                        songName = currentTrack.fields[1];
                                        songName = songName.substring(0, songName.lastIndexOf('.'));
                                    }
                                    String songNameEncoded = StringDecoder.urlEncode(songName);
                                    // Builds a search query with the URL-encoded song name and the
                                    // app's version, device and profile values as parameters.
                                    url = (new StringBuffer(String.valueOf(baseUrl))).append("song/search?key=").append(songNameEncoded).append("&type=web&v=v").append(StringDecoder.decode(TTPod.version)).append("&uid=").append(TTPod.imei).append("&mid=").append(TTPod.platformName).append("&f=f1").append("&s=").append(TTPod.profileCode).toString();
                                }
                                break;

                            case 2:
                                if(currentTrack != null) {
                                    String songName;
                                    if((songName = currentTrack.fields[2]) == null || songName.trim().length() == 0) {
                                        songName = currentTrack.fields[1];
                                        songName = songName.substring(0, songName.lastIndexOf('.'));
                                    }
                                    String songNameEncoded = StringDecoder.urlEncode(songName);
                                    // The artist parameter stays empty when the artist is blank.
                                    String query = (new StringBuffer(String.valueOf(baseUrl))).append("song/search?title=").append(songNameEncoded).append("&artist=").toString();
                                    if(currentTrack.fields[3] != null && currentTrack.fields[3].trim().length() != 0) {
                                        query = (new StringBuffer(String.valueOf(query))).append(StringDecoder.urlEncode(currentTrack.fields[3])).toString();
                                    }
                                    url = (new StringBuffer(String.valueOf(query))).append("&raw=2&v=v").append(StringDecoder.decode(TTPod.version)).append("&uid=").append(TTPod.imei).append("&mid=").append(TTPod.platformName).append("&f=f1").append("&s=").append(TTPod.profileCode).toString();
                                }
                                break;

                            case 3:
                                url = baseUrl;
                                break;

                            case 4:
                                url = StringDecoder.decode(new int[] {
                                    -105, -118, -119, -116, -63, -53, -54, -124, -120, -122, -116, -111, -59, -130, -131, -128, -128, -118, 
                                    -65, -119, -132, -131, -70, -87, -127, -140, -138, -137, -90, -129, -139, -137, -134, -144, -151
                                });
                                break;
                            }
                            // Cases that build no address, such as those without a current track,
                            // open nothing; a failing platform request is reported to the user.
                            if(url != null) {
                                try {
                                    TTPod.getInstance().platformRequest(url);
                                }
                                catch(Exception exception) {
                                    Logger.showError(exception);
                                }
                            }
                        }
                    }
                }
            }
        } else if(event.getSource() instanceof MenuScreen) {
            handleKeyEvent((MenuScreen)event.getSource(), event);
        } else if(event.getSource() instanceof Menu) {
            // The soft menu's name is compared by identity against the same literals used when
            // naming it.
            if(((Menu)event.getSource()).getName() == "EXIT") {
                handleEvent(new Event(MenuBuilder.items[8]));
            } else if(((Menu)event.getSource()).getName() == "RETN") {
                // Going back from the remembered panel itself would change nothing, so the Main
                // panel's position is used instead.
                if(currentScreen != null && indexOfPanel(currentScreen.getName()) == Settings.panelIndex) {
                    Settings.panelIndex = indexOfPanel(panelNames[0]);
                }
                switchTo(Settings.panelIndex, true);
            }
        } else if(event.getSource() == dialog) {
            // Type -1 marks a closed dialog; getSelected gives the chosen answer, whose meaning
            // depends on the dialog's name: 2 cancels a running scan, 1 confirms exit, 3 on about
            // opens the full about screen.
            if(event.getType() == -1) {
                if(dialog.getName() == "SCAN") {
                    if(dialog.getSelected() == 2) {
                        scanCancelled = true;
                    }
                } else if(dialog.getName() == "EXIT") {
                    if(dialog.getSelected() == 1) {
                        TTPod.getInstance().exitApp();
                    }
                } else if(dialog.getName() == "ABOUT") {
                    if(dialog.getSelected() == 3) {
                        Navigator.getInstance().show(new AboutScreen());
                    }
                } else if(dialog.getName() == "SCANDETAIL") {
                    // Answer 1 turns on ID3v1 tag reading. Either way the scan starts and the
                    // question is not asked again.
                    if(dialog.getSelected() == 1) {
                        Settings.readId3v1 = true;
                    } else {
                        Settings.readId3v1 = false;
                    }
                    startScan(false);
                    Settings.askScanDetail = false;
                } else if(dialog.getName() == "SCANCONFIRM") {
                    // Answer 2 hides the dialog and marks it busy; answer 1 goes through
                    // promptScan, which may ask about tag detail first.
                    if(dialog.getSelected() == 2 && !dialog.isBusy()) {
                        if(currentScreen != null) {
                            currentScreen.hidePopup(Settings.transitions);
                            dialog.setBusy(true);
                        }
                    } else {
                        if(dialog.getSelected() == 1) {
                            promptScan();
                        }

                    }
                }
            }
        }
    }

    
    /**
     * Applies play mode 0 to 3, taking the value modulo 4 so repeated taps cycle: 3 + 1 gives 4
     * and then 0. Mode 3 rebuilds the shuffle order for the current list size. Nothing changes,
     * Settings.playMode included, while no playlist is set.
     */
    public void setPlayMode(int mode)
    {
        if(playlist != null) {
            if((mode %= 4) == 3) {
                // The array is reallocated only when the list size changed, then refilled with 0
                // .. size - 1 in slots 1 onward before shuffling.
                if(shuffleOrder == null || shuffleOrder.length != playlist.size() + 1) {
                    shuffleOrder = new int[playlist.size() + 1];
                }
                for(int i = 1; i < shuffleOrder.length; i++) {
                    shuffleOrder[i] = i - 1;
                }

                shuffle();
            }
            Settings.playMode = mode;
            if(playIcon != null) {
                playIcon.setValue(mode);
                playIcon.invalidate();
            }
            updateNextMedia();
            if(nextMediaLabel != null) {
                nextMediaLabel.invalidate();
            }
        }
    }

    // shuffleOrder[0] is the cursor, the rest holds the shuffled track indexes
    private void shuffle()
    {
        // Runs under lock because nextTrack and openTrack read the cursor and slots from other
        // threads.
        synchronized (lock) {
            shuffleOrder[0] = 0;
            Random random = new Random(System.currentTimeMillis());
            int tmp = 0;
            int randIndex = 0;
            // Swaps each slot with a random slot in 1 .. length - 1, so slot 0 is never touched.
            for(int i = 1; i < shuffleOrder.length; i++) {
                tmp = shuffleOrder[i];
                randIndex = random.nextInt(shuffleOrder.length - 1) + 1;
                shuffleOrder[i] = shuffleOrder[randIndex];
                shuffleOrder[randIndex] = tmp;
            }

            // Moves the current index to slot 1 so the track now playing comes first. For 3
            // entries, an order of 2, 0, 1 with current index 1 becomes 1, 0, 2.
            tmp = playlist.getIndex();
            if(shuffleOrder.length > 1 && tmp != shuffleOrder[1]) {
                for(randIndex = 1; randIndex < shuffleOrder.length; randIndex++) {
                    if(shuffleOrder[randIndex] == tmp) {
                        int indexOfOne = shuffleOrder[1];
                        shuffleOrder[1] = shuffleOrder[randIndex];
                        shuffleOrder[randIndex] = indexOfOne;
                        break;
                    }
                }

            }
            // The cursor starts at slot 1, the current track, so nextTrack's first advance plays a
            // different one.
            shuffleOrder[0] = 1;
        }
    }

    
    /**
     * Returns the position of the name in panelNames, or panelNames.length (5) when the screen has
     * another name, which then matches no panel case.
     */
    private static int indexOfPanel(String panelName)
    {
        int index;
        for(index = 0; index < panelNames.length && !panelNames[index].equals(panelName); index++);
        return index;
    }

    // event types: 0 = key pressed, 1 = key released, 2 = key repeated, 3 = pointer pressed, 4 = pointer released
    private void handleKeyEvent(MenuScreen screen, Event event)
    {
        boolean handled = false;
        int keyCode = event.getKeyCode();
        int panelIndex = indexOfPanel(screen.getName());
        switch(event.getType()) {
        case 0:
            // Side keys count as panel keys when another main-menu screen exists in that
            // direction; then the press does not show prev or next as pressed, and the release
            // switches panels instead.
            if((keyCode == -203 && findNextMenu(Settings.panelIndex + 1, true, false) != Settings.panelIndex) || (keyCode == -204 && findNextMenu(Settings.panelIndex - 1, false, false) != Settings.panelIndex)) {
                handled = true;
            }
            switch(panelIndex) {
            case 0:
                if(keyCode == -8) {
                    updateButton(stopButton, -1, true);
                } else if(keyCode == -205) {
                    updateButton(playPauseButton, -1, true);
                }
                break;

            case 1:
                // On the list panel, scrolling and selection keys go straight to the list; the
                // side keys go there too when no other main panel exists.
                if(playList != null && (keyCode == -8 || keyCode == -201 || keyCode == -202 || keyCode == -205) || ((keyCode == -203 || keyCode == -204) && !handled)) {
                    playList.handleKey(keyCode);
                    return;
                }
                break;

            case 2:
                if(keyCode == -205) {
                    updateButton(playPauseButton, -1, true);
                } else if((keyCode == -8 || keyCode == -201 || keyCode == -202) && lyricsScreen != null) {
                    lyricsScreen.handleKey(keyCode);
                    return;
                }
                break;

            case 3:
                // While the equalizer has focus it takes every key, and keyHandled stops the
                // release from acting as well.
                if(currentScreen != null && equalizer != null && equalizer == currentScreen.getFocused()) {
                    keyHandled = true;
                    return;
                }
                break;
            }
            if(!handled) {
                if(keyCode == -204 && panelIndex == 0) {
                    updateButton(nextButton, 0, true);
                } else if(keyCode == -203 && panelIndex == 0) {
                    updateButton(prevButton, 0, true);
                }
                // Masking to 16 bits turns negative key codes into the form stored in
                // Settings.keyMap: -23 becomes 65536 - 23 = 65513, the code that the release
                // branch toggles play with.
                if((keyCode &= 0xffff) == Settings.keyMap[0] || keyCode == 65513) {
                    updateButton(playPauseButton, -1, true);
                } else if(keyCode == Settings.keyMap[1]) {
                    updateButton(stopButton, -1, true);
                } else if(keyCode == Settings.keyMap[2]) {
                    updateButton(nextButton, 0, true);
                } else if(keyCode == Settings.keyMap[3]) {
                    updateButton(prevButton, 0, true);
                }
            }
            // A press never triggers key-map actions; they run on release or, for held keys, on
            // repeat.
            handled = true;
            keyHandled = false;
            break;

        case 1:
            if(!keyHandled && currentScreen != null && currentScreen.isMainMenu()) {
                // On a main-menu screen an unclaimed side-key release first tries to switch
                // panels; only when switchTo fails does it fall through to prev or next track
                // below.
                if((keyCode == -203 && switchTo(Settings.panelIndex - 1, false)) || (keyCode == -204 && switchTo(Settings.panelIndex + 1, false))) {
                    return;
                }
            }
            switch(panelIndex) {
            case 0:
                if(keyCode == -205) {
                    updateButton(playPauseButton, -1, false);
                    togglePlay();
                } else if(keyCode == -201) {
                    // Volume changes on release only when no repeat already changed it while the
                    // key was held.
                    if(!keyHandled) {
                        setVolume(Settings.volume + Settings.volumeStep);
                    }
                } else if(keyCode == -202) {
                    if(!keyHandled) {
                        setVolume(Settings.volume - Settings.volumeStep);
                    }
                } else if(keyCode == -8) {
                    updateButton(stopButton, -1, false);
                    stopWithFade();
                }
                break;

            case 1:
                if(currentScreen != null && playList != null) {
                    if(keyCode == -205) {
                        playList.onSelect(keyCode);
                        return;
                    }
                    if(keyCode == Canvas.KEY_STAR) {
                        playList.pageUp();
                        return;
                    }
                    if(keyCode == Canvas.KEY_POUND) {
                        playList.pageDown();
                        return;
                    }
                }
                break;

            case 2:
                if(keyCode == -205) {
                    updateButton(playPauseButton, -1, false);
                    togglePlay();
                }
                break;

            case 3:
                if(currentScreen != null && equalizer != null) {
                    if(keyCode == -205) {
                        equalizer.handleEvent(new Event(MenuBuilder.items[80]));
                        equalizer.invalidate();
                        break;
                    }
                    if(currentScreen.getFocused() == equalizer) {
                        keyHandled = true;
                        return;
                    }
                }
                break;
            }
            // The Graphics panel turns the side keys into the screen's up and down keys and claims
            // them.
            if(!keyHandled && panelIndex == 4 && currentScreen != null) {
                if(keyCode == -203) {
                    currentScreen.dispatchKeyPress(-201);
                    keyHandled = true;
                } else if(keyCode == -204) {
                    currentScreen.dispatchKeyPress(-202);
                    keyHandled = true;
                }
            }
            if(keyCode == -204 && nextButton != null) {
                updateButton(nextButton, 0, false);
                if(!keyHandled) {
                    nextTrack();
                }
            } else if(keyCode == -203 && prevButton != null) {
                updateButton(prevButton, 0, false);
                if(!keyHandled) {
                    prevTrack();
                }
            }
            if(!keyHandled) {
                if(keyCode == -36) {
                    setVolume(Settings.volume + Settings.volumeStep);
                    keyHandled = true;
                } else if(keyCode == -37) {
                    setVolume(Settings.volume - Settings.volumeStep);
                    keyHandled = true;
                }
            }
            if(keyCode == -23) {
                updateButton(playPauseButton, -1, false);
                if(!keyHandled) {
                    togglePlay();
                    keyHandled = true;
                }
            }
            if((keyCode &= 0xffff) == Settings.keyMap[0]) {
                updateButton(playPauseButton, -1, false);
            } else if(keyCode == Settings.keyMap[1]) {
                updateButton(stopButton, -1, false);
            } else if(keyCode == Settings.keyMap[2]) {
                updateButton(nextButton, 0, false);
            } else if(keyCode == Settings.keyMap[3]) {
                updateButton(prevButton, 0, false);
            }
            // Releasing a held seek key applies the position chosen while it was held.
            if(seeking) {
                seeking = false;
                seekTo(position);
            }
            seekPending = false;
            if(keyHandled)
                handled = true;
            break;

        case 2:
            switch(panelIndex) {
            case 0:
                // Holding the volume keys on the Main panel repeats the volume step for each
                // repeat event.
                if(keyCode == -201) {
                    setVolume(Settings.volume + Settings.volumeStep);
                    keyHandled = true;
                    break;
                }
                if(keyCode == -202) {
                    setVolume(Settings.volume - Settings.volumeStep);
                    keyHandled = true;
                    break;
                }
                // A key already acted on by its press or by a non-seek repeat does nothing more
                // here unless a seek is running.
                if(!seeking && keyHandled)
                    break;
                // Holding a side key on the Main panel seeks: the button shows as pressed once,
                // seeking stops run() from overwriting position, and skip moves it by one step per
                // repeat.
                if(keyCode == -204) {
                    if(!seekPending) {
                        updateButton(nextButton, 1, true);
                        seekPending = true;
                    }
                    seeking = true;
                    keyHandled = true;
                    skip(true);
                    return;
                }
                if(keyCode == -203) {
                    if(!seekPending) {
                        updateButton(prevButton, 1, true);
                        seekPending = true;
                    }
                    seeking = true;
                    keyHandled = true;
                    skip(false);
                    return;
                }
                break;

            case 1:
                if(playList != null && (keyCode == -203 || keyCode == -204 || keyCode == -201 || keyCode == -202)) {
                    playList.scroll(keyCode);
                    keyHandled = true;
                    return;
                }
                break;

            case 3:
                if(currentScreen != null && equalizer != null && currentScreen.getFocused() == equalizer) {
                    keyHandled = true;
                    return;
                }
                break;
            }
            if(!keyHandled) {
                if(keyCode == -36) {
                    updateButton(prevButton, 0, false);
                    prevTrack();
                    keyHandled = true;
                } else if(keyCode == -37) {
                    updateButton(nextButton, 0, false);
                    nextTrack();
                    keyHandled = true;
                }
            }
            // Held key-map next or prev keys show their button as pressed once and are then
            // handled through the repeat code below.
            if(!seekPending) {
                if(keyCode == Settings.keyMap[2]) {
                    updateButton(nextButton, 1, true);
                    seekPending = true;
                    handled = true;
                } else if(keyCode == Settings.keyMap[3]) {
                    updateButton(prevButton, 1, true);
                    seekPending = true;
                    handled = true;
                }
            }
            keyCode &= 0xffff;
            if(keyHandled && !seeking && !seekPending) {
                handled = true;
                break;
            }
            // mark as a repeated key
            keyCode |= 0x10000;
            break;

        case 3:
            touchStart = event.getPoint();
            return;

        case 4:
            handleDrag(event.getPoint());
            touchStart = null;
            return;
        }
        // The key-map actions: keyHandled is set first, so a later release of the same key does
        // not act again, and cleared at the end when no entry matched.
        if(!handled) {
            int code = keyCode;
            keyHandled = true;
            if(code == Settings.keyMap[0]) {
                togglePlay();
                return;
            }
            if(code == Settings.keyMap[1]) {
                stopWithFade();
                return;
            }
            if(code == Settings.keyMap[2]) {
                nextTrack();
                return;
            }
            if(code == Settings.keyMap[3]) {
                prevTrack();
                return;
            }
            if(code == (Settings.keyMap[2] | 0x10000)) {
                seeking = true;
                skip(true);
                return;
            }
            if(code == (Settings.keyMap[3] | 0x10000)) {
                seeking = true;
                skip(false);
                return;
            }
            if(code == Settings.keyMap[4]) {
                // Selects the next play mode by sending a click on the following play-mode menu
                // item, so the radio check marks stay in step.
                handleEvent(new Event(MenuBuilder.items[2].getSubMenu().getItem((Settings.playMode + 1) % 4)));
                return;
            }
            if(code == Settings.keyMap[5]) {
                handleEvent(new Event(MenuBuilder.items[33]));
                return;
            }
            if(code == Settings.keyMap[6]) {
                handleEvent(new Event(MenuBuilder.items[34]));
                return;
            }
            if(code == Settings.keyMap[7]) {
                toggleSleep();
                seekPending = false;
                return;
            }
            if(code == Settings.keyMap[8]) {
                handleEvent(new Event(MenuBuilder.items[36]));
                seekPending = false;
                return;
            }
            if(code == Settings.keyMap[9]) {
                showPanel(panelNames[0]);
                return;
            }
            if(code == Settings.keyMap[10]) {
                handleEvent(new Event(MenuBuilder.items[12]));
                return;
            }
            if(code == Settings.keyMap[11]) {
                showPanel(panelNames[2]);
                return;
            }
            if(code == Settings.keyMap[12]) {
                if(eqEnabled)
                    showPanel(panelNames[3]);
                return;
            }
            if(code == Settings.keyMap[13]) {
                setVolume(Settings.volume + Settings.volumeStep);
                seekPending = true;
                if(code>>8 != 0)
                    seekPending = true;
                return;
            }
            if(code == Settings.keyMap[14]) {
                setVolume(Settings.volume - Settings.volumeStep);
                if(code>>8 != 0)
                    seekPending = true;
                return;
            }
            if(code == Settings.keyMap[15]) {
                Settings.showRemaining = !Settings.showRemaining;
                MenuBuilder.items[35].setSelected(Settings.showRemaining);
                return;
            }
            if(code == Settings.keyMap[16]) {
                Settings.backlightOn = !Settings.backlightOn;
                MenuBuilder.items[37].setSelected(Settings.backlightOn);
                handleEvent(new Event(MenuBuilder.items[37]));
                return;
            }
            if(code == Settings.keyMap[17]) {
                handleEvent(new Event(MenuBuilder.items[39]));
                return;
            }
            keyHandled = false;
        }
    }

    
    /**
     * Routes a screen's event: pointer events from child widgets go to onPointer, the rest to
     * handleEvent.
     */
    public void dispatch(Event e)
    {
        if(!(e.getSource() instanceof MenuScreen) && e.getSource() instanceof Widget && (e.getType() == 3 || e.getType() == 4 || e.getType() == 5))
            onPointer(e);
        else
            handleEvent(e);
    }

    /**
     * Handles pointer events from child widgets: type 3 is press, 5 drag and 4 release, with
     * points relative to the widget. Buttons act only when released inside their bounds, and the
     * gauge seeks only when released.
     */
    public void onPointer(Event event)
    {
        Widget target = (Widget)event.getSource();
        switch(event.getType()) {
        case 3:
            touchStart = event.getPoint();
            if(target instanceof ImageButton) {
                ImageButton button = (ImageButton)target;
                button.setPressed(true);
                button.invalidate();
            } else if(target == gaugeBar) {
                seeking = true;
                // The gauge value is in seconds: 75 becomes 75,000 ms and then 75,000,000 µs, and
                // seeking keeps run() from replacing it until release.
                Settings.positionMillis = gaugeBar.getValue() * 1000;
                position = Settings.positionMillis * 1000;
            }
            break;

        case 5:
            int hitPos[] = event.getPoint();
            handleDrag(hitPos);
            if(target == volumeBar) {
                setVolume(volumeBar.getValue());
            } else if(target == gaugeBar) {
                Settings.positionMillis = gaugeBar.getValue() * 1000;
                position = Settings.positionMillis * 1000;
            } else if((hitPos[0] < 0 || hitPos[0] > target.getWidth() || hitPos[1] < 0 || hitPos[1] > target.getHeight()) && (target instanceof ImageButton)) {
                ImageButton button = (ImageButton)target;
                if(button.isPressed()) {
                    button.setPressed(false);
                    button.invalidate();
                }
            }
            break;

        case 4:
            touchStart = null;
            if(target == gaugeBar) {
                seekTo(position);
                seeking = false;
            } else if(target == volumeBar) {
                setVolume(volumeBar.getValue());
            } else {
                int cursorPos[];
                if((cursorPos = event.getPoint())[0] >= 0 && cursorPos[0] <= target.getWidth() && cursorPos[1] >= 0 && cursorPos[1] <= target.getHeight()) {
                    if(target instanceof ImageButton) {
                        ImageButton button = (ImageButton)target;
                        button.setPressed(false);
                        button.invalidate();
                        if(button == playPauseButton)
                            togglePlay();
                        else if(button == stopButton)
                            stopWithFade();
                        else if(button == nextButton)
                            nextTrack();
                        else if(button == prevButton)
                            prevTrack();
                        // Clearing the gesture start keeps a tap on a button from also counting as
                        // a swipe.
                        touchStart = null;
                    } else if(target instanceof StateIcon) {
                        // Tapping the alarm, play-mode, light or sleep icons toggles that setting;
                        // any other state icon names the panel it opens.
                        if(target == alarmIcon) {
                            Settings.alarmEnabled = !Settings.alarmEnabled;
                            alarmIcon.setValue(Settings.alarmEnabled ? 1 : 0);
                            alarmIcon.invalidate();
                        } else if(target == playIcon) {
                            setPlayMode(Settings.playMode + 1);
                        } else if(target == lightIcon) {
                            Settings.backlightOn = !Settings.backlightOn;
                            MenuBuilder.items[37].setSelected(Settings.backlightOn);
                            handleEvent(new Event(MenuBuilder.items[37]));
                        } else if(target == sleepIcon)
                            handleEvent(new Event(MenuBuilder.items[38]));
                        else
                            showPanel(target.getName());
                    } else if("NextPanel".equals(target.getName()))
                        handleKeyEvent(currentScreen, new Event(currentScreen, -204, 1));
                    else if("PrevPanel".equals(target.getName()))
                        handleKeyEvent(currentScreen, new Event(currentScreen, -203, 1));
                }
            }
            break;
        }
    }

    // a horizontal swipe switches to the neighbouring panel
    private void handleDrag(int hitPos[])
    {
        // A swipe needs less than 10 px of vertical and more than 20 px of horizontal movement.
        // From (100, 50) to (130, 55), dx is 30 and dy 5, so it sends the -204 side key as a
        // press.
        if(touchStart != null && Math.abs(touchStart[1] - hitPos[1]) < 10) {
            if(hitPos[0] - touchStart[0] > 20)
                handleKeyEvent(currentScreen, new Event(currentScreen, -204, 0));
            else
            if(touchStart[0] - hitPos[0] > 20)
                handleKeyEvent(currentScreen, new Event(currentScreen, -203, 0));
            touchStart = null;
        }
    }

    /**
     * With sleep off it asks for minutes in a numeric box of at most three digits, prefilled with
     * the stored value: 1,800 seconds shows as 30. With sleep on it turns it off at once.
     */
    private void toggleSleep()
    {
        if(!sleepEnabled) {
            Displayable textBox;
            (textBox = new TextBox((new StringBuffer(String.valueOf(StringResources.strings[100]))).append('(').append(StringResources.strings[120]).append(')').toString(), String.valueOf(Settings.sleepSeconds / 60), 3, TextField.NUMERIC)).addCommand(new Command(StringResources.strings[1], Command.OK, 0));
            textBox.addCommand(new Command(StringResources.strings[3], Command.CANCEL, 1));
            textBox.setCommandListener(this);
            Navigator.getInstance().show(textBox);
        } else {
            sleepEnabled = false;
            if(sleepIcon != null) {
                sleepIcon.setValue(0);
                sleepIcon.invalidate();
            }
            MenuBuilder.items[38].setSelected(false);
        }
    }

    
    /**
     * The entry is in minutes: 30 gives 1,800 s and 1,800,000 ms. Text that fails to parse leaves
     * sleep off, and either way the menu check follows sleepEnabled and the box is closed.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(displayable instanceof TextBox) {
            switch(command.getCommandType()) {
            default:
                break;

            case Command.CANCEL:
                break;

            case Command.OK:
                try {
                    Settings.sleepSeconds = Integer.parseInt(((TextBox)displayable).getString()) * 60;
                    sleepMillis = Settings.sleepSeconds * 1000;
                    sleepEnabled = true;
                    if(sleepIcon != null) {
                        sleepIcon.setValue(1);
                    }
                }
                catch(Exception _ex) {
                    
                }
                break;
            }
        }
        MenuBuilder.items[38].setSelected(sleepEnabled);
        Navigator.getInstance().goBack();
    }

    
    /**
     * Handles MMAPI player events. "endOfMedia" and "closed" reset the transport widgets; at end
     * of media, mode 2 restarts the same track and other modes advance with nextTrack. On "closed"
     * the pending entry, if any, becomes current and is opened. Device loss and return pause and
     * resume output.
     */
    public void playerUpdate(Player pl, String event, Object eventData)
    {
        // The index is read before any change, so list rows are marked for the entry the event
        // belongs to.
        int currentIndex = -1;
        if(playlist != null) {
            currentIndex = playlist.getIndex();
        }
        if("endOfMedia".equals(event) || "closed".equals(event)) {
            if(stopButton != null) {
                stopButton.setEnabled(false);
                stopButton.invalidate();
            }
            if(playPauseButton != null) {
                playPauseButton.setValue(0);
                playPauseButton.setEnabled(true);
                playPauseButton.invalidate();
            }
            if(gaugeBar != null) {
                gaugeBar.setValue(0);
                gaugeBar.invalidate();
            }
            if(elapsedLabel != null) {
                // With remaining time shown, the label resets to the full duration instead of
                // zero.
                if(Settings.showRemaining && currentTrack != null)
                    elapsedLabel.setText(StringDecoder.formatDuration(currentTrack.duration));
                else
                    elapsedLabel.setText(StringDecoder.formatDuration(0));
                elapsedLabel.invalidate();
            }
            if(playList != null) {
                playList.setPlayState(currentIndex, 0);
            }
            if("endOfMedia".equals(event)) {
                if(Settings.playMode == 2) {
                    try {
                        pl.setMediaTime(0L);
                        Settings.positionMillis = 0;
                        pl.start();
                    }
                    catch(Exception _ex) {
                        return;
                    }
                } else {
                    nextTrack();
                }
            } else if(playlist != null && playlist.getPending() >= 0 && playlist.getPending() <= playlist.size()) {
                playlist.setIndex(playlist.getPending());
                playlist.setPending(-1);
                openTrack();
            }
        } else if("started".equals(event)) {
            if(playPauseButton != null) {
                playPauseButton.setValue(1);
                playPauseButton.invalidate();
            }
            if(stopButton != null) {
                stopButton.setEnabled(true);
                stopButton.invalidate();
            }
            if(playList != null) {
                playList.setPlayState(currentIndex, Player.STARTED);
            }
            // Settings.playing remembers whether playback was running so "deviceAvailable" knows
            // whether to resume.
            Settings.playing = 1;
            MenuBuilder.items[15].setText(
                    (new StringBuffer(String.valueOf(StringResources.strings[22]))).append(' ')
                            .append(KeyCaptureItem.keyName(Settings.keyMap[0], false)).toString());
        } else if("stopped".equals(event)) {
            if(playPauseButton != null) {
                playPauseButton.setValue(0);
                playPauseButton.invalidate();
            }
            if(playList != null) {
                playList.setPlayState(currentIndex, Player.PREFETCHED);
            }
            MenuBuilder.items[15].setText(
                    (new StringBuffer(String.valueOf(StringResources.strings[21]))).append(' ').
                            append(KeyCaptureItem.keyName(Settings.keyMap[0], false)).toString());
            Settings.playing = 0;
        } else if("deviceUnavailable".equals(event)) {
            deviceReady = false;
        } else if("deviceAvailable".equals(event) && !deviceReady) {
            try {
                player.prefetch();
                position = player.setMediaTime(position);
                Settings.positionMillis = (int)(position / 1000L);
                if(Settings.playing <= 0)
                    return;
                if(Settings.fadeEnabled) {
                    fadeMode = 1;
                    setFade();
                    if(volumeControl != null)
                        volumeControl.setLevel(0);
                }
                player.start();
                deviceReady = true;
            }
            catch(Exception exception) {
                deviceReady = false;
                Logger.log(exception.getMessage(), false);
            }
        }
    }

    /**
     * Updates a button's look, ignoring null or disabled buttons; a negative status keeps the
     * current value and changes only the pressed state.
     */
    private static void updateButton(ImageButton widget, int status, boolean isPressed)
    {
        if(widget == null || !widget.isEnabled()) {
            return;
        }
        if(status >= 0)
            widget.setValue(status);
        widget.setPressed(isPressed);
        widget.invalidate();
    }

    
    /**
     * With no player it opens the current entry. A started player saves its position and pauses,
     * through a fade-out when fades are on, since run() calls stopPlayer when the level reaches
     * zero. A prefetched player resumes at the saved position with a fade-in; any other state does
     * nothing.
     */
    private void togglePlay()
    {
        if(player != null) {
            synchronized (lock) {
                if(player.getState() == Player.STARTED) {
                    position = player.getMediaTime();
                    if(Settings.fadeEnabled) {
                        fadeMode = -1;
                        setFade();
                    } else {
                        stopPlayer();
                    }
                } else {
                    if(player.getState() == Player.PREFETCHED) {
                        try {
                            player.prefetch();
                            player.setMediaTime(position);
                            if(Settings.fadeEnabled) {
                                fadeMode = 1;
                                setFade();
                            }
                            player.start();
                        }
                        catch(Exception exception) {
                            Logger.log(exception.getMessage(), false);
                        }
                    }
                }
            }
        } else {
            openTrack();
        }
    }

    /**
     * Pauses without closing: the position is kept for togglePlay, and the player stays
     * prefetched.
     */
    private void stopPlayer()
    {
        if(player != null) {
            synchronized (lock) {
                if(player.getState() == Player.STARTED) {
                    position = player.getMediaTime();
                    try {
                        player.stop();
                    }
                    catch(Exception e) {
                        Logger.log(e.getMessage(), false);
                    }
                }
            }
        }
    }

    
    /**
     * Opens and starts the playlist's current entry. It syncs the shuffle cursor, reads tags,
     * closes the old player, renames the file when configured, creates and prefetches the new
     * player, fills blank tags from its metadata, updates the duration, sets volume or fade-in,
     * resumes a saved position and records history. On failure it moves on to the next entry.
     */
    public void openTrack()
    {
        try {
            synchronized (lock) {
                TrackEntry openEntry = null;
                if(playlist != null) {
                    openEntry = playlist.getCurrent();
                    if(Settings.playMode == 3 && shuffleOrder != null) {
                        int playing = playlist.getIndex();
                        // An entry chosen directly, such as a list tap, is not at the shuffle
                        // cursor; moving it to slot 1 and resetting the cursor there keeps next
                        // and prev continuing from it.
                        if(playing != shuffleOrder[shuffleOrder[0]]) {
                            for(int i = 1; i < shuffleOrder.length; i++) {
                                if(shuffleOrder[i] == playing) {
                                    int swap = shuffleOrder[1];
                                    shuffleOrder[1] = shuffleOrder[i];
                                    shuffleOrder[i] = swap;
                                    break;
                                }
                            }

                            shuffleOrder[0] = 1;
                        }
                    }
                }
                if(openEntry == null) {
                    return;
                }
                // With covers enabled, a newly opened entry has tagsRead cleared so its tags and
                // embedded cover are read again. The previous track's artwork is dropped.
                if(openEntry != currentTrack && Settings.coverEnabled) {
                    openEntry.tagsRead = false;
                    artwork = null;
                }
                currentTrack = openEntry;
                // Only a player that is still set up is stopped and released; a closed or
                // unrealized one needs no teardown.
                if(player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED) {
                    try
                    {
                        player.stop();
                        player.deallocate();
                        player.close();
                    }
                    catch(Exception _ex) { }
                }
                player = null;
                // tagsRead marks an entry whose tags have been read. TagReader fills a scratch
                // entry; the title is copied back only when non-blank, and artist, album and genre
                // whenever non-null and different. Any change flags the playlist as modified.
                if(!currentTrack.tagsRead && Settings.readTags) {
                    TrackEntry trackBeingScanned = currentTrack;
                    TrackEntry track;
                    (track = new TrackEntry()).fields[0] = trackBeingScanned.fields[0];
                    boolean hasChanged = false;
                    if(TagReader.read(track, Settings.readId3v1, Settings.coverEnabled && Settings.readEmbeddedCover))
                    {
                        if(track.fields[2] != null && track.fields[2].trim().length() > 0 && !track.fields[2].equals(trackBeingScanned.fields[2]))
                        {
                            trackBeingScanned.fields[2] = track.fields[2];
                            hasChanged = true;
                        }
                        if(track.fields[3] != null && !track.fields[3].equals(trackBeingScanned.fields[3])) 
                        {
                            trackBeingScanned.fields[3] = track.fields[3];
                            hasChanged = true;
                        }
                        if(track.fields[4] != null && !track.fields[4].equals(trackBeingScanned.fields[4])) 
                        {
                            trackBeingScanned.fields[4] = track.fields[4];
                            hasChanged = true;
                        }
                        if(track.fields[5] != null && !track.fields[5].equals(trackBeingScanned.fields[5])) 
                        {
                            trackBeingScanned.fields[5] = track.fields[5];
                            hasChanged = true;
                        }
                        trackBeingScanned.colors = track.colors;
                        trackBeingScanned.tagsRead = true;
                    } else {
                        trackBeingScanned.tagsRead = false;
                    }
                    artwork = track.icon;
                    trackBeingScanned.bitRate = track.bitRate;
                    trackBeingScanned.sampleRate = track.sampleRate;
                    if(playlist != null && hasChanged)
                        playlist.setModified(true);
                }
                // A stored path that no longer ends in "/" plus the file name means the file was
                // left under a temporary name, such as ".../123.mp3" for "song.mp3". Setting
                // renamedFile makes closePlayer rename it back, and the list is flagged so the
                // corrected path gets saved.
                if(!currentTrack.fields[0].endsWith((new StringBuffer(String.valueOf('/'))).append(currentTrack.fields[1]).toString())) {
                    renamedFile = currentTrack.fields[1];
                    if(playlist != null)
                        playlist.setModified(true);
                } else {
                    if(Settings.renameFiles) {
                        // play the file under a temporary name, the original name is restored in closePlayer()
                        String oldName = currentTrack.fields[1];
                        String newName = null;
                        int dotPos = oldName.lastIndexOf('.');
                        // The temporary name is the current time in milliseconds plus the original
                        // extension: "Song.mp3" at 1234567 ms becomes "1234567.mp3" in the same
                        // directory.
                        newName = (new StringBuffer(String.valueOf(String.valueOf(System.currentTimeMillis())))).append(oldName.substring(dotPos)).toString();
                        if(FileRenamer.rename(currentTrack.fields[0], newName))
                        {
                            String oldPath = currentTrack.fields[0];
                            newName = (new StringBuffer(String.valueOf(oldPath.substring(0, oldPath.lastIndexOf('/') + 1)))).append(newName).toString();
                            currentTrack.fields[0] = newName;
                            renamedFile = currentTrack.fields[1];
                        } else {
                            renamedFile = null;
                        }
                    }
                }
                player = Manager.createPlayer(currentTrack.fields[0]);
                seekRange[0] = 0;
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                // For entries whose tags were not read, the player's metadata fills the fields.
                // For ".mp3" files the title is set empty, so the display falls back to the file
                // name; for other types a non-blank title replaces the stored one.
                if(!currentTrack.tagsRead) {
                    TrackEntry track = currentTrack;
                    MetaDataControl metaDataControl = (MetaDataControl)player.getControl("MetaDataControl");
                    player.getControl("AudioFormatControl");
                    if(track != null && metaDataControl != null && track.fields[0] != null) {
                        boolean hasChanged = false;
                        String title = null;
                        String artist = null;
                        String album = null;
                        String genre = null;
                        if(!track.fields[0].toLowerCase().endsWith(".mp3")) {
                            try
                            {
                                title = metaDataControl.getKeyValue("title");
                                if(title != null && (title = title.trim()).length() > 0 && !title.equals(currentTrack.fields[2]))
                                    track.fields[2] = StringDecoder.fixEncoding(title);
                            }
                            catch(Exception _ex) { }
                        } else {
                            track.fields[2] = "";
                        }
                        try {
                            artist = metaDataControl.getKeyValue("artist");
                        }
                        catch(Exception _ex) { }
                        // "author" is tried when "artist" is missing or blank.
                        if(artist == null || artist.trim().length() == 0) {
                            try {
                                artist = metaDataControl.getKeyValue("author");
                            }
                            catch(Exception _ex) { }
                        }
                        if(artist != null && (artist = artist.trim()).length() > 0 && !artist.equals(currentTrack.fields[3])) {
                            track.fields[3] = StringDecoder.fixEncoding(artist);
                            hasChanged = true;
                        }
                        try {
                            album = metaDataControl.getKeyValue("album");
                        }
                        catch(Exception _ex) { }
                        if(album != null && (album = album.trim()).length() > 0 && !album.equals(currentTrack.fields[4])) {
                            track.fields[4] = StringDecoder.fixEncoding(album);
                            hasChanged = true;
                        }
                        try {
                            genre = metaDataControl.getKeyValue("genre");
                        }
                        catch(Exception _ex) { }
                        if(genre != null && (genre = genre.trim()).length() > 0 && !genre.equals(currentTrack.fields[5])) {
                            track.fields[5] = StringDecoder.fixEncoding(genre);
                            hasChanged = true;
                        }
                        track.tagsRead = true;
                        if(playlist != null && hasChanged) {
                            playlist.setModified(true);
                        }
                    }
                }
                // getDuration() is in microseconds. duration holds whole seconds, so 215,400,000 µs
                // is stored as 215, and an unknown duration (-1) truncates to 0.
                int dur = (int)(player.getDuration() / 1000000L);
                // A changed duration is stored and the list flagged for saving; tagsRead is also
                // set, so metadata is not read again for this entry.
                if(dur != currentTrack.duration) {
                    currentTrack.duration = dur;
                    currentTrack.tagsRead = true;
                    if(playlist != null)
                        playlist.setModified(true);
                }
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
                // With fades on, playback starts silent at level 0 and run() raises it to
                // Settings.volume; otherwise the stored volume applies at once.
                if(Settings.fadeEnabled) {
                    fadeMode = 1;
                    setFade();
                    volumeControl.setLevel(0);
                } else {
                    fadeMode = 0;
                    volumeControl.setLevel(Settings.volume);
                }
                // Only a restored session resumes mid-track; setMediaTime returns the position the
                // player actually reached, which replaces the requested one.
                if(pendingResume) {
                    pendingResume = false;
                    position = player.setMediaTime(position);
                } else {
                    position = 0L;
                }
                Settings.positionMillis = (int)(position / 1000L);
                player.start();
                if(eqEnabled)
                    EqualizerHolder.applyPreset(Settings.equalizerBands[0]);
                if(playList != null) {
                    playList.setPlayState(playlist.getIndex(), Player.STARTED);
                }
                addToHistory(currentTrack);
            }
            // The widget refresh runs outside the lock, after the player has started.
            if(currentScreen != null) {
                updateLabels();
                // With coverMode zero or above the art becomes the screen background and
                // artPending notes it; when a later track has no art, the background is applied
                // again to restore it and the flag is cleared.
                if(artwork != null) {
                    if(Settings.coverMode >= 0) {
                        currentScreen.applyBackground();
                        artPending = true;
                    }
                } else {
                    if(artPending) {
                        currentScreen.applyBackground();
                        artPending = false;
                    }
                }
                if(Settings.coverEnabled && artwork == null) {
                    TrackEntry trackEntry = currentTrack;
                    // A loader starts only when covers are on, no art was found, the entry has no
                    // icon, and no loader is already working on this track; a loader for another
                    // track is interrupted first.
                    if(!(trackEntry == null || trackEntry.icon != null || coverLoader != null && currentTrack == coverLoader.track)) {
                        if(coverLoader != null) {
                            coverLoader.interrupt();
                            coverLoader = null;
                        }
                        coverLoader = new CoverLoader(trackEntry);
                        artPending = false;
                        coverLoader.start();
                    }
                }
                
                updateCover();
                updateNextMedia();
                currentScreen.invalidate();
            }
            return;
        }
        catch(Exception e) {
            Logger.log((new StringBuffer("OPEN ERROR:")).append(e.getMessage()).toString(), false);
            // On an error with other entries available, the next entry is tried in sequential
            // mode; Settings.playMode is restored afterwards, so shuffle and repeat are
            // unaffected.
            if(playlist != null && playlist.size() > 1) {
                int orgMode = Settings.playMode;
                Settings.playMode = 0;
                nextTrack();
                Settings.playMode = orgMode;
            }
        }
    }

    /**
     * Sets up a fade of about 16 ticks: step = volume * 50 / 800, at least 1. Volume 80 gives a
     * step of 5, so 80 levels pass in 16 ticks of 50 ms, 800 ms in all; volume 10 gives 0, raised
     * to 1. Fade-out starts from the volume and fade-in from 0.
     */
    private void setFade()
    {
        fadeStep = Math.max(1, (Settings.volume * 50) / 800);
        if(fadeMode < 0)
            fadeLevel = Settings.volume;
        else
            fadeLevel = 0;
    }

    // keeps the last 20 played tracks
    private void addToHistory(TrackEntry entry)
    {
        // Playing from the history list itself does not reorder it. Entries are matched by file
        // name, so a replayed track moves to the top instead of appearing twice, and any entries
        // beyond twenty are cut from the end.
        if(playlist != historyFile) {
            historyFile.remove(entry.fields[1]);
            historyFile.insert(entry, 0);
            for(int c = historyFile.size(); c > 20;)
                historyFile.removeAt(--c);

            historyFile.setModified(true);
        }
    }

    
    /**
     * Stops playback and clears the current track: clearing the pending index first makes the
     * "closed" event open nothing, then lyrics, art and saved position are cleared and the widgets
     * refreshed.
     */
    public void stopAll()
    {
        if(playlist != null)
            playlist.setPending(-1);
        closePlayer();
        currentTrack = null;
        if(lyricsScreen != null)
            lyricsScreen.clearLyrics();
        artwork = null;
        if(artPending) {
            if(currentScreen != null)
                currentScreen.applyBackground();
            artPending = false;
        }
        Settings.positionMillis = 0;
        if(currentScreen != null) {
            updateLabels();
            updateCover();
            currentScreen.invalidate();
        }
    }

    /**
     * With fades on, the stop happens when run() brings the fade-out level to zero; otherwise
     * stopAll runs at once.
     */
    private void stopWithFade()
    {
        if(Settings.fadeEnabled) {
            fadeMode = -2;
            setFade();
        } else {
            stopAll();
        }
    }

    
    /**
     * Releases and closes the player under lock. Closing raises a "closed" event whose
     * playerUpdate handling opens any pending entry. With no player, or when closing throws,
     * playerUpdate is called directly with "closed", so a pending track still opens.
     */
    private void closePlayer()
    {
        synchronized (lock) {
            volumeControl = null;
            pendingResume = false;
            if(player != null) {
                try {
                    player.deallocate();
                    player.close();
                    position = 0L;
                }
                catch(Exception e) {
                    playerUpdate(null, "closed", null);
                    Logger.log(e.getMessage(), false);
                }
                player = null;
                // A file playing under a temporary name gets its original name back, and the
                // entry's path is rebuilt from its directory and that name.
                if(renamedFile != null && currentTrack != null) {
                    if(FileRenamer.rename(currentTrack.fields[0], renamedFile))
                    {
                        currentTrack.fields[0] = 
                            (new StringBuffer(String.valueOf(currentTrack.fields[0].substring(0, currentTrack.fields[0].lastIndexOf('/') + 1)))).append(renamedFile).toString();
                        renamedFile = null;
                    } else if(playlist != null) {
                        playlist.setModified(true);
                    }
                }
            } else {
                playerUpdate(null, "closed", null);
            }
        }
    }

    /**
     * Runs only while a file is under a temporary name; the listener is removed first so the close
     * does not open a pending entry, and closePlayer then restores the file's name.
     */
    public void releasePlayer()
    {
        if(renamedFile != null) {
            if(player != null)
                player.removePlayerListener(this);
            closePlayer();
        }
    }

    /**
     * Sets the following entry as pending and closes the player so it opens. Mode 1 wraps to 0,
     * mode 3 advances the shuffle cursor, and other modes give -1 after the last entry, which
     * stops playback.
     */
    private void nextTrack()
    {
        if(playlist != null && playlist.size() > 0) {
            int index = playlist.getIndex() + 1;
            if(Settings.playMode == 1)
                index %= playlist.size();
            else if(Settings.playMode == 3) {
                shuffleOrder[0]++;
                // At the end of the order it reshuffles, which puts the current track in slot 1;
                // the cursor then starts at slot 2 to avoid replaying it. With 5 entries the array
                // has 6 slots, and advancing from slot 5 reshuffles and plays slot 2. Arrays of 3
                // slots or fewer restart at 1.
                if(shuffleOrder[0] > shuffleOrder.length - 1) {
                    shuffle();
                    shuffleOrder[0] = shuffleOrder.length > 3 ? 2 : 1;
                }
                index = shuffleOrder[shuffleOrder[0]];
            } else if(index > playlist.size() - 1)
                index = -1;
            playlist.setPending(index);
            closePlayer();
        }
    }

    /**
     * Sets the preceding entry as pending and closes the player. Mode 1 wraps to the last entry,
     * mode 3 steps the shuffle cursor back and wraps to the last slot, and other modes stop before
     * the first entry.
     */
    private void prevTrack()
    {
        if(playlist != null && playlist.size() > 0) {
            int index = playlist.getIndex();
            index--;
            if(Settings.playMode == 1 && index < 0)
                index = playlist.size() - 1;
            else if(Settings.playMode == 3) {
                shuffleOrder[0]--;
                if(shuffleOrder[0] < 1)
                    shuffleOrder[0] = shuffleOrder.length - 1;
                index = shuffleOrder[shuffleOrder[0]];
            } else if(index < 0)
                index = -1;
            playlist.setPending(index);
            closePlayer();
        }
    }

    
    /**
     * Moves the position one step back or forward. With a fixed seekSeconds the step is that many
     * seconds; with zero or below it grows by 0.1 s per call up to 10 s. seekBy takes whole
     * seconds, so steps of 1.1 s to 1.9 s move 1 s, and the tenth call reaches 2 s.
     */
    private void skip(boolean direction)
    {
        // The gauge is shown for about 1.5 s after each seek step.
        addPending(gaugeBar);
        if(Settings.seekSeconds <= 0) {
            // accelerate while the key is held
            seekStep += 100000;
            if(seekStep > 10000000) {
                seekStep = 10000000;
            }
            if(direction)
                seekBy(seekStep / 1000000);
            else
                seekBy(-seekStep / 1000000);
        } else if(direction)
            seekBy(Settings.seekSeconds);
        else
            seekBy(-Settings.seekSeconds);
    }


    /**
     * Moves position by amount seconds, in microseconds, kept between 0 and 0.1 s before the end.
     * While seeking only the target moves; otherwise the player seeks at once.
     */
    private void seekBy(int amount)
    {
        if(player != null) {
            long target = position + amount * 1000000;
            long maxDuration = player.getDuration() - 100000L;
            if(target > maxDuration)
                target = maxDuration;
            if(target < 0L)
                target = 0L;
            position = target;
            if(!seeking)
                seekTo(position);
        }
    }

    
    /**
     * Seeks the player and resets the accelerating step. setMediaTime returns the position
     * reached, kept in position, while the saved milliseconds use the requested time.
     */
    private void seekTo(long time)
    {
        if(player != null) {
            try {
                seekStep = 1000000;
                position = player.setMediaTime(time);
                Settings.positionMillis = (int)(time / 1000L);
            }
            catch(Exception e) {
                Logger.log(e.getMessage(), false);
            }
        }
    }

    /**
     * Clamps to 0..100 and stores the level; with a player the stored value is read back from the
     * control, so a device that rounds levels keeps its real value. The bar shows the requested
     * value and stays visible for about 1.5 s.
     */
    public void setVolume(int vol)
    {
        if(vol < 0)
            vol = 0;
        else
        if(vol > 100)
            vol = 100;
        Settings.volume = vol;
        if(volumeControl != null) {
            volumeControl.setLevel(vol);
            Settings.volume = volumeControl.getLevel();
        }
        if(volumeBar != null) {
            addPending(volumeBar);
            volumeBar.setValue(vol);
            volumeBar.invalidate();
        }
    }

    // shows a widget for a while; run() hides it again
    private void addPending(Widget w)
    {
        // A widget already pending just gets its timer restarted; a widget already visible but not
        // pending is left alone, so skin-visible widgets never get hidden.
        if(w != null) {
            if(pendingWidgets.indexOf(w) >= 0) {
                flushTimer = 1500;
                return;
            }
            if(!w.isVisible()) {
                w.setVisible(true);
                pendingWidgets.addElement(w);
                flushTimer = 1500;
            }
        }
    }

    
    /**
     * Background loop with a 50 ms period. Each tick does, in order: the fade step, hiding pending
     * widgets, the sleep countdown, alarm and stop checks, A-B repeat and progress (or the clock
     * panel), cover pickup, backlight, then sleeps for the rest of the period. Only the exit
     * actions leave the loop.
     */
    public void run()
    {
		long loopStart;
        while(true) {
            // The fade runs under lock because togglePlay and openTrack change fadeMode and the
            // volume control from other threads.
            if(fadeMode != 0) {
                synchronized (lock) {
                    if(volumeControl != null) {
                        volumeControl.setLevel(fadeLevel);
                        if(fadeMode < 0) {
                            fadeLevel -= fadeStep;
                            // When the fade-out reaches zero it pauses or stops according to the
                            // mode, then ends the fade.
                            if(fadeLevel <= 0) {
                                if(fadeMode == -1)
                                    stopPlayer();
                                else
                                if(fadeMode == -2)
                                    stopAll();
                                fadeMode = 0;
                            }
                        } else
                        if(fadeMode > 0) {
                            fadeLevel += fadeStep;
                            // The fade-in ends when the level passes the target volume, and the
                            // exact stored volume is applied.
                            if(fadeLevel > Settings.volume) {
                                volumeControl.setLevel(Settings.volume);
                                fadeMode = 0;
                            }
                        }
                    } else {
                        fadeMode = 0;
                    }
                }
            }
            if(flushTimer > 0) {
                flushTimer -= 50;
                int size;
                if(flushTimer <= 0 && (size = pendingWidgets.size()) > 0) {
                    // Removes the first element size times, emptying the list and hiding each
                    // widget.
                    for( ; 0 < size; size--) {
                        Widget w = (Widget)pendingWidgets.elementAt(0);
                        pendingWidgets.removeElement(w);
                        w.setVisible(false);
                    }

                    if(currentScreen != null)
                        currentScreen.invalidate();
                }
            }
            // The sleep countdown pauses while the app is hidden, unless the clock panel is shown.
            if(sleepEnabled && (!Navigator.getInstance().isHidden() || panel != null)) {
                sleepMillis -= 50L;
                if(sleepMillis <= 0L) {
                    sleepEnabled = false;
										
                    // When it runs out, any nonzero exit action quits the app; otherwise playback
                    // stops by closing the player with nothing pending.
                    if(Settings.exitAction != 0) {
                        TTPod.getInstance().exitApp();
                        break;
                    }
                    if(playlist != null) {
                        playlist.setPending(-1);
                    }
                    closePlayer();
                }
            }
            
			// Taken before the clock and playback work so that work is counted within the 50 ms
			// period.
			loopStart = System.currentTimeMillis();
            // Alarm and stop times are matched as text, so setAlarmTimes() must format them
            // exactly like currentTime(true). The fired flags keep each one from acting again on
            // later ticks with the same text; they clear once the minute has passed, for the next day.
            nowText = StringDecoder.currentTime(true);
            alarmFired = alarmFired && nowText.equals(alarmTime);
            stopFired = stopFired && nowText.equals(stopTime);
            // At the alarm minute, when nothing is playing, the first entry is set pending (unless
            // another is already pending) and the player closed, so the "closed" event opens it.
            // When something is already playing it only marks the alarm as fired.
            if(!alarmFired && Settings.alarmEnabled && alarmTime != null && alarmTime.equals(nowText)) {
                if(getPlayerState() != Player.STARTED) {
                    if(playlist != null)
                        if(playlist.getPending() == -1) {
                            playlist.setPending(0);
                        }
                    closePlayer();
                }
                alarmFired = true;
            }
            // At the stop minute playback stops, and exit action 1 also quits the app.
            if(!stopFired && Settings.stopTimerEnabled && stopTime != null && stopTime.equals(nowText)) {
                stopAll();
                if(Settings.exitAction == 1) {
                    TTPod.getInstance().exitApp();
                    break;
                }
                stopFired = true;
            }
            // The UI thread may close and clear player at any time, so each tick reads it once.
            Player p = player;
            // While the clock panel is shown, the loop drives its animation, redraws only when the
            // time text changes, and still applies A-B repeat, but skips progress, spectrum and
            // cover work.
            if(panel != null) {
                if(panel.isClosed()) {
                    panel = null;
                    Navigator.getInstance().goBack();
                } else {
                    panel.tick();
                    if(!nowText.equals(panel.getTime())) {
                        panel.setTime(nowText);
                        panel.setDate(StringDecoder.currentDate("/", true));
                        panel.repaint();
                    }
                    if(p != null && p.getState() == Player.STARTED) {
                        position = p.getMediaTime();
                        // With both points set, reaching point B jumps back to point A, so the
                        // section plays in a loop until repeat is cleared.
                        if(seekRange[0] == 2) {
                            if(position >= seekRange[2]) {
                                try
                                {
                                    p.setMediaTime(seekRange[1]);
                                    position = p.getMediaTime();
                                    Settings.positionMillis = (int)(position / 1000L);
                                }
                                catch(Exception _ex) { }
                            }
                        }
                    }
                }
            } else {
                if(p != null && p.getState() == Player.STARTED) {
                    // While seeking, position holds the chosen target instead of the player's
                    // time.
                    if(!seeking) {
                        position = p.getMediaTime();
                        if(seekRange[0] == 2) {
                            if(position >= seekRange[2]) {
                                try
                                {
                                    p.setMediaTime(seekRange[1]);
                                    position = p.getMediaTime();
                                    Settings.positionMillis = (int)(position / 1000L);
                                }
                                catch(Exception _ex) { }
                            }
                        }
                    }
                    updateProgress();
                    if(spectrum != null && spectrum.isVisible()) {
                        idleTimer -= 50;
                        if(idleTimer < 0) {
                            idleTimer = 80;
                            spectrum.step();
                            spectrum.invalidate();
                        }
                    }
                } else {
                    if(seeking) {
                        updateProgress();
                    }
                    // When playback is not running, the spectrum is first cleared and redrawn,
                    // then its levels decay every second tick until it reports it has finished.
                    if(spectrum != null && spectrum.isVisible()) {
                        if(!spectrum.isIdle()) {
                            spectrum.clearLevels();
                            spectrum.invalidate();
                        } else {
                            idleTimer -= 50;
                            if(idleTimer < 0 && !spectrum.isFinished()) {
                                spectrum.decay();
                                spectrum.invalidate();
                            }
                        }
                    }
                }
                if(clockLabel != null && !nowText.equals(clockLabel.getText())) {
                    clockLabel.setText(nowText);
                    clockLabel.invalidate();
                }
                // Takes the loader's image once the loader reports state 3. With background
                // covers, or when the art is already in the background, the background is applied
                // and artPending flips to record the change.
                if(Settings.coverEnabled && artwork == null) {
                    if(coverLoader != null && 
                        currentScreen != null && coverLoader.state == 3) {
                        artwork = coverLoader.image;
                        if(Settings.coverMode >= 0 || artPending) {
                            currentScreen.applyBackground();
                            artPending = !artPending;
                        }
                        
                        updateCover();
                        coverLoader = null;
                        currentScreen.invalidate();
                    }
                }
            }
            // With the backlight forced on and no clock panel, the lights are set on every tick,
            // through DeviceControl on device types 3 and 6 and Navigator elsewhere. Otherwise
            // lightCycle counts down, and when it runs out on device type 3 the lights go off
            // while the app is visible.
            if(panel == null && Settings.backlightOn) {
                if(Navigator.getDeviceType() != 3 && Navigator.getDeviceType() != 6) {
                    Navigator.setBacklight(65535);
                } else {
                    DeviceControl.setLights(0, Settings.lightLevel);
                }
            } else if(lightCycle <= 0) {
                if(Navigator.getDeviceType() == 3 && (!Navigator.getInstance().isHidden() || panel != null)) {
                    DeviceControl.setLights(0, 0);
                }
                lightCycle = Settings.backlightTimeout;
            } else {
                lightCycle -= 50;
            }
            try {
                // Sleeps for whatever remains of 50 ms: 12 ms of work leaves 38 ms, and an overrun
                // sleeps 0.
                long dura = (loopStart + 50) - System.currentTimeMillis();
				Thread.sleep(dura > 0 ? dura : 0);
            } catch (Exception _ex) { }
            
        }
    }

    /**
     * Pushes position to the lyrics, gauge and elapsed label. Outside a seek a reading below the
     * saved milliseconds is ignored, so the display never runs backwards: 59,980 ms after a stored
     * 60,000 is skipped.
     */
    private void updateProgress()
    {
        int newMillis = (int)(position / 1000L);
        if(!seeking && newMillis < Settings.positionMillis)
            return;
        Settings.positionMillis = newMillis;
        if(lyricsScreen != null && lyricsScreen.isVisible())
            lyricsScreen.updatePosition(Settings.positionMillis);
        int curSeconds = Settings.positionMillis / 1000;
        if(gaugeBar != null && gaugeBar.isVisible()) {
            gaugeBar.setValue(curSeconds);
            if(currentTrack != null)
                gaugeBar.setMax(currentTrack.duration);
            gaugeBar.invalidate();
        }
        if(elapsedLabel != null && elapsedLabel.isVisible()) {
            // Remaining time counts down from the duration: 215 s long, 60 s in, shows "-" and the
            // formatted 155 s.
            if(Settings.showRemaining && currentTrack != null)
                elapsedLabel.setText((new StringBuffer(String.valueOf('-'))).append(StringDecoder.formatDuration(currentTrack.duration - curSeconds)).toString());
            else
                elapsedLabel.setText(StringDecoder.formatDuration(curSeconds));
            elapsedLabel.invalidate();
        }
    }

    /**
     * Drops the cached background image of the current screen and clears its image and region; the
     * Graphics panel keeps its background.
     */
    public void clearArtwork() {
        if(currentScreen != null && !panelNames[4].equals(currentScreen.getName()) && currentScreen.getModel().images[0] != null && currentScreen.getModel().images[0].getImage() != null) {
            ImageCache.evict(currentScreen.getModel().images[0].getImageName());
            currentScreen.setImage(null);
            currentScreen.setRegion(null);
        }
    }

    
    /**
     * Creates the library and history lists under Settings.rootPath + "data/" and makes the library the
     * playlist at index 0.
     */
    public void initSettings()
    {
        // Both lists end in ".db", so setPlaylist never closes them when another list replaces
        // them; releaseAll closes them at shutdown.
        dbFile = new FileTools((new StringBuffer(String.valueOf(Settings.rootPath))).append("data/").append("TTPod.db").toString());
        historyFile = new FileTools((new StringBuffer(String.valueOf(Settings.rootPath))).append("data/").append("History.db").toString());
        if(dbFile != null) {
            dbFile.setIndex(0);
            setPlaylist(dbFile);
        }
    }

    
    /**
     * Closes the library, the active list and the history at shutdown.
     */
    public void releaseAll()
    {
        FileTools.close(dbFile);
        FileTools.close(playlist);
        FileTools.close(historyFile);
    }

    public FileTools getDbFile() {
        return dbFile;
    }

    public FileTools getHistoryFile() {
        return historyFile;
    }

    /**
     * Resets counters and the cancel flag, stops playback so no file is in use, then shows the
     * progress dialog and starts the scan thread.
     */
    private void startScan(boolean autoMode)
    {
		scanCancelled = false;
		dirCount = 0;
		addedCount = 0;
        stopAll();
        Thread thread = new SnapshotScanThread(this, false);
        showScanStatus();
        thread.start();
    }

    /**
     * Asks whether to read ID3v1 tags before the first scan; the answer arrives in handleEvent
     * under "SCANDETAIL", which starts the scan. Without the question, or without a screen, it
     * scans at once.
     */
    private void promptScan()
    {
        if(Settings.askScanDetail && currentScreen != null) {
            dialog.setName("SCANDETAIL");
            dialog.setTitle(StringResources.strings[113]);
            dialog.setLines(new String[] {
                (new StringBuffer(String.valueOf(StringResources.strings[185]))).append("id3v1").toString(), (new StringBuffer(String.valueOf(StringResources.strings[186]))).append('?').toString()
            });
            dialog.setMode(3);
            dialog.setBusy(false);
            currentScreen.showPopup(dialog, Settings.transitions);
        } else {
            startScan(false);
        }
    }

    /**
     * Recursive scan. Directory names from FileConnection.list() end with '/', so concatenation
     * builds child paths, and a directory path passed in must end with '/'. Each connection is
     * closed before recursing.
     */
    private void scanPath(String path, boolean incremental)
    {
        if(scanCancelled)
            return;
        FileConnection connection = null;
        Player scanPlayer = null;
        try
        {
            // The listing is taken and the connection closed before recursing, so only one
            // connection is open at a time however deep the tree.
            if((connection = (FileConnection)Connector.open(path, Connector.READ)).isDirectory()) {
                Enumeration e = connection.list();
                connection.close();
                while(e.hasMoreElements() && !scanCancelled) {
                    scanPath((new StringBuffer(String.valueOf(path))).append((String)e.nextElement()).toString(), incremental);
                }
                
                // The directory counter is updated after the children, in the dialog's line array,
                // and redrawn by the invalidate at the end of the method.
                dialog.getLines()[0] = (new StringBuffer(String.valueOf(StringResources.strings[109]))).append(++dirCount).toString();
            } else {
                // The name keeps its case; the lower-case copy is only for the type tests.
                String name = path.substring(path.lastIndexOf('/') + 1);
                String fileName = name.toLowerCase();
                connection.close();
                int lastDot;
                if((lastDot = fileName.lastIndexOf('.')) > 0) 
                {
                    String fileType;
                    // The extension plus "|" must appear after position 0 of Settings.fileTypes
                    // and nowhere in Settings.excludedTypes: with a list such as "|.mp3|.aac|",
                    // "song.MP3" gives ".mp3|", found at 1.
                    fileType = (new StringBuffer(String.valueOf(fileName.substring(lastDot)))).append('|').toString();
                    if(Settings.fileTypes.indexOf(fileType) > 0 && Settings.excludedTypes.indexOf(fileType) < 0) {
                        TrackEntry trackEntry;
                        // A new file gets its tags and, unless files are renamed for playback, its
                        // duration in seconds from a short-lived player. A known file is added
                        // again unless incremental is set.
                        if((trackEntry = dbFile.find(path)) == null) {
                            TrackEntry newEntry;
                            (newEntry = new TrackEntry()).fields[1] = name;
                            newEntry.fields[0] = path;
                            boolean tagSet = false;
                            boolean isMp3 = fileName.endsWith(".mp3");
                            // Tag parsing is tried only for ".mp3" and ".aac" files; other types
                            // rely on the player's metadata below.
                            if(Settings.readTags && (isMp3 || fileName.endsWith(".aac"))) {
                                tagSet = TagReader.read(newEntry, Settings.readId3v1, false);
                            }
                            // A player is created for duration and metadata only when files are
                            // not renamed for playback; otherwise the duration stays unset until
                            // openTrack.
                            if(!Settings.renameFiles) {
                                (scanPlayer = Manager.createPlayer(path)).realize();
                                scanPlayer.prefetch();
                                newEntry.duration = (int)(scanPlayer.getDuration() / 1000000);
                                if(!tagSet) 
                                {
                                    MetaDataControl metaDataControl = (MetaDataControl)scanPlayer.getControl("MetaDataControl");
                                    String text = null;
                                    if(!isMp3) {
                                        try {
                                            text = metaDataControl.getKeyValue("title");
                                        }
                                        catch(Exception _ex) { }
                                        if(text != null)
											newEntry.fields[2] = StringDecoder.fixEncoding(text);
                                        text = null;
                                    }
                                    try
                                    {
                                        text = metaDataControl.getKeyValue("artist");
                                    }
                                    catch(Exception _ex) { }
                                    if(text == null || text.trim().length() == 0) {
                                        try {
                                            text = metaDataControl.getKeyValue("author");
                                        }
                                        catch(Exception _ex) { }
                                    }
                                    if(text != null && !text.equals(newEntry.fields[3])) {
										newEntry.fields[3] = StringDecoder.fixEncoding(text);
                                    }
                                    String album = null;
                                    try {
                                        album = metaDataControl.getKeyValue("album");
                                    }
                                    catch(Exception _ex) { }
                                    if(album != null && !album.equals(newEntry.fields[4])) {
										newEntry.fields[4] = StringDecoder.fixEncoding(album);
                                    }
                                    String genre = null;
                                    try {
                                        genre = metaDataControl.getKeyValue("genre");
                                    }
                                    catch(Exception _ex) { }
                                    if(genre != null && !genre.equals(newEntry.fields[5])) {
										newEntry.fields[5] = StringDecoder.fixEncoding(genre);
                                    }
                                } 
								else 
								{
									newEntry.colors = null;
								}
                                scanPlayer.deallocate();
                                scanPlayer.close();
                            }
                            // New entries are appended to the library and counted in the dialog's
                            // second line.
                            dbFile.add(newEntry);
                            dialog.getLines()[1] = (new StringBuffer(String.valueOf(StringResources.strings[108]))).append(++addedCount).toString(); 
                        }
                        else if(!incremental) 
                        {
                            dbFile.add(trackEntry);
                            dialog.getLines()[1] = (new StringBuffer(String.valueOf(StringResources.strings[108]))).append(++addedCount).toString();
                        }
                    }
                } 
            }
            dialog.invalidate();
        }
        catch(Exception e) {
            // A failing path is logged with its name and skipped, and the scan goes on with the
            // next entry.
            Logger.log((new StringBuffer(String.valueOf(e.getMessage()))).append("----").append(path).toString(), false);
            // A failed list or media file still releases its connection and scan player.
            try {
                if(scanPlayer != null)
                    scanPlayer.close();
                connection.close();
            }
            catch(Exception _ex) { }
        }
    }

    
    /**
     * Scans the given roots on a PathScanThread; with incremental set, files already in the
     * library are not added again. Counters reset even when paths is null, which returns without
     * scanning.
     */
    public void scanPaths(String paths[], boolean incremental)
    {
		scanCancelled = false;
		dirCount = 0;
		addedCount = 0;
        if(paths == null) {
            return;
        } else {
            stopAll();
            Thread thread = new PathScanThread(this, incremental, paths);
            showScanStatus();
            thread.start();
            return;
        }
    }
    
	/**
	 * Scan state shared with the scan threads: the dialog's cancel answer sets the flag, and
	 * scanPath checks it before each path and each directory entry.
	 */
	private boolean scanCancelled = false;
	private int dirCount = 0;
	private int addedCount = 0;
	
    /**
     * Shows the progress dialog in mode 2, marked busy, with the two counter lines that scanPath
     * updates in place.
     */
    private void showScanStatus()
    {
        if(currentScreen != null) {
            dialog.setName("SCAN");
            dialog.setTitle(StringResources.strings[108]);
            dialog.setLines(new String[] {
                (new StringBuffer(String.valueOf(StringResources.strings[109]))).append(dirCount).toString(), (new StringBuffer(String.valueOf(StringResources.strings[108]))).append(addedCount).toString()
            });
            dialog.setMode(2);
            dialog.setBusy(true);
            currentScreen.showPopup(dialog, Settings.transitions);
        }
    }

    
    /**
     * Asks whether to scan, naming the dialog's current text in the first line; the answer returns
     * under "SCANCONFIRM".
     */
    public void showScanConfirm()
    {
        if(currentScreen != null) {
            dialog.setName("SCANCONFIRM");
            dialog.setTitle(StringDecoder.decode(TTPod.appName));
            dialog.setLines(new String[] {
                (new StringBuffer(String.valueOf(StringResources.strings[182]))).append(' ').append(dialog.getText()).toString(), (new StringBuffer(String.valueOf(StringResources.strings[183]))).append('?').toString()
            });
            dialog.setMode(3);
            dialog.setBusy(false);
            currentScreen.showPopup(dialog, false);
        }
    }

    /**
     * Static accessors that give code holding a MusicPlayer reference, such as the scan threads,
     * access to its library, scan, dialog and cancel state.
     */
    static FileTools getDb(MusicPlayer musicPlayer)
    {
        return musicPlayer.dbFile;
    }

    static void scan(MusicPlayer musicPlayer, String path, boolean incremental)
    {
        musicPlayer.scanPath(path, incremental);
    }

    static MessageDialog getDialog(MusicPlayer musicPlayer)
    {
        return musicPlayer.dialog;
    }

    // resets every playlist view after a scan and reloads the library
    static void reloadLibrary(MusicPlayer musicPlayer)
    {
        // Transitions are off during the reset so list views change without animation, and the
        // setting is restored afterwards.
        if(musicPlayer.menus != null) {
            boolean saveTransitions = Settings.transitions;
            Settings.transitions = false;
            for(int i = 0; i < musicPlayer.menus.length; i++) {
                Object widget;
                if(musicPlayer.menus[i] != null && (widget = musicPlayer.menus[i].findChild("PlayList")) instanceof ItemListener) {
                    ItemListener listView;
                    // Views on other screens are cleared, while the active view returns to its
                    // root with no selection.
                    if((listView = (ItemListener)widget) != musicPlayer.playList) {
                        listView.clear("");
                    } else {
                        listView.setLocation(null);
                        listView.select(null);
                    }
                }
            }
            // The library becomes the playlist again at its first entry, which stops playback
            // through setPlaylist only if it was running.
            musicPlayer.dbFile.setIndex(0);
            musicPlayer.setPlaylist(musicPlayer.dbFile);
            Settings.transitions = saveTransitions;
        }
    }

    static boolean isScanCancelled(MusicPlayer musicPlayer)
    {
        return musicPlayer.scanCancelled;
    }

    
    static 
    {
        // Starts the backlight countdown from the stored timeout.
        lightCycle = Settings.backlightTimeout;
    }

}
