/*
 * Keeps a running estimate of the memory reserved by loaded content and reports when it goes over
 * a cap of 40% of the device's maximum memory. A pass is opened with startMemoryPass, which zeroes
 * the total. It is then filled through addContent and removeContent and closed with endMemoryPass;
 * starting twice or ending without a start throws. On out-of-memory reports the manager either
 * shrinks every non-IN_VIEW window location to OUTSIDE or schedules a delayed retry. It requests a
 * reload by posting a runnable to the UI thread that dispatches the invalidate signal.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle.LifecycleState;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.signal.SignalFactory.SignalImpl;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Memory Manager keeps track of how much content is in memory,
 * based on the memory estimates provided by the content.
 */
@Singleton
public class MemoryManager {

    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;

    private boolean _memoryUpdateActive = false;
    /**
     * Set by the first new out-of-memory report and cleared by onLifecycleWindowsInvalidated, so
     * the windows are shrunk at most once between invalidations.
     */
    private boolean _loadWindowsDecreased = false;

    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    @Inject
    public MemoryManager(final SignalFactory signalFactory){
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // Converts megabytes to bytes. A reported 128 gives 134,217,728, and the 40% cap then
        // becomes 53,687,092 after the cast to int.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024; // (This value is reported in MB)
        _maxReservedMemory = (int) (0.4f * _maxDeviceMemory); // 40% of the device memory
    }

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            // The signal carries no payload, so null is dispatched.
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final SignalImpl<Void> _invalidateReservedMemorySignal;
    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    synchronized public void startMemoryPass(){
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation location, LifecycleState newLifecycleState) {
        // Once IN_VIEW content has failed to fit in the current pass, only more IN_VIEW content
        // may be added; anything else throws.
        if (!_inViewContentCanFit && newLifecycleState != LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the " +
                    "IN_VIEW content could not fit");
        }

        int estimate = content.getMemoryEstimate(newLifecycleState);
        // The estimate is added even when it takes the total past the cap, so a rejected item
        // still counts until removeContent subtracts it. For example, with a cap of 53,687,092 and
        // a total of 53,000,000, adding 1,000,000 gives 54,000,000 and returns false.
        _reservedMemory += estimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d",
                _reservedMemory, _maxReservedMemory, location, newLifecycleState, content.getClass().getSimpleName(), estimate);

        if (_reservedMemory > _maxReservedMemory) {
            if (newLifecycleState == LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
            return false;
        }

        return true;
    }

    public void removeContent(final IContent content, final WindowLocation location, final LifecycleState newLifecycleState) {

        // The estimate is taken for the state passed here, so the total drops by exactly what
        // addContent added only when the same state is given.
        final int estimate = content.getMemoryEstimate(newLifecycleState);

        _reservedMemory -= estimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory,
                _maxReservedMemory, location, newLifecycleState, content.getClass().getSimpleName(),
                estimate);
    }

    synchronized public void endMemoryPass(){
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d",
                _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    synchronized public boolean isMemoryPassActive() { return _memoryUpdateActive; }

    synchronized public void onOutOfMemory(Object content, LifecycleState newLifecycleState) {

        // Reported content is tracked in a HashSet, so repeated reports for an equal object are
        // logged and dropped until the set is cleared.
        if (_outOfMemoryContent.contains(content)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring " +
                            "because we already receive an out of memory for this content.",
                    newLifecycleState, content);
        } else {
            _outOfMemoryContent.add(content);

            if (!_loadWindowsDecreased) {
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. " +
                                "Decreasing the loading windows.",
                        newLifecycleState, content);
                // On the first report since the last invalidation, every location except IN_VIEW
                // is set to OUTSIDE and an invalidation is posted with no delay.
                for (WindowLocation location : WindowLocation.values()) {
                    if (location != WindowLocation.IN_VIEW) {
                        location.setLifecycleState(LifecycleState.OUTSIDE);
                    }
                }
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);

            } else if (newLifecycleState == LifecycleState.IN_VIEW) {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. " +
                                "Retrying load in %d milliseconds.",
                        newLifecycleState, content.getClass().getSimpleName(), 3000);
                // Later reports for IN_VIEW content retry after 3000 ms; reports for other states
                // do nothing further.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);

            } else {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. " +
                        "Ignoring because not IN_VIEW", newLifecycleState, content);
            }
        }
    }

    public synchronized void onLifecycleWindowsInvalidated() {
        // Resets every window location, re-enables window shrinking and forgets reported content,
        // so the next out-of-memory report starts the cycle again.
        for (WindowLocation location : WindowLocation.values()) { //remove all the content from the windows
            location.reset();
        }
        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
