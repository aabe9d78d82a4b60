/*
 * Groups actions to run as a sequence or in parallel. Because a group is itself a
 * BaseOverlayAction, groups can nest, and the actions list stays null until assigned.
 */
package com.brironix.subaru.drive.android.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
	public Type type;
	public List<BaseOverlayAction> actions;

	public enum Type
	{
		/**
		 * The arguments name the strings through Type., which compiles because they are
		 * compile-time constants inlined before enum initialization.
		 */
		SEQUENCE (Type.STR_SEQUENCE),
		PARALLEL (Type.STR_PARALLEL);
		
		private static final String STR_SEQUENCE = "sequence";
		private static final String STR_PARALLEL = "parallel";
		
		@Override
		public String toString() { return _name; }

		public static Type fromString(String value)
		{
			if(value != null)
			{
				for(Type v : values())
				{
					// The match is exact and case-sensitive: "Sequence" or null throws
					// IllegalArgumentException.
					if(value.equals(v.toString()))
					{
						return v;
					}
				}
				
			}
			
			throw new IllegalArgumentException("Unknown group type");
		}

		private String _name;
		
		private Type(String name) { _name = name; }
	}
	
	public OverlayActionGroup(Type type) { this.type = type; }
}
