/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package com.brironix.subaru.drive.android.utils;

public class ModificationKey {
}
