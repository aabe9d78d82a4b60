/*
 * Stores an Operation field in ORMLite as a string column holding the operation's id, and turns
 * the id back into an object on read. sqlArgToJava tries four DAOs in a fixed order
 * (SectionDownload, SectionUpdate, FolioDownload, FolioUpdate) and returns the first hit. Unlike
 * the FolioPart type, an id that matches no table yields null instead of an exception. On write,
 * only operations that implement Persistable keep their id; any other operation, and null, is
 * stored as a null column. As with the FolioPart type, there is one shared instance and default
 * values are rejected.
 */
package com.brironix.subaru.drive.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioUpdate;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.SectionDownload;
import com.brironix.subaru.drive.android.library.operation.SectionUpdate;
import com.brironix.subaru.drive.android.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {

	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = new String[] { "com.brironix.subaru.drive.android.utils.operation.Operation" };

	private OperationType() {
		super(SqlType.STRING, new Class[0]);
	}

	protected OperationType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	public static OperationType getSingleton() {
		return _singleton;
	}

	@Override
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		String localStorageId = (String) sqlArg;
		// Lookup order matters: if the same id existed in several operation tables, the earliest
		// table in this chain wins.
		Operation operation = (Operation) SectionDownload.getDao().queryForId(localStorageId);
		if (operation == null) {
			operation = (Operation) SectionUpdate.getDao().queryForId(localStorageId);
			if (operation == null) {
				operation = (Operation) FolioDownload.getDao().queryForId(localStorageId);
				if (operation == null) {
					operation = (Operation) FolioUpdate.getDao().queryForId(localStorageId);
				}
			}
		}
		// Null when none of the four tables holds the id, so callers must handle a missing
		// operation.
		return operation;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		try {
			Operation operation = (Operation) javaObject;
			// instanceof is false for null, so a null field and a non-Persistable operation both
			// come out as SQL null, and neither can be read back.
			return (operation instanceof Persistable) ? operation.getId() : null;
		}
		catch (Exception e) {
			// A value that is not an Operation fails the cast and is wrapped here as an
			// SQLException.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public boolean isValidForField(Field field) {
		return Operation.class.isAssignableFrom(field.getType());
	}

	@Override
	public boolean isComparable() {
		return false;
	}

	@Override
	public boolean isAppropriateId() {
		return false;
	}

	@Override
	public Class<?> getPrimaryClass() {
		return Operation.class;
	}
}
