/*
 * Turns overlay actions into Runnables and runs them. createTaskForAction maps each action type to
 * a task and recurses into groups, so a sequence or parallel group holds child tasks built the
 * same way. Group children get a BlockingDelegate: a SimpleActionTask waits until its target calls
 * done or cancel, and a cancel surfaces as CancellationException, which the enclosing group
 * catches to stop its loop. Top-level simple actions use a NonBlockingDelegate and return right
 * after dispatch. Sleep tasks wait on the calling thread, and link tasks move to the UI thread to
 * track, confirm and navigate.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.analytics.UrlDestination;
import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.BaseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding.Type;
import com.brironix.subaru.drive.android.foliomodel.OpenLinkAction;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OverlayActionGroup;
import com.brironix.subaru.drive.android.foliomodel.SleepOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {

	/**
	 * Used for top-level actions: done, await and cancel do nothing, so the caller never blocks
	 * and isCanceled stays false.
	 */
	private static final class NonBlockingDelegate implements ActionTaskDelegate {

		@Override
		public void done() {
		}

		@Override
		public void await() {
		}

		@Override
		public void cancel() {

		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}

	private static final class BlockingDelegate implements ActionTaskDelegate {

		private volatile boolean _canceled = false;
		/**
		 * One count: the first done or cancel releases await, and later calls change nothing.
		 */
		private final CountDownLatch _flag = new CountDownLatch(1);

		@Override
		public void done() {
			_flag.countDown();
		}

		@Override
		public void await() {
			try {
				_flag.await();
			} catch (InterruptedException e) {
				// An interrupted wait becomes a cancellation, so the group loop holding this task
				// ends.
				throw new CancellationException();
			}
		}

		@Override
		public void cancel() {
			// The flag is set before the latch is released, under the same lock isCanceled takes,
			// so a thread woken by this countDown sees canceled as true.
			synchronized (this) {
				_canceled = true;
				_flag.countDown();
			}
		}

		@Override
		public synchronized boolean isCanceled() {
			return _canceled;
		}
	}

	private static class SimpleActionTask implements Runnable {

		private final OverlayAction _action;
		private final IOverlayView _sender;
		private final OnEventOverlayBinding.Type _event;
		private final boolean _forGroup;
		private final OverlayBindingActionService _bindingService;

		SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = event;
		}

		@Override
		public void run() {
			IOverlayActionTarget target = resolveTarget();
			if (target != null) {

				invokeActionOnTarget(target);
			}
		}

		private void invokeActionOnTarget(IOverlayActionTarget target) {
			// Group children block until the target reports done or cancel, so the next child in a
			// sequence starts only after this one ends; a standalone action returns at once.
			ActionTaskDelegate delegate = _forGroup ? new BlockingDelegate() : new NonBlockingDelegate();
			target.executeAction(_action, delegate, _event);
			delegate.await();
			// Only a BlockingDelegate can report cancel; the exception unwinds to the enclosing
			// group's run, which swallows it.
			if (delegate.isCanceled()) {
				throw new CancellationException();
			}
		}

		/**
		 * When both the sender's article and the action target are set, the target is looked up by
		 * id in that article and used only if it implements IOverlayActionTarget. If either is
		 * missing, the sender itself is used when it can take actions. Otherwise the result is
		 * null and run does nothing.
		 */
		private IOverlayActionTarget resolveTarget() {
			if ((_sender.getArticle() != null) && (_action.target != null)) {
				View overlay = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
				if (overlay instanceof IOverlayActionTarget) {
					return (IOverlayActionTarget) overlay;
				}
			} else if (_sender instanceof IOverlayActionTarget) {
				return (IOverlayActionTarget) _sender;
			}
			return null;
		}
	}

	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
		/**
		 * blocks the current Thread until done is called.
		 */
		public void await();

		/**
		 * true if cancel was called
		 */
		public boolean isCanceled();
	}

	private static class SequenceActionTask implements Runnable {

		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		SequenceActionTask(OverlayActionGroup group, IOverlayView sender, final String articleId, final Type event, OverlayBindingActionService bindingService) {
			_group = group;
			for (BaseOverlayAction action : _group.actions) {
				Runnable task = internalCreateTaskForAction(action, sender, articleId, event, bindingService, true);
				// Children that map to no task are dropped, so a group whose children are all
				// unsupported runs nothing and only logs.
				if (task != null) {
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run() {
			if (!_tasks.isEmpty()) {
				try {
					// A negative loopCount repeats until a child cancels, zero runs nothing, and n
					// runs all children n times in order; for example, loopCount 2 with children A
					// and B runs A, B, A, B.
					if (_group.loopCount < 0) {
						for (;;) {
							runActions();
						}
					} else {
						for (int loopCount = _group.loopCount; loopCount > 0; --loopCount) {
							runActions();
						}
					}
				} catch (CancellationException e) {
					// swallow exception to end Thread for the group.
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		private void runActions() throws CancellationException {
			for (final Runnable task : _tasks) {
				task.run();
			}
		}
	}

	/**
	 * Hands each child task to the background executor and returns without waiting for them, so a
	 * counted loop can start the next round while the previous one is still running; an endless
	 * loop waits for each round and stops when a child is canceled.
	 */
	public static class ParallelActionTask implements Runnable {

		private final OverlayActionGroup _group;

		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		@Inject
		BackgroundExecutor _backgroundExecutor;

		ParallelActionTask(OverlayActionGroup group, IOverlayView sender, final String articleId, final Type event, OverlayBindingActionService bindingService) {
			// Injection comes first so _backgroundExecutor is set before run uses it.
			MainApplication.getApplication().getApplicationGraph().inject(this);

			_group = group;

			for (BaseOverlayAction action : _group.actions) {
				Runnable actionTask = internalCreateTaskForAction(action, sender, articleId, event, bindingService, true);
				if (actionTask != null) {
					_tasks.add(actionTask);
				}
			}
		}

		@Override
		public void run() {
			if (!_tasks.isEmpty()) {
				try {
					if (_group.loopCount < 0) {
						for (;;) {
							runActionsAndWait();
						}
					} else {
						for (int loopCount = _group.loopCount; loopCount > 0; --loopCount) {
							runActions();
						}
					}
				} catch (CancellationException e) {
					// swallow exception to end Thread for the group.
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		private void runActions() throws CancellationException {
			for (final Runnable task : _tasks) {
				_backgroundExecutor.execute(new Runnable() {

					@Override
					public void run() {
						task.run();
					}
				});
			}
		}

		private void runActionsAndWait() throws CancellationException {
			// The latch is sized to the child count, so await returns only once every child of
			// this round has finished.
			final CountDownLatch roundDone = new CountDownLatch(_tasks.size());
			final AtomicBoolean canceled = new AtomicBoolean(false);
			for (final Runnable task : _tasks) {
				_backgroundExecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							task.run();
						} catch (CancellationException e) {
							canceled.set(true);
						} finally {
							// Counting down in finally keeps await from hanging if a child ends
							// with any exception, not just a cancellation.
							roundDone.countDown();
						}
					}
				});
			}
			try {
				roundDone.await();
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
			// Checked only after the whole round, so siblings of a canceled child still finish
			// before the loop ends.
			if (canceled.get()) {
				throw new CancellationException();
			}
		}
	}

	private static class SleepActionTask implements Runnable {

		private int _timeInMs;

		SleepActionTask(int timeInMs) {
			_timeInMs = timeInMs;
		}

		@Override
		public void run() {
			try {
				// Sleeps on the calling thread, so inside a sequence it delays the next child; an
				// interrupt becomes a cancellation that ends the enclosing group.
				Thread.sleep(_timeInMs);
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
		}
	}

	public static class OpenLinkActionTask implements Runnable {

		private final Uri _uri;
		private final boolean _openInApp;
		private final boolean _requestConfirmation;
		private final String _overlayId;
		@Inject
		ThreadUtils _threadUtils;
		@Inject
		FolioViewModel _folioViewModel;
		@Inject
		NavigationController _navigationController;
		@Inject
		TrackerService _trackerService;
		@Inject
		ExternalIntentHandler _externalIntentHandler;
		@Inject
		FileUtils _fileUtils;

		OpenLinkActionTask(OpenLinkAction action, String overlayId) {
			MainApplication.getApplication().getApplicationGraph().inject(this);

			if ((action.uri != null) && (action.uri.getScheme() == null)) {
				File htmlResourcesFolder = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
				String replaced = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResourcesFolder.getAbsolutePath());
				_uri = Uri.parse(replaced);
			} else {
				_uri = action.uri;
			}
			_openInApp = action.openInApp;
			_requestConfirmation = action.requestConfirmation;
			_overlayId = overlayId;
		}

		@Override
		public void run() {
			// All handling is passed to the UI thread, since the confirmation AlertDialog has to
			// be built and shown there.
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String scheme = _uri.getScheme();
					// Without a scheme nothing is tracked or opened; only an error is logged.
					if (scheme == null) {
						DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");

					} else if (scheme.equalsIgnoreCase("navto")) {
						// navto and goto match case-insensitively and go straight to the
						// navigation controller, never through the confirmation dialog.
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleNavToUri(_uri);
					} else if (scheme.equalsIgnoreCase("goto")) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleGoToUri(_uri);
					} else {
						// The overlay start is tracked before any confirmation, so it is still
						// counted if the user then declines; links that UriUtils.isHttpUri accepts
						// also record a URL click.
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						if (UriUtils.isHttpUri(_uri)) {
							_trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
						}

						// Confirmation is asked only when openInApp is false and
						// requestConfirmation is true; any other pair opens directly.
						if (_openInApp || !_requestConfirmation) {
							openUri();
						} else {
							Activity currentActivity = MainApplication.getCurrentActivity();
							if (currentActivity != null) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
								alertDialogBuilder.setTitle(2131296337);
								alertDialogBuilder.setMessage(2131296338);
								alertDialogBuilder.setPositiveButton(2131296262, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										openUri();
									}
								});
								// A null listener means the negative button just closes the dialog
								// without opening the link.
								alertDialogBuilder.setNegativeButton(2131296263, null);

								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
							} else {
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
							}
						}
					}
				}
			});
		}

		private void openUri() {
			_navigationController.handleUri(_uri, _openInApp);
		}
	}

	private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, final String articleId, final Type event, OverlayBindingActionService bindingService,
			boolean forGroup) {
		// Returns null for a null action, an unknown action type, or a group whose type is neither
		// PARALLEL nor SEQUENCE, and logs the class name.
		Runnable task = null;
		if (action instanceof OverlayActionGroup) {
			OverlayActionGroup group = (OverlayActionGroup) action;
			if (group.type == OverlayActionGroup.Type.PARALLEL) {
				// A parallel group with exactly one child collapses to that child's own task and
				// keeps the caller's forGroup flag.
				if ((group.actions != null) && (group.actions.size() == 1)) {
					return internalCreateTaskForAction(group.actions.get(0), sender, articleId, event, bindingService, forGroup);
				} else {
					task = new ParallelActionTask(group, sender, articleId, event, bindingService);
				}
			} else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
				task = new SequenceActionTask(group, sender, articleId, event, bindingService);
			}
		} else if (action instanceof SleepOverlayAction) {
			SleepOverlayAction sleepAction = (SleepOverlayAction) action;
			// The sleep time is multiplied by a positive loopCount, otherwise used once: 500 ms
			// with loopCount 3 gives a single 1500 ms sleep, and with loopCount 0 gives 500 ms.
			task = new SleepActionTask(sleepAction.timeInMs * ((sleepAction.loopCount > 0) ? sleepAction.loopCount : 1));
		} else if (action instanceof OpenLinkAction) {
			// articleId becomes the task's _overlayId, the id it reports to the tracker.
			task = new OpenLinkActionTask((OpenLinkAction) action, articleId);
		} else if (action instanceof OverlayAction) {
			task = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
		}
		if (task == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null) ? action.getClass().getName() : "null");
		}
		return task;
	}

	/**
	 * Entry point for a top-level action: forGroup false gives a simple action a non-blocking
	 * delegate, while groups built from here still make their own children blocking.
	 */
	public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, final String articleId, final Type event, OverlayBindingActionService bindingService) {
		return internalCreateTaskForAction(action, sender, articleId, event, bindingService, false);
	}
}
