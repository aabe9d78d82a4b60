/*
 * Stores a FolioPart field in ORMLite as a string column holding the part's local storage id, and
 * rebuilds the object on read by looking that id up again. Writing goes through javaToSqlArg,
 * which maps a part to getLocalStorageId() and keeps null as null. Reading first fetches the raw
 * string with resultToSqlArg, then sqlArgToJava resolves it against the Article table and falls
 * back to the OtherFolioPart table. A single shared instance is exposed through getSingleton, and
 * default values are rejected.
 */
package com.brironix.subaru.drive.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {

	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = new String[] { "com.brironix.subaru.drive.android.model.FolioPart" };

	private FolioPartType() {
		super(SqlType.STRING, new Class[0]);
	}

	protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	public static FolioPartType getSingleton() {
		return _singleton;
	}

	@Override
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		String localStorageId = (String) sqlArg;
		// The Article table is searched first, so an id present in both tables resolves to the
		// Article row.
		FolioPart part = (FolioPart) Article.getDao().queryForId(localStorageId);
		if (part == null) {
			part = (FolioPart) OtherFolioPart.getDao().queryForId(localStorageId);
			if (part == null) {
				// An id found in neither table fails the whole read rather than leaving the field
				// null.
				throw new SQLException("Could not find FolioPart for id: " + localStorageId);
			}
		}
		return part;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		try {
			FolioPart part = (FolioPart) javaObject;
			return (part == null) ? null : part.getLocalStorageId();
		}
		catch (Exception e) {
			// A value that is not a FolioPart fails the cast and is rethrown here as an
			// SQLException.
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
		}
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for FolioPart types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public boolean isValidForField(Field field) {
		// Accepts fields declared as FolioPart or any subtype of it.
		return FolioPart.class.isAssignableFrom(field.getType());
	}

	@Override
	public boolean isComparable() {
		return true;
	}

	@Override
	public boolean isAppropriateId() {
		return false;
	}

	@Override
	public Class<?> getPrimaryClass() {
		return FolioPart.class;
	}
}
