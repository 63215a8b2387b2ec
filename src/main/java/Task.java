/**
 * Hands an ItemList change notification made off the event thread to the event thread.
 */
final class Task implements Runnable
{
    private final ItemList list;
    private final int eventType;
    private final int index;

    Task(ItemList list, int eventType, int index)
    {
        this.list = list;
        this.eventType = eventType;
        this.index = index;
    }

    public void run()
    {
        ItemList.dispatchChanged(list, eventType, index);
    }
}
