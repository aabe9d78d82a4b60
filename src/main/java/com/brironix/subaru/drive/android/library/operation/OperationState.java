/*
 * Lifecycle states that an operation can report.
 */
package com.brironix.subaru.drive.android.library.operation;

public enum OperationState {
   
   INITIALIZED,
   
   PAUSED,
   
   ACTIVE,
   
   COMPLETED,
   
   FAILED,
   
   CANCELLED,

   SUSPENDED,

}
