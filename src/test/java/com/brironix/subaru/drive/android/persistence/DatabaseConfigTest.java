/*
 * Checks that the ORMLite table config shipped as a raw resource lists, for each table, exactly
 * the fields of its data class and that class's superclasses that carry @DatabaseField or
 * @ForeignCollectionField. It loads the config once and compares two sorted name sets per table. A
 * field that is annotated but not configured fails the test, and so does one that is configured
 * but no longer annotated, with the data class name as the message.
 */
package com.brironix.subaru.drive.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brironix.subaru.drive.android.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.DatabaseTableConfigLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConfigTest {

	/** ApplicationOpenHelper maps tables by the shipped config alone: a field missing from it is never stored. */
	@Test
	public void shippedConfigMapsEveryPersistedFieldOfItsClasses() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.database_config)));
		List<DatabaseTableConfig<?>> tables = DatabaseTableConfigLoader.loadDatabaseConfigFromReader(reader);
		// An empty config would let the loop below check nothing and pass, so at least one table
		// must load.
		assertTrue(tables.size() > 0);
		for (DatabaseTableConfig<?> table : tables) {
			Set<String> configured = new TreeSet<String>();
			for (DatabaseFieldConfig field : table.getFieldConfigs()) {
				configured.add(field.getFieldName());
			}
			Set<String> persisted = new TreeSet<String>();
			// Walks up to Object so that persisted fields inherited from a base class count too,
			// since getDeclaredFields sees only one class.
			for (Class<?> c = table.getDataClass(); c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(DatabaseField.class) || field.isAnnotationPresent(ForeignCollectionField.class)) {
						persisted.add(field.getName());
					}
				}
			}
			// Both sides are TreeSets, so order does not matter and a failure lists the names
			// sorted.
			assertEquals(table.getDataClass().getName(), persisted, configured);
		}
	}
}
