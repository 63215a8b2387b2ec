/**
 * The state of the long task an ItemListener runs on a track (deleting files): its progress and
 * whether it succeeded. ItemListener writes the fields; the dialog threads read them.
 */
final class Progress
{
    /** 0..100. */
    static volatile int progress;
    /** The task that finished last, and whether it succeeded. */
    static volatile TrackEntry done;
    static volatile boolean ok;

    static int getProgress()
    {
        return progress;
    }

    static boolean isSuccessful(TrackEntry task)
    {
        return task != null && task == done && ok;
    }
}
