package unnamed;

/**
 * Thread of the engine and its worker queues. NewsScreen.runOnUi tells their calls apart by this
 * type.
 */
public final class WorkerThread extends Thread
{
	public WorkerThread(Runnable target)
	{
		// Adds no behaviour; only the thread's type matters.
		super(target);
	}
}
