/*
 * Looks for a lyric for one track. It first tries .lrc files in three folders. If auto-loading is
 * on or retry is set, it then queries a remote lyric service by title and artist, and again by
 * file name, optionally saving what it finds. status reports progress: 1 while searching folders,
 * 2 while searching online, 3 when loaded, -1 when nothing was found, 0 when idle or aborted. The
 * flags foldersSearched, fetched and nameSearched let each stage run at most once, so a later run
 * resumes at the unfinished stage. When the server returns several matches, a List is shown and
 * commandAction loads the chosen one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LyricLoader extends Thread implements CommandListener {
	public int status = 0;
	/**
	 * Pending matches, each a String[3] of title, artist and lyric text. It is non-null while
	 * parsing and while a choice list is open.
	 */
	private Vector candidates = null;
	public Lyric lyricFile = new Lyric();
	private boolean foldersSearched = false;
	private boolean fetched = false;
	private boolean nameSearched = false;
	/**
	 * Set by interrupt and never cleared, so an aborted loader stays aborted for every later
	 * stage.
	 */
	private boolean abort = false;
	/**
	 * Lets a run do the online stages even when autoLoadLyrics is off. It is reset at the end of
	 * every run.
	 */
	public boolean retry = false;
	public TrackEntry song = null;

	public LyricLoader(TrackEntry song) {
		this.song = song;
		this.status = 0;
	}

	public final void run() {
		this.status = 0;
		if (!this.abort && !this.foldersSearched) {
			this.status = 1;
			TrackEntry info = this.song;
			Lyric lyric = this.lyricFile;
			if (info != null) {
				// local lyric folder, the shared lyric folder, then the folder of the song itself
				String[] dirs = {
						Settings.lyricDir,
						new StringBuffer().append(Settings.rootPath).append("lyric/").toString(),
						info.fields[0] == null ? "" : info.fields[0].substring(0, info.fields[0].lastIndexOf(47) + 1) };
				// Stops at the first folder that yields a lyric. The song folder ends with the
				// last '/', e.g. "/music/a.mp3" gives "/music/"; a song without a path gives "".
				for (int i = 0; i < dirs.length && !lyric.isLoaded(); i++) {
					loadLyricFrom(dirs[i], info, lyric);
				}
			}
			this.foldersSearched = true;
		}
		// The online stages need autoLoadLyrics or an explicit retry.
		if ((Settings.autoLoadLyrics) || (this.retry)) {
			this.status = 2;
			if (!this.abort && !this.lyricFile.isLoaded() && !this.fetched) {
				TrackEntry info = this.song;
				Lyric lyric = this.lyricFile;
				if (info != null) {
					String title;
					// The title falls back from fields[2] to fields[1], then to the file name in
					// fields[0], then to StringResources.strings[111]. A fallback is written back
					// to fields[1] so the lyric can be saved under it.
					if (((title = info.fields[2]) == null)
							|| (title.trim().length() == 0)) {
						title = info.fields[1];
						if (title == null) {
							title = StringResources.strings[111];
							int slash;
							if ((info.fields[0] != null)
									&& ((slash = this.song.fields[0].lastIndexOf(47)) > 0)) {
								title = this.song.fields[0].substring(slash + 1);
							}
							info.fields[1] = title;
						}
						int dot;
						// Strips an extension, e.g. "song.mp3" gives "song". A dot at index 0 is
						// kept.
						if ((dot = title.lastIndexOf(46)) > 0) {
							title = title.substring(0, dot);
						}
					}
					if (title == null) {
						title = "";
					}
					// The search may load the lyric directly, or it may open a choice list and
					// leave the lyric unloaded for now.
					searchLyric(title, info.fields[3], lyric);
					if (Settings.saveLyrics) {
						int dot;
						String name;
						// With no file name the lyric is saved under the title, where the folder
						// search finds it.
						if (info.fields[1] == null) {
							name = title;
						} else if ((dot = info.fields[1].lastIndexOf(46)) > 0) {
							name = info.fields[1].substring(0, dot);
						} else {
							name = info.fields[1];
						}
						// saveLyric returns at once when nothing is loaded, e.g. while a choice
						// list is pending.
						saveLyric(lyric, name);
					}
				}
				// The stage is marked done even when it fails or there is no track, so the network
				// query is not repeated.
				this.fetched = true;
			}

			// A non-null candidates means a choice list is still open, so the search by file name
			// waits. nameSearched stays false, so a later run can still do it.
			if (!this.abort && this.candidates == null
					&& !this.lyricFile.isLoaded() && !this.nameSearched) {
				TrackEntry info = this.song;
				Lyric lyric = this.lyricFile;
				if ((info != null) && (info.fields[1] != null)) {
					int dot;
					String name;
					if ((dot = info.fields[1].lastIndexOf(46)) > 0) {
						name = info.fields[1].substring(0, dot);
					} else {
						name = info.fields[1];
					}
					// search once more by the file name when it differs from the title
					if (name != null && name.trim().length() > 0
							&& !name.equals(info.fields[2])) {
						// A null artist makes the query search by name alone.
						searchLyric(name, null, lyric);
					}
					if (Settings.saveLyrics) {
						saveLyric(lyric, name);
					}
				}
				this.nameSearched = true;
			}
		}
		// Abort takes priority, so an aborted run reports 0 even if a lyric was loaded.
		if (this.abort) {
			this.status = 0;
		} else if (this.lyricFile.isLoaded()) {
			this.status = 3;
		} else {
			this.status = -1;
		}
		this.retry = false;
	}

	public final void interrupt() {
		// Besides interrupting the thread, abort stops the parse loop in searchLyric and skips the
		// remaining stages.
		this.abort = true;
		this.status = 0;
		super.interrupt();
	}

	private static void loadLyricFrom(String dir, TrackEntry song,
			Lyric lyric) {
		try {
			int dot;
			// Names are tried in order: the file name without extension, then artist-title, then
			// title-artist, then the title alone. The first file that opens and loads wins. A null
			// file name throws here and goes straight to artist-title.
			if ((dot = song.fields[1].lastIndexOf('.')) < 0) {
				lyric.setPath(new StringBuffer().append(dir)
						.append(song.fields[1]).append(".lrc").toString());
				lyric.load(Connector.openInputStream(lyric.getPath()), -1);
			} else {
				lyric.setPath(new StringBuffer().append(dir)
						.append(song.fields[1].substring(0, dot)).append(".lrc")
						.toString());

				lyric.load(Connector.openInputStream(lyric.getPath()), -1);
			}
		} catch (Exception byFileName) {
			try {
				lyric.setPath(new StringBuffer().append(dir)
						.append(song.fields[3]).append('-').append(song.fields[2])
						.append(".lrc").toString());
				lyric.load(Connector.openInputStream(lyric.getPath()), -1);
			} catch (Exception byArtistTitle) {
				try {
					lyric.setPath(new StringBuffer().append(dir)
							.append(song.fields[2]).append('-')
							.append(song.fields[3]).append(".lrc").toString());
					lyric.load(Connector.openInputStream(lyric.getPath()), -1);
				} catch (Exception byTitleArtist) {
					try {
						lyric.setPath(new StringBuffer().append(dir)
								.append(song.fields[2]).append(".lrc").toString());
						lyric.load(Connector.openInputStream(lyric.getPath()), -1);
					} catch (Exception byTitle) {
						lyric = new Lyric();
					}
				}
			}
		}
	}

	/**
	 * Mode 0 goes through the proxy Settings.proxyAddress and names the real host in
	 * X-Online-Host. Mode 1 connects directly. Any other mode returns null.
	 */
	private static HttpConnection openConnection(String path,
			String host) throws IOException {
		HttpConnection connection = null;
		if (Settings.connectionMode == 0) {
			// through the proxy, naming the real host in X-Online-Host
			connection = (HttpConnection) Connector.open(
					new StringBuffer().append("http://").append(Settings.proxyAddress)
							.append("/")
							.append(path).toString(), Connector.READ, true);

			connection.setRequestProperty("X-Online-Host",
					host);

			connection.setRequestProperty("Accept", "*/*");
		} else if (Settings.connectionMode == 1) {
			connection = (HttpConnection) Connector.open(
					new StringBuffer().append("http://").append(host)
							.append("/").append(path).toString(), Connector.READ,
					true);
		}
		return connection;
	}

	private void searchLyric(String title, String artist,
			Lyric lyric) {
		// The query carries the URL-encoded title and artist plus raw=2 and the identifiers uid,
		// mid, f, s and v. f and v get a literal 'f' or 'v' prefix, and the version is encoded
		// twice.
		StringBuffer query = new StringBuffer();
		String host = StringDecoder.decodeString(new int[] { -109, -116,
				-102, -50, -121, -122, -119, -119, -109, -56, -110, -123,
				-122 });
		query.append("cgi-bin/q?");
		if ((title == null) || (title.trim().length() == 0)) {
			title = "";
		}
		query.append("title=");
		query.append(StringDecoder.encodeParam(title));
		query.append("&artist=");
		if ((artist == null) || (artist.trim().length() <= 0)) {
			// An empty artist leaves "&artist=" with no value.
			query.append("");
		} else {
			query.append(StringDecoder.encodeParam(artist));
		}

		query.append("&raw=2");
		query.append("&uid=");
		query.append(StringDecoder.encodeParam(TTPod.imei));
		query.append("&mid=");
		query.append(StringDecoder.encodeParam(TTPod.platformName));
		query.append("&f=");
		query.append('f').append(StringDecoder.encodeParam(TTPod.appFlag));
		query.append("&s=");
		query.append(StringDecoder.encodeParam(TTPod.profileCode));
		query.append("&v=");
		query.append('v').append(StringDecoder.encodeParam(StringDecoder.encodeParam(TTPod.version)));
		HttpConnection connection = null;
		InputStream stream = null;
		try {
			String contentType = (connection = openConnection(query.toString(), host))
					.getHeaderField("Content-Type");
			Logger.log(new StringBuffer().append("Http Content-Type:")
							.append(contentType).toString(), false);
			// a WML answer is a gateway page; ask once more
			if ((contentType != null)
					&& (contentType.indexOf("text/vnd.wap.wml") != -1)) {
				connection.close();
				connection = null;
				contentType = (connection = openConnection(query.toString(), host))
						.getHeaderField("Content-Type");
			}

			Logger.log(new StringBuffer().append("Second Http Content-Type:")
							.append(contentType).toString(), false);

			stream = connection.openInputStream();

			GbReader reader = new GbReader(stream, 3);

			SimpleXmlParser parser = new SimpleXmlParser();
			parser.setInput(reader);
			parser.readProlog();
			// A uuid from the server replaces Settings.defaultImei and TTPod.imei, so later queries send it
			// as uid. It is kept even if the search is aborted.
			parser.findElement(2, null, "lrc_list");
			String uuid = parser.getAttribute(null, "uuid");

			this.candidates = new Vector();
			String[] entry = new String[3];
			int event = parser.getEventType();
			// A start tag named lrc fills the title and artist. A content tag marks entry[2], so
			// the next event 4, its text, completes the entry. The loop ends at event 1 or on
			// abort.
			while (!this.abort && event != 1) {
				if (event == 2) {
					if ("lrc".equals(parser.getName())) {
						entry[0] = parser.getAttribute(null,
								"title");

						entry[1] = parser.getAttribute(null,
								"artist");
					} else if ("content".equals(parser.getName())) {
						entry[2] = "content";
					}
				} else if (event == 4 && "content".equals(entry[2])) {
					entry[2] = parser.getText().trim();

					this.candidates.addElement(entry);
					// only the first match is wanted
					if (Settings.firstResultOnly) {
						break;
					}
					// A fresh array for each match keeps the stored entries separate.
					entry = new String[3];
				}
				event = parser.next();
			}

			reader.close();
			if (uuid != null) {
				Settings.defaultImei = uuid;
				TTPod.imei = uuid;
			}
			// Exactly one match loads directly from its text. Several matches open a choice list
			// and keep candidates set. No match, an abort or an error clears candidates.
			if (this.abort) {
				this.candidates = null;
			} else if (this.candidates.size() == 1) {
				String[] found = (String[]) this.candidates
						.elementAt(0);

				lyric.setSource(new LineReader(new StringCharReader(
						found[2])));

				this.candidates = null;
			} else if (this.candidates.size() > 1) {
				showCandidates();
			} else {
				this.candidates = null;
			}
		} catch (Exception e) {
			Logger.log(new StringBuffer().append("Connect error:")
					.append(e.getMessage()).toString(), false);
			this.candidates = null;
			lyric = new Lyric();
		}
		// Both closes run even after a failure, and any exception from them is ignored.
		try {
			stream.close();
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes a loaded lyric as name.lrc into the lyric folder, or into the
	 * shared lyric folder when that fails.
	 */
	private static void saveLyric(Lyric lyric, String name) {
		if ((lyric == null) || (!lyric.isLoaded()))
			return;
		String dir;
		// The lyric folder is created before the first save attempt.
		FileTools.ensureDirectory(dir = Settings.lyricDir);
		lyric.setPath(new StringBuffer().append(dir).append(name)
				.append(".lrc").toString());
		try {
			lyric.save();
			return;
		} catch (Exception e) {
			Logger.log(e.getMessage(), false);
			String fallbackDir;
			FileTools.ensureDirectory(fallbackDir = new StringBuffer()
					.append(Settings.rootPath).append("lyric/").toString());
			lyric.setPath(new StringBuffer().append(fallbackDir).append(name)
					.append(".lrc").toString());
			try {
				lyric.save();
				return;
			} catch (Exception e2) {
				Logger.log(e2.getMessage(), true);
			}
		}
	}

	/**
	 * The list is shown through the navigator, and this loader handles its commands. candidates
	 * stays set until commandAction clears it, which holds back the file-name search.
	 */
	private void showCandidates() {
		if ((this.abort) || (this.candidates == null)
				|| (this.candidates.size() <= 1)) {
			return;
		}
		List list = new List("Выберите Текст", List.IMPLICIT);
		for (int i = 0; i < this.candidates.size(); i++) {
			String[] entry = (String[]) this.candidates.elementAt(i);
			list.append(new StringBuffer().append(entry[0]).append("-")
					.append(entry[1]).toString(), null);
		}
		list.addCommand(new Command(StringResources.strings[1], Command.OK, 0));
		list.addCommand(new Command(StringResources.strings[3], Command.CANCEL, 0));
		Navigator.getInstance().show(list);

		list.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// SELECT_COMMAND is the implicit list's selection. Cancel skips to the cleanup at the end.
		if (((command.getCommandType() == Command.OK) || (command == List.SELECT_COMMAND))
				&& (this.lyricFile != null) && (this.candidates != null)) {
			int selected = ((List) displayable).getSelectedIndex();

			String[] entry;
			if ((entry = (String[]) this.candidates.elementAt(selected)) != null) {
				try {
					this.lyricFile.setSource(new LineReader(
							new StringCharReader(entry[2])));

				} catch (Exception e) {
					Logger.log(new StringBuffer()
							.append("INIT WRROR:")
							.append(e.getMessage()).toString(),
							false);
				}

				// run sets -1 when no lyric is loaded, so a lyric chosen from the list records its
				// success here.
				if (this.lyricFile.isLoaded()) {
					this.status = 3;
					// Uses the same file-name fallback as run, so the save below has a name.
					if (this.song.fields[1] == null) {
						String name = StringResources.strings[111];
						int slash;
						if ((this.song.fields[0] != null)
								&& ((slash = this.song.fields[0].lastIndexOf(47)) > 0)) {
							name = this.song.fields[0].substring(slash + 1);
						}
						this.song.fields[1] = name;
					}
					if (Settings.saveLyrics) {
						int dot;
						if ((dot = this.song.fields[1].lastIndexOf('.')) > 0) {
							saveLyric(
									this.lyricFile,
									this.song.fields[1].substring(0, dot));
						} else {
							saveLyric(this.lyricFile,
									this.song.fields[1]);
						}
					}
				}
			}
		}

		// Any command closes the list and clears candidates, letting a later run do the file-name
		// search.
		this.candidates = null;
		Navigator.getInstance().goBack();
	}

	public final void saveIfChanged() {
		// Saves only when a lyric is loaded and its offset differs from the saved offset. A failed
		// save is ignored.
		if ((this.status == 3) && (this.lyricFile != null)
				&& (this.lyricFile.getOffset() != this.lyricFile.getSavedOffset()))
			try {
				this.lyricFile.save();
				return;
			} catch (Exception e) {

			}
	}
}
