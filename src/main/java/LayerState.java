/**
 * The passive (closed) look of a soft-key menu. A closed menu is shown only as the menu bar's
 * label, so there is nothing to apply.
 */
public class LayerState {
	public void applyModel() {
	}
}
