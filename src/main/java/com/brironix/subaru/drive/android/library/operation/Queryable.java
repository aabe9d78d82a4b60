/*
 * Looks up an object by string id; PersistenceUtils treats a null result as not found.
 */
package com.brironix.subaru.drive.android.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
  public T queryForId(String id) throws SQLException;
}
