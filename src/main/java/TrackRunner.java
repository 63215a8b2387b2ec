/** Runnable that hands a container over to the navigator. */
final class TrackRunner
    implements Runnable
{
  /** Current navigator. */
  private Navigator owner;
  /** Container to hand over. */
  private final Container container;

  /** Constructor. */
  TrackRunner(Navigator owner, Container container)
  {
    this.owner = owner;
    this.container = container;
  }

  /** Switch to the new container. */
  public final void run()
  {
    // switchTo runs on whichever thread executes this Runnable, using the container fixed at
    // construction.
    owner.switchTo(container);
  }
}
