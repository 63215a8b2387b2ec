/** Runnable that hands an item over to the navigator. */
final class TrackRunner
    implements Runnable
{
  /** Current navigator. */
  private Navigator owner;
  /** Item to hand over. */
  private final Container item;

  /** Constructor. */
  TrackRunner(Navigator owner, Container item)
  {
    this.owner = owner;
    this.item = item;
  }

  /** Switch to the new container. */
  public final void run()
  {
    // switchTo runs on whichever thread executes this Runnable, using the item fixed at
    // construction.
    owner.switchTo(item);
  }
}
