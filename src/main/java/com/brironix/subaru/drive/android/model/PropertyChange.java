/*
 * Records one property change: the changed object, the property name, and the old and new values.
 * All of these are fixed at construction and exposed through getters. updateWith builds these
 * records and dispatches lists of them. createList wraps a single change in a new list.
 */
package com.brironix.subaru.drive.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice of a change to a property of an object
 *
 */
public class PropertyChange<T>
{
	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue)
	{
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return list;
	}



	private T _changedObject;
	private String _propertyName;
	/**
	 * Values are typed Object, so one list can mix strings, numbers and Section objects, as
	 * updateWith does.
	 */
	private Object _oldValue;
	private Object _newValue;

	public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue)
	{
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public T getChangedObject()
	{
		return _changedObject;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}
}
