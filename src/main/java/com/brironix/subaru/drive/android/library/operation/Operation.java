package com.brironix.subaru.drive.android.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.exceptions.OperationException;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.persistence.PostConstruct;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ModificationKey;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for persisted, restartable work. State moves INITIALIZED, then ACTIVE, then
 * COMPLETED, or to PAUSED, SUSPENDED, CANCELLED or FAILED. isDone() relies on COMPLETED and every
 * later enum constant being terminal.
 */
public class Operation<T> implements PostConstruct, Runnable
{
	/**
	 * Thrown when an operation that is already started is started again.
	 */
	public static class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	
	/**
	 * Thrown from {@code checkForInterruption} when the operation has been
	 * suspended. It is a CancellationException so that callers holding a
	 * reference to the operation can still act upon it after suspension.
	 */
	public static class SuspensionException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Thrown from {@code checkForInterruption(true)} when the operation
	 * is paused. Otherwise, a paused operation waits for a resume.
	 */
	public static class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Looks up the operation with the given id among the operation types
	 * its owner may have.
	 * 
	 * @param owner
	 * @param id
	 * @return The found operation, or null if no such operation exists.
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
	{
		// Each owner type is checked against its DAOs in a fixed order, and the first match wins.
		// Any other owner type returns null without a warning.
		if (owner instanceof Folio)
		{
			Operation operation = (Operation) FolioDownload.getDao().queryForId(id);
			if (null != operation)
			{
				return operation;
			}
			operation = (Operation) FolioUpdate.getDao().queryForId(id);
			if (null != operation)
			{
				return operation;
			}
			operation = (Operation) FolioArchive.getDao().queryForId(id);
			if (null != operation)
			{
				return operation;
			}
			DpsLog.w(DpsLogCategory.DATABASE,"Unable to load Operation associated with Folio [%s]", id);
		}
		else if (owner instanceof Section)
		{
			Operation operation = (Operation) SectionDownload.getDao().queryForId(id);
			if (null != operation)
			{
				return operation;
			}
			operation = (Operation) SectionUpdate.getDao().queryForId(id);
			if (null != operation)
			{
				return operation;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}
		return null;
	}
	
	/**
	 * This is a one-shot latch. resume() replaces it before a restart, because triggerCompletion
	 * treats a zero count as a double completion.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);
	
	/**
	 * Set when the operation is scheduled for running.
	 * Stops the operation from being started more than once at a time.
	 */
	protected AtomicBoolean _started = new AtomicBoolean(false);
		
	private boolean _hasPostConstructed = false;
	
	@DatabaseField(id = true, columnName = "id")
	private String _id = null;

	@Inject
	OperationManager _operationManager;
	
	protected OperationOwner _owner;

	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;

	@Inject
	SignalFactory _signalFactory;

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;

	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	
	@Inject
	BackgroundExecutor _executor;

	private Object _stateLock = new Object();
	
	/**
	 * A mutex-guarded variable which reflects the current state of the
	 * operation.
	 */
	@DatabaseField(columnName="state")
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;
	
	/**
	 * A generic variable describing the current progress of the operation.
	 */
	protected T _progress = null;
	
	/**
	 * Specifies whether an Operation can be abruptly cancelled.
	 * The default assumption is that an Operation can NOT be
	 * cancelled.
	 */
	@DatabaseField(columnName="isCancelable")
	protected boolean _isCancelable = false;
	
	/**
	 * Specifies whether an Operation can be paused and resumed.
	 * The default assumption is that an Operation can NOT be
	 * paused.
	 */
	@DatabaseField(columnName="isPausable")
	protected boolean _isPausable = false;

	/**
	 * Specifies whether an Operation's progress can be calculated.
	 * The default assumption is that it can not.
	 */
	@DatabaseField(columnName="isDeterminate")
	protected boolean _isDeterminate = false;
	
	/**
	 * Specifies whether a failure is terminal for the operation
	 */
	@DatabaseField(columnName="isFailureTerminal")
	protected boolean _isFailureTerminal = true;
	

	
	/**
	 * Specifies whether this operation is in the changing state.
	 */
	@DatabaseField(columnName="isStateChanging")
	private boolean _isStateChanging;
	
	
	/**
	 * Key provided through {@code provideKey}.
	 */
	protected ModificationKey _key = null;
	
	/**
	 * Locks guarding the corresponding fields across threads.
	 */
	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();

	public Operation()
	{
		super();
	}
	
	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}


