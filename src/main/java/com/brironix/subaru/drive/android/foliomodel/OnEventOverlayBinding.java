/*
 * Binds an event type on a target to a single action. That action may be an OverlayActionGroup, so
 * one event can drive several actions.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
	public Type type;
	public String target;
	public BaseOverlayAction action;
	
	public enum Type
	{
		CLICK ("click"),
		DOUBLECLICK ("doubleclick"),
		ENTERVIEW("enterview");
		
		private String _name;
		
		private Type(String name) { _name = name; }
		
		@Override
		public String toString() { return _name; }
		
		public static Type fromString(String value)
		{
			if(value != null)
			{
				for(Type t : values())
				{
					// Parsing ignores case, so "DoubleClick" gives DOUBLECLICK; null or an unknown
					// name throws IllegalArgumentException.
					if(value.equalsIgnoreCase(t.toString()))
						return t;
				}
			}
			
			throw new IllegalArgumentException("Unknown event type value");
		}		
	}
	
	public OnEventOverlayBinding(Type type) { this.type = type; }
}
