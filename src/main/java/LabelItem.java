import javax.microedition.lcdui.Graphics;

/**
 * A menu screen with a custom label and item texts.
 */
public final class LabelItem
        extends MenuScreen {
	private String label = null;
	private String[] items = null;

	public LabelItem(String name) {
		super(name);
	}

	/**
	 * Applies the model, temporarily replacing its first text
	 * with the label.
	 */
	public final void applyModel() {
		// The label replaces the model's first text only for the call to the base class and is
		// then put back, so the shared model keeps its text. This requires the texts array to be
		// present.
		String title = null;
		AnimationData model = this.getModel();

		if ((this.label != null) && (model != null)) {
			title = model.texts[0].getText();
			model.texts[0].setText(this.label);
		}

		super.applyModel();

		if (title != null) {
			model.texts[0].setText(title);
			// The decoration is dropped only when a label was applied.
			this.setDecoration(null);
		}

		this.showLayer(MenuBuilder.getMenu("GRPH"));
	}

	public final void reset() {
		super.reset();
		// Drops the listeners of the screen and of its menu bar.
		this.setListener(null);
		this.getPage().setListener(null);

		this.items = null;
		this.label = null;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String[] getItems() {
		return items;
	}

	public final void setItems(String[] items) {
		this.items = items;
	}


	/**
	 * Sets the background color before painting the background.
	 */
	protected final void paintBackground(Graphics g) {
		// Reads the setting on every paint, so a change shows without reapplying the model.
		this.setBackgroundColor(Settings.backgroundColor);
		super.paintBackground(g);
	}
}