	/**
	 * Begins all the work for the specific operation.
	 * 
	 * @throws Throwable If any
	 */
	protected void doWork() throws Throwable
	{
	}
	
	/**
	 * Determines whether the operation needs to halt its work, due to an external
	 * event, like a network disruption, or an application shutdown.
	 * 
	 * THROW: {@code SuspensionException}
	 * 
	 * @param throwIfPaused A flag indicating whether or not to throw the {@code PausedException}
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(boolean throwIfPaused) throws InterruptedException
	{
		// Order matters here. A pause is checked before cancel and suspend, and a cancel cleans up
		// before it throws.
		if (wasInterrupted())
		{
			if (!isPaused())
			{
				if (isCancelled())
				{
					cleanUp();
					throw new java.util.concurrent.CancellationException();
				}
				else
				{
					throw new Operation.SuspensionException();
				}
			}
			else
			{
				try
				{
					if (throwIfPaused)
					{
						throw new Operation.PausedException();
					}
					waitForResume();
				}
				catch (InterruptedException e)
				{
					if (isCancelled())
					{
						cleanUp();
						throw new java.util.concurrent.CancellationException();
					}
					else if (isSuspended())
					{
						throw new Operation.SuspensionException();
					}
					else
					{
						// Neither cancelled nor suspended, so rethrow.
						throw e;
					}
				}
			}
		}
	}
	
	/**
	 * Same as {@code checkForInterruption(false)}: a paused operation waits
	 * for a resume instead of throwing a {@code PausedException}.
	 * 
	 * @throws InterruptedException If the wait for a resume was interrupted
	 * without the operation being cancelled or suspended.
	 */
	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}
	
	/**
	 * Determines if the operation is in a state that requires the work to halt.
	 * 
	 * @return True if the operation is in a disruptive state.
	 */
	protected boolean wasInterrupted()
	{
		boolean retVal = false;
		
		synchronized (_stateLock)
		{
			switch (_state)
			{
			case PAUSED:
			case CANCELLED:
			case SUSPENDED:
				retVal = true;
				break;
			default:
				break;
			}
		}
		
		return retVal;
	}
	
	protected void waitForResume() throws InterruptedException
	{
		// wait() is called while the caller holds this monitor; checkForInterruption provides it.
		// pause() does not notify, but resume, cancel and suspend all call notifyAll.
		while (getState() == OperationState.PAUSED)
		{
			wait();
			synchronized (_stateLock)
			{
				// Woken up by a cancel or suspend rather than a resume.
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
				{
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}
	
	/**
	 * Sets the progress and dispatches the progress signal.
	 * 
	 * @param progress
	 */
	protected void updateProgress(T progress)
	{
		synchronized (_progressLock)
		{
			setProgress(progress);
			if (null != _progressSignal)
			{
				_progressSignal.dispatch((Operation<T>)this);
			}
		}
	}
	
	protected void setProgress(T progress)
	{
		synchronized (_progressLock)
		{
			_progress = progress;
		}
	}
	
	protected void cleanUp()
	{
		
	}
	
	/**
	 * Runs this operation and checks for early cancellations or interruptions
	 * of the operation. Is run in the executor given to {@code Operation.start()}.
	 */
	@Override
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		String originalName = thisThread.getName();
		thisThread.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
		// This is also set here so that a direct run() without start() still fires the work-done
		// signal once in triggerCompletion.
		_started.set(true);
		
		
		try
		{
			
			// The state is not INITIALIZED when an operation was loaded as PAUSED or was
			// interrupted before running. It then waits or throws before any work is done.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
			{
				checkForInterruption();
			}
			doWork();
			// If a pause, cancel or suspend happened during doWork, it is handled here before the
			// operation is marked completed.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch (Operation.SuspensionException e)
		{

			setState(OperationState.SUSPENDED);
		}
		catch (Operation.PausedException e)
		{
			// Stays PAUSED and registered; resume() restarts it with a fresh latch.
			_started.set(false);
			thisThread.setName(originalName);
			return;
		}
		catch (java.util.concurrent.CancellationException e)
		{
			
			setState(OperationState.CANCELLED);
			
			
		}
		catch (Throwable e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			
			synchronized (_throwableLock)
			{
				_throwable = e;
			}
			
			setState(OperationState.FAILED);
			// A non-terminal failure skips cleanUp. triggerCompletion then keeps the operation
			// registered so that it can be resumed.
			if (isFailureTerminal())
			{
				cleanUp();
			}
		}
		
		try
		{
			triggerCompletion(false);
		}
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		
		thisThread.setName(originalName);
	}
	
	/**
	 * Unlocks the latch, signalling work is done for this Operation.
	 * 
	 * @throws OperationException If triggerCompletion is called twice
	 */
	protected void triggerCompletion(boolean suppressFailureCheck) throws OperationException
	{
		// getAndSet lets the latch and work-done signal fire at most once per start, even when run
		// and cancel or suspend both call this.
		if (_started.getAndSet(false))
		{
			if (_latch.getCount() == 0)
			{
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}
			_latch.countDown();
			_workDoneSignal.dispatch((Operation<T>)this);
		}
		// Owners and the manager release the operation unless it failed non-terminally. Cancel and
		// suspend pass true to force the release.
		if (suppressFailureCheck || getState() != OperationState.FAILED || isFailureTerminal())
		{
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch((Operation<T>)this);
		}
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;		

		// ACTIVE means the state was loaded from the database. Setting the field directly avoids
		// the not-yet-created state change signal.
		if (isActive())
		{
			// A loaded operation in the ACTIVE state is no longer running,
			// so place it in the PAUSED state.
			_state = OperationState.PAUSED;
		}
		
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		
		// Registers the operation instance for fast access of active operations
		_operationManager.registerOperation(this);
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	/**
	 * Attaches this operation to the given owner and registers it there.
	 * A null owner is ignored.
	 * 
	 * @param owner New owner of the operation
	 */
	public void setOwner(OperationOwner owner)
	{
		if (null != owner)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	/**
	 * Starts execution of this operation using the given
	 * executor.
	 * @param executor
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		// The flag stays set until triggerCompletion clears it, so a second start in between
		// throws.
		if (_started.getAndSet(true))
		{
			throw new DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	public boolean compareAndSetState(OperationState previous, OperationState next)
	{
		boolean retVal = false;
		synchronized (_stateLock)
		{
			if (_state.equals(previous))
			{
				retVal = true;
				setState(next);
			}
		}
		
		return retVal;
	}
	
	public boolean pause()
	{
		boolean retVal = true;
		synchronized (_stateLock)
		{
			if (!_state.equals(OperationState.PAUSED))
			{
				// Only pausable operations that are INITIALIZED or ACTIVE can pause. Calling pause
				// again on a paused operation returns true.
				if (!_isPausable || !(_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
				{
					retVal = false;
				}
				else
				{
					setState(OperationState.PAUSED);
				}
			}
		}
		return retVal;
	}
	
	public boolean resume()
	{
		boolean retVal = true;
		boolean isResuming = false;
		// The monitor of this is taken before _stateLock to match the notifyAll requirement. The
		// other paths take them in the same order.
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				if (_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					notifyAll();
					isResuming = true;
				}
			}
		}
		
		// If the operation is not running (loaded, suspended or failed), it restarts from scratch
		// with a fresh latch and a cleared error.
		if (!_started.get())
		{
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);
			}
			catch (DoubleStartException e)
			{
				retVal = isResuming;
				DpsLog.w(DpsLogCategory.OPERATIONS, e,
						"Tried to start this operation [%s], but it was already started.",
						this);
			}
		}
		else
		{
			retVal = isResuming;
		}
		
		
		
		return retVal;
	}

	public boolean cancel()
	{
		boolean retVal = true;
		if (_isCancelable)
		{
			// Note: if the operation was previously cancelled, this
			// will result in the same cancellation notifications
			// going out.
			boolean previousStateWasFailure = false, previousStateWasCancelled = false;
			synchronized (_stateLock)
			{
				previousStateWasFailure = _state == OperationState.FAILED;
				previousStateWasCancelled = _state == OperationState.CANCELLED;
				setState(OperationState.CANCELLED);
				
			}
			
			// If nothing is running, or it already failed, no worker will notice the cancel, so
			// cleanup and completion happen here. A repeat cancel only wakes waiters.
			if (!_started.get() || previousStateWasFailure)
			{
				if (previousStateWasCancelled)
				{
						synchronized (this)
						{
						notifyAll();
						}
				}
				else
				{
					cleanUp();
				
					try
					{
						triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			}
			else
			{
				synchronized (this)
				{
					notifyAll();
				}
			}
		}
		else
		{
			retVal = false;
		}
		
		return retVal;

	}

	/**
	 * Sets the operation to the SUSPENDED state, wakes up a waiting operation
	 * and, if it is not running, triggers its completion on the executor. A
	 * running operation completes from run(). The operation might still
	 * be processing when this method returns.
	 * 
	 * @return Always true.
	 */
	public boolean suspend()
	{
		setState(OperationState.SUSPENDED);
		synchronized (this)
		{
			notifyAll();
		}
		
		
		// Completion runs on the executor so that suspend never blocks the caller on owner or
		// manager callbacks.
		if (!_started.get())
		{
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					triggerCompletion(true);
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		});
		}
		
		
		return true;
	}

	// ACCESSORS //
	
	public String getId()
	{
		String retVal;
		synchronized (_idLock)
		{
			retVal = _id;
		}
		
		return retVal;
	}
	
	public void setId(String id)
	{
		synchronized (_idLock)
		{
			_id = id;
		}
	}
	
	public OperationOwner getOwner()
	{
		return _owner;
	}

	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}

	protected OperationState setState(OperationState state)
	{
		synchronized (_stateLock)
		{
			OperationState oldState = _state;
			
			if (_state.equals(state))
			{
				return oldState;
			}
			
			_state = state;	
			if (null != _stateChangeSignal)
			{
				_stateChangeSignal.dispatch((Operation<T>) this);
			}
			return oldState;
		}		
	}
	
	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}
	
	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}
	
	public boolean isDone()
	{
		// This is ordinal-based. For example, FAILED counts as done only because it is declared at
		// or after COMPLETED.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}
	
	public boolean isCancelable()
	{
		return _isCancelable;
	}
	
	public boolean isPausable()
	{
		return _isPausable;
	}
	
	public boolean isDeterminate()
	{
		return _isDeterminate;
	}
	
	public boolean isFailureTerminal()
	{
		boolean failureTerminal = false;
		synchronized (_isFailureTerminalLock)
		{
			failureTerminal = _isFailureTerminal;
		}
		return failureTerminal;
	}
	
	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}
	public Throwable getThrowable()
	{
		synchronized (_throwableLock)
		{
			return _throwable;
		}
	}
	
	public boolean isStateChanging()
	{
		return _isStateChanging;
	}
	
	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}
	
	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}
	
	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}
	
	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}
	
	public void provideKey(ModificationKey key)
	{
		_key = key;
	}


	
}
