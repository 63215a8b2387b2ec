/**
 * Callback for objects that receive an Event through handleEvent.
 */
public interface EventListener {
   
   public void handleEvent(Event e);

}
