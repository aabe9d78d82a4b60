/*
 * Describes a container event: the swipe direction that triggers it, the handler that responds by
 * scrolling or changing state, and a flag that reverses direction. Both nested enums parse their
 * keywords case-sensitively and throw on null or unknown input.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class OverlayEvent
{
	public enum Type
	{
		/**
		 * Qualifying the strings with Type. compiles because they are compile-time constants,
		 * inlined before the enum's own static fields would be initialized.
		 */
		VERTICAL_SWIPE (Type.STR_VERTICALSWIPE),
		HORIZONTAL_SWIPE (Type.STR_HORIZONTALSWIPE);

		private static final String STR_HORIZONTALSWIPE = "horizontalSwipe";
		private static final String STR_VERTICALSWIPE = "verticalSwipe";

		@Override
		public String toString() { return _name; }
		
		public static Type fromString(String value)
		{
			if(value != null)
			{
				for(Type v : values())
				{
					// "verticalSwipe" gives VERTICAL_SWIPE, but "verticalswipe" or null reaches
					// the throw.
					if(value.equals(v.toString()))
					{
						return v;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event type");
		}

		private String _name;
		
		private Type(String name) { _name = name; }
	}

	public enum Handler
	{
		SCROLL (Handler.STR_SCROLL),
		CHANGE_STATE (Handler.STR_CHANGESTATE);

		private static final String STR_SCROLL = "scroll";
		private static final String STR_CHANGESTATE = "changeState";

		@Override
		public String toString() { return _name; }
		
		public static Handler fromString(String value)
		{
			if(value != null)
			{
				for(Handler h : values())
				{
					// "changeState" gives CHANGE_STATE; the case must match exactly, so
					// "changestate" throws.
					if(value.equals(h.toString()))
					{
						return h;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event handler");
		}

		private String _name;
		
		private Handler(String name) { _name = name; }
	}

	public Type type;
	public Handler handler;
	public boolean reverseDirection = false;
}
