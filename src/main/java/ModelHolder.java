/**
 * Contract for objects that hold an AnimationData model, apply it, and reset.
 */
public interface ModelHolder {
	public void applyModel();
	public void reset();
	public AnimationData getModel();
}
