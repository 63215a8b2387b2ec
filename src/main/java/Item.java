/**
 * An overlay the Container paints over its children and hit-tests first (an open menu), chained
 * through getNext().
 */
public abstract class Item extends Component {
	/** The next open overlay in the chain, or null. */
	public abstract Item getNext();
}
