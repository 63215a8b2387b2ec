/**
 * Base of dialogs: shown by MenuScreen.showPopup as the screen's current (modal) widget, which
 * paints it on top and gives it all input.
 */
public class Popup extends BaseCanvas implements ModelHolder {
	private AnimationData model;
	/** Far below minus any size, so an unset offset centres the popup. */
	private int offsetX = -10000;
	private int offsetY = -10000;

	/** The room (width, height) the popup may take before its model is applied. */
	public void setAvailableSize(int width, int height) {
		setSize(width, height);
	}

	/** Sets the model (the screen's header look). */
	public void setModel(AnimationData model) {
		this.model = model;
	}

	public AnimationData getModel() {
		return model;
	}

	/** Takes the offsets from the model's first bounds, if it has them. */
	public void applyModel() {
		if (model != null && model.bounds != null && model.bounds[0] != null) {
			offsetX = model.bounds[0].getX();
			offsetY = model.bounds[0].getY();
		}
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void reset() {
		setImage(null);
	}

	/** Detaches the popup from its screen and drops its image. */
	public void close() {
		attachTo(null);
		reset();
	}
}
