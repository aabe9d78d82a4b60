package com.brironix.subaru.drive.android.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.BaseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.BindableOverlay;
import com.brironix.subaru.drive.android.foliomodel.IOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class responsible for managing the action and binding requests that can be scheduled by a given
 * folio overlay.
 *
 */
@Singleton public class OverlayBindingActionService
{
  @Inject ActivityLifecycleService _activityLifecycleService;

  private Folio _currentFolio;

  private final OverlayActionTaskScheduler _taskScheduler;

  //Map the overlay id to the overlay, for quick lookups
  private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<>();

  /**
   * Keep track of overlays that have bindings, but are waiting for another
   * overlay to be registered first.
   * ex. Bindable-1 matches based on event Event from Payload-3.  In this case, Payload-3
   * may not be registered yet.  If this is the case,
   * add Bindable-1 to the map below to be hooked up once its corresponding target is.
   */
  private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<>();

  //Map the overlay to the handlers that listen for events from that overlay
  private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers
      = new HashMap<>();

  //Map the overlay to the handlers that listen for property changes from that overlay
  private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers
      = new HashMap<>();

  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
  {
    @Override public void onDispatch(Activity item)
    {
      if(!(item instanceof FolioActivity)) return;

      synchronized(_taskScheduler)
      {
        _isActivityInForeground = false;
        // Cancelled while holding the lock that scheduleAction also takes, so no new task can slip
        // in between the flag change and the cancel.
        _taskScheduler.cancelAll(); //stop what we are doing when out of activity
      }
    }
  };

  private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
  {
    @Override public void onDispatch(Activity item)
    {
      if(!(item instanceof FolioActivity)) return;
      reset();
    }
  };

  private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
  {
    @Override public void onDispatch(Activity item)
    {
      if(!(item instanceof FolioActivity)) return;

      synchronized(_taskScheduler)
      {
        _isActivityInForeground = true;
      }
    }
  };

  private boolean _isActivityInForeground = true;

  /**
   * Allow the task scheduler to be supplied directly
   *
   * @param scheduler Scheduler that handles the actions associated with each task
   */
  OverlayBindingActionService(final OverlayActionTaskScheduler scheduler)
  {
    // The graph injects _activityLifecycleService here, so the service must be assigned before the
    // lifecycle signals below are subscribed to; moving this line after them would dereference a
    // null field.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _taskScheduler = scheduler;

    //listen for lifecycle events
    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
    _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
  }

  @Inject public OverlayBindingActionService(final BackgroundExecutor executor)
  {
    // Scheduler built with executor and the value 10.
    this(new OverlayActionTaskScheduler(executor, 10));
  }

  public void setCurrentFolio(final Folio folio)
  {
    // Setting the same folio again keeps the current registrations; any other folio, null
    // included, clears all state.
    if(folio == _currentFolio) return;
    _currentFolio = folio; //set the folio
    reset();
  }

  public void registerOverlay(final Article article, final Overlay overlay, final View overlayView)
  {
    if(overlayView instanceof IOverlayView)
    {
      final OverlayHashKey key = new OverlayHashKey(article, overlay);
      // A second register under the same article and id is ignored, so the first view stays bound.
      if(!_overlays.containsKey(key))
      {
        final IOverlayView ov = (IOverlayView)overlayView;
        DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
        _overlays.put(key, (IOverlayView)overlayView);
        hookupListeners(article, ov, null);

        if(ov instanceof IBindableOverlayView)
        {
           ((IBindableOverlayView)ov).registerChildrenForBinding(this);
        }
      }
      else
      {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
      }
    }
    else
    {
      DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
    }
  }

  public void unregisterOverlay(final Article article, final Overlay overlay)
  {
    DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
    final OverlayHashKey key = new OverlayHashKey(article, overlay);
    final IOverlayView overlayView = _overlays.remove(key);
    // Listeners are stripped from the view before its handler lists are dropped; for an unknown
    // key the view is null and nothing is stripped.
    removeListeners(overlayView);
    _eventHandlers.remove(key);
    _changeHandlers.remove(key);

    if(overlayView != null)
    {
      if(overlayView instanceof IBindableOverlayView)
      {
        ((IBindableOverlayView)overlayView).unregisterChildrenForBinding(this);
      }
    }
  }

  public void reset()
  {
    DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
    _taskScheduler.cancelAll();
    //Remove listening activities from overlays before removing them from the map
    for(final IOverlayView overlay:_overlays.values())
    {
      removeListeners(overlay);
    }

    _overlays.clear();
    _pendingHookups.clear();
    _eventHandlers.clear();
    _changeHandlers.clear();
  }

  public synchronized View getOverlayById(final Article article, final String id)
  {
    final OverlayHashKey key = new OverlayHashKey(article, id);
    final IOverlayView output = _overlays.get(key);
    // Returns null when the id is not registered or when the registered overlay is not a View.
    return ((output instanceof View) ? (View)output : null);
  }

