import javax.microedition.lcdui.Graphics;

/**
 * A row of an ItemList (a file, folder or track): text, second line, right label, icon and mark.
 * It paints nothing; ItemList draws the rows and sets their bounds.
 */
public class ListRow extends Widget {
	private String subtext;
	private String label;
	private String fileName;
	private boolean file;
	private boolean music;
	private boolean markable;
	private boolean marked;

	public ListRow() {
	}

	/** A row whose main line is text; only music rows start markable. */
	public ListRow(String text, String subtext, String fileName, boolean isFile, boolean isMusic) {
		setText(text);
		this.subtext = subtext;
		this.fileName = fileName;
		this.file = isFile;
		this.music = isMusic;
		this.markable = isMusic;
	}

	public String getSubtext() {
		return subtext;
	}

	/** The right-aligned label, not the text. */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isFile() {
		return file;
	}

	public boolean isMusic() {
		return music;
	}

	public boolean isMarkable() {
		return markable;
	}

	public void setMarkable(boolean markable) {
		this.markable = markable;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	protected void paint(Graphics g) {
	}
}
