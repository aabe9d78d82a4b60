/*
 * Keeps the set of running operations in a signaling map keyed by operation id, with changes
 * guarded by a read/write lock. registerOperation adds an operation and operationComplete removes
 * it. A FutureTask run on the background executor always holds the next id in advance, so
 * registering rarely waits for UUID generation.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {
   
   private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
   private Lock _readLock = _lock.readLock();
   private Lock _writeLock = _lock.writeLock();
   
   private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
   
   private FutureTask<String> _uuidRequest = null;
   
   BackgroundExecutor _executor;
   
   @Inject
   public OperationManager(BackgroundExecutor executor) {
      _executor = executor;
      // _uuidCallable is declared below, but field initializers run before the constructor body,
      // so it is already set here.
      _uuidRequest = new FutureTask<String>(_uuidCallable);
      _executor.execute(_uuidRequest);
   }

   public SignalingMap<String, Operation<?>> getCurrentOperations() {
      _readLock.lock();
      try {
         return _currentOperations;
      } finally {
         _readLock.unlock();
      }
   }

   void registerOperation(Operation<?> op) {
      _writeLock.lock();
      try {
         // If generating an id fails through interruption or an execution error, the error is
         // logged, the id stays null, and put is still called with that null id.
         if(op.getId() == null) {
            try {
               op.setId(generateOperationId());
            } catch (InterruptedException e) {
               DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
            } catch (ExecutionException e) {
               DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
            }
         }
         // An operation registered again under the same id replaces the earlier entry.
         _currentOperations.put(op.getId(), op);
      } finally {
         _writeLock.unlock();
      }
   }
   
   void operationComplete(Operation<?> op) {
      _writeLock.lock();
      try {
         _currentOperations.remove(op.getId());
      } finally {
         _writeLock.unlock();
      }
   }
   
   /**
    * Blocks until the pending background UUID is ready. The finally block swaps in a new task even
    * when get throws, so a failed task is never reused. Callers hold the write lock, so two
    * registrations cannot replace _uuidRequest at the same time.
    */
   private String generateOperationId() throws InterruptedException, ExecutionException {
      try {
         return _uuidRequest.get();
      } finally {
         // queue the next id in the background so it is ready for the next request
         _uuidRequest = new FutureTask<String>(_uuidCallable);
         _executor.execute(_uuidRequest);
      }
   }
   
   private Callable<String> _uuidCallable = new Callable<String>() {
      @Override
      public String call() throws Exception {
         // Produces ids such as "Native-" followed by a 36-character random UUID string, 43
         // characters in all.
         return "Native-" + UUID.randomUUID();
      }
      
   };

}