  public void cancelEventTasksForOverlay(final Article article, final OnEventOverlayBinding.Type type, final String overlayId)
  {
    //cancel tasks that pertain only to this overlay and this event type
    final String id = makeId(article, overlayId);
    _taskScheduler.cancelTasksByIdAndEventType(id, type);
  }

  private void scheduleAction(final BaseOverlayAction action, final IOverlayView targetOverlay, final Article article, final Overlay targetOverlayData, final OnEventOverlayBinding.Type eventType)
  {
    synchronized(_taskScheduler)
    {
      // Read under the scheduler lock, the same lock the pause and resume handlers take, so no
      // task is scheduled after pause has cancelled everything.
      if(!_isActivityInForeground)
      {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
        return; //don't schedule anything if we are not in the foreground
      }
      final String overlayId = targetOverlayData.id;
      final Runnable task = OverlayActionTasks.createTaskForAction(action, targetOverlay, overlayId, eventType, this);

      if(task != null)
      {
        //cancel any other tasks that reference the same overlayId
        final String id = makeId(article, overlayId);
        // Any pending task for the same overlay in the same article is cancelled first, so a newer
        // action replaces an older one instead of running after it.
        _taskScheduler.cancelTasksById(id);
        _taskScheduler.schedule(task, id, eventType);
      }
    }
  }

  private void removeListeners(final IOverlayView overlay)
  {
    //Remove listening-type elements from overlays before removing them from the map
    if(overlay instanceof IBindableOverlayView)
    {
      final IBindableOverlayView bindableOverlay = (IBindableOverlayView)overlay;
      bindableOverlay.getEventSignal().removeAll();
      bindableOverlay.getPropertyChangeSignal().removeAll();
    }
  }

  private void registerEventHandler(final Article article, final String overlayId, final Signal.Handler<IBindableOverlayView.Event> handler)
  {
    final OverlayHashKey key = new OverlayHashKey(article, overlayId);
    List<Signal.Handler<IBindableOverlayView.Event>> overlayEventHandlerList = _eventHandlers.get(key);
    if(overlayEventHandlerList == null)
    {
      overlayEventHandlerList = new ArrayList<>();
      _eventHandlers.put(key, overlayEventHandlerList);
    }
    overlayEventHandlerList.add(handler);
  }

  private void registerChangeHandler(final Article article, final Overlay overlay, final Signal.Handler<IBindableOverlayView.PropertyChange> handler)
  {
    final OverlayHashKey key = new OverlayHashKey(article, overlay);
    List<Signal.Handler<IBindableOverlayView.PropertyChange>> changeHandlerList = _changeHandlers.get(key);
    if(changeHandlerList == null)
    {
      changeHandlerList = new ArrayList<>();
      _changeHandlers.put(key, changeHandlerList);
    }
    changeHandlerList.add(handler);
  }

  private void addPendingHookup(final Article article, final String targetId, final IOverlayView bindingOverlay)
  {
    final OverlayHashKey key = new OverlayHashKey(article, targetId);
    Set<IOverlayView> pendingHookupSet = _pendingHookups.get(key);
    if(pendingHookupSet == null)
    {
      pendingHookupSet = new HashSet<>();
      _pendingHookups.put(key, pendingHookupSet);
    }
    pendingHookupSet.add(bindingOverlay);
  }

  private void hookupListeners(final Article article, final IOverlayView bindableOverlay, final String justRegisteredId)
  {
    //  Hook up listeners for 'bindableOverlay' according to its bindings.
    //  When 'justRegisteredId' is set, only bindings targeting that overlay are processed.
    final Overlay overlayData = bindableOverlay.getData();
    final String overlayDataId = overlayData.id;
    if(overlayData instanceof BindableOverlay)
    {
      final BindableOverlay bOverlayData = (BindableOverlay)overlayData;
      if(bOverlayData.bindings != null)
      {
        for(final IOverlayBinding binding:bOverlayData.bindings)
        {
          processBinding(article, binding, bindableOverlay, justRegisteredId); // hook up this bindable overlay's listeners
        }
      }
    }

    final OverlayHashKey overlayKey = new OverlayHashKey(article, overlayDataId);

    // hook up any overlays that were queued up, waiting on this one
    final Set<IOverlayView> pendingOverlays = _pendingHookups.remove(overlayKey);
    if(pendingOverlays != null)
    {
      for(final IOverlayView glad:pendingOverlays)
      {
        // Re-runs hookup for each waiting overlay, limited to bindings whose target is the overlay
        // just registered, so bindings that were already wired are not added a second time.
        hookupListeners(article, glad, overlayDataId);
      }
    }
  }

