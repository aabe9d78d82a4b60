/*
 * Lets an object track operations it is told were registered or completed.
 */
package com.brironix.subaru.drive.android.library.operation;

public interface OperationOwner {

   void operationComplete(Operation<?> op);
   
   void registerOperation(Operation<?> op);
   
}