  private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView bindingOwner, final String justRegisteredId)
  {
    // match binding
    if(binding instanceof MatchOverlayBinding)
    {
      final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
      // A null justRegisteredId means a first-time hookup that processes every binding; otherwise
      // only bindings aimed at the newly registered overlay are handled.
      if(justRegisteredId == null || justRegisteredId.equals(matchBinding.target))
      {
        //get the target
        IOverlayView targetOverlay = null;

        // A null target means the binding listens to its own overlay.
        if(matchBinding.target != null)
        {
          final OverlayHashKey targetOverlayKey = new OverlayHashKey(article, matchBinding.target);
          targetOverlay = _overlays.get(targetOverlayKey);
        }
        else
        {
          targetOverlay = bindingOwner;  // self binding
        }

        if(targetOverlay != null)
        {
          final IOverlayView hookupView = bindingOwner;
          if(targetOverlay instanceof IBindableOverlayView && hookupView instanceof IBindableOverlayView)
          {
            final IBindableOverlayView bindableOverlay = (IBindableOverlayView)targetOverlay;
            final IBindableOverlayView bindableHookup = (IBindableOverlayView)hookupView;

            // listen for property changes on the target and report
            // whether they match to the binding owner.
            final Signal.Handler<IBindableOverlayView.PropertyChange> changeHandler =
                new Signal.Handler<IBindableOverlayView.PropertyChange>()
            {
              @Override public void onDispatch(final IBindableOverlayView.PropertyChange pc)
              {
                // Only changes to the bound attribute are reported; the owner receives true or
                // false depending on whether the new value equals valueToMatch.
                if(matchBinding.attributeToMatch.equals(pc.name))
                {
                  if(matchBinding.valueToMatch != null)
                  {
                    bindableHookup.handleMatch(matchBinding, (matchBinding.valueToMatch.equals(pc.value)));
                  }
                  else
                  {
                    DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                  }
                }
              }
            };

            // The handler is recorded under the target's key, the overlay that raises the signal,
            // not the owner's key.
            registerChangeHandler(article, targetOverlay.getData(), changeHandler);
            bindableOverlay.getPropertyChangeSignal().add(changeHandler);
          }
          // else fail quietly. One of the overlays is not bindable.
        }
        else
        {
          // this happens if binding target is not registered yet.
          // Wait until the overlay we are waiting for gets registered.
          addPendingHookup(article, matchBinding.target, bindingOwner);
        }
      }
    }
    // action binding
    else if(binding instanceof OnEventOverlayBinding)
    {
      final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
      if(justRegisteredId == null || justRegisteredId.equals(eventBinding.target))
      {
        IOverlayView targetOverlay = null;

        // get the target
        if(eventBinding.target != null)
        {
          final OverlayHashKey targetOverlayKey = new OverlayHashKey(article, eventBinding.target);
          targetOverlay = _overlays.get(targetOverlayKey);
        }
        else
        {
          targetOverlay = bindingOwner;  // self binding
        }

        if(targetOverlay != null)
        {
          addEventHandler(article, targetOverlay, bindingOwner, eventBinding);
        }
        else
        {
          // this happens if binding target is not registered yet.
          // Wait until the overlay we are waiting for gets registered.
          addPendingHookup(article, eventBinding.target, bindingOwner);
        }
      }
      // else ignore. This will be triggered from hookupListeners originating from another overlay
    }
  }

  private void addEventHandler(
      final Article article,
      final IOverlayView targetOverlay,
      final IOverlayView bindingOwner,
      final OnEventOverlayBinding eventBinding)
  {
    if(targetOverlay instanceof IBindableOverlayView)
    {
      final IBindableOverlayView bindableOverlay = (IBindableOverlayView)targetOverlay;

      // configure the event listener on the target
      final Signal.Handler<IBindableOverlayView.Event> eventHandler =
          new Signal.Handler<IBindableOverlayView.Event>()
      {
        @Override public void onDispatch(final IBindableOverlayView.Event ev)
        {
          final Overlay bindingOwnerData = bindingOwner.getData();
          // One target signal carries every event type, so each handler filters for its own
          // binding's type.
          if(eventBinding.type == ev.type)
          {
            // schedule the bound action for the binding owner
            scheduleAction(eventBinding.action, bindingOwner, article, bindingOwnerData, ev.type);
          }
        }
      };

      bindableOverlay.getEventSignal().add(eventHandler);
      registerEventHandler(article, targetOverlay.getData().id, eventHandler);
    }
    // else: fail quietly. The target overlay is not bindable.
  }

  /**
   * Key format is "overlayId@articleIndex", e.g. overlay "btn1" in article 3 gives "btn1@3". The
   * same string identifies tasks in the scheduler and keys every map, so an overlay id is only
   * unique within one article.
   */
  static String makeId(final Article article, final String overlayId)
  {
    return overlayId + "@" + article.getIndex();
  }

  public static class OverlayHashKey
  {
    private final String _key;

    public OverlayHashKey(final Article article, final Overlay overlay)
    {
      _key = makeId(article, overlay.id);
    }

    public OverlayHashKey(final Article article, final String overlayId)
    {
      _key = makeId(article, overlayId);
    }

    @Override public int hashCode()
    {
      return _key.hashCode();
    }

    @Override public boolean equals(final Object o)
    {
      return o instanceof OverlayHashKey ? _key.equals(((OverlayHashKey)o)._key) : false;
    }

    @Override public String toString()
    {
      return _key;
    }
  }
}
