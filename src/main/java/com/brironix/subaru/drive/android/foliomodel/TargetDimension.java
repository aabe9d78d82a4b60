/*
 * Stores a size as a wide and a narrow side and converts it to and from text such as "1024x768".
 * fromString orders the two parsed numbers before construction, so input in either order meets the
 * constructor's rule that wide is at least narrow. Equality and the hash code both use exactly
 * these two fields, so equal objects hash alike.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final int wideDimension;
	public final int narrowDimension;
	
	public TargetDimension(int wideDimension, int narrowDimension)
	{
		// Rejects negative sides and a wide side smaller than the narrow one, so new
		// TargetDimension(768, 1024) throws while fromString("768x1024") succeeds.
		if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension)
			throw new IllegalArgumentException("Invalid target dimensions");

		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = true;
		
		if(!(obj instanceof TargetDimension))
			isEqual = false;
		else
		{
			TargetDimension otherDimension = (TargetDimension)obj;
			if(otherDimension != this)
			{
				if(wideDimension != otherDimension.wideDimension || narrowDimension != otherDimension.narrowDimension)
					isEqual = false;
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode()
	{
		// Thirty-seven times the wide side plus the narrow one: 1024x768 gives 37888 + 768 =
		// 38656.
		return (wideDimension * 37) + narrowDimension;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("%dx%d", wideDimension, narrowDimension);
	}
	
	private static Pattern _dimensionParsePattern = null;

	public static TargetDimension fromString(String dimension)
	{
		// The split pattern is compiled on the first call and reused afterwards.
		if (_dimensionParsePattern == null)
			_dimensionParsePattern = Pattern.compile("x");
		
		// Null or empty text yields 0x0, which the constructor accepts.
		if (dimension == null || dimension.isEmpty())
			return new TargetDimension(0, 0);
		else
		{
			String[] numbers = _dimensionParsePattern.split(dimension);
			// "1024x768" splits into two parts. "1024" or "1x2x3" throws, and because split drops
			// trailing empty pieces, "1024x768x" still parses.
			if (numbers.length != 2)
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");

			// Non-numeric parts make parseInt throw NumberFormatException.
			int dimension1 = Integer.parseInt(numbers[0]);
			int dimension2 = Integer.parseInt(numbers[1]);
			int swap;

			// "768x1024" swaps to wide 1024 and narrow 768; "-5x3" swaps to 3 and -5, which the
			// constructor then rejects.
			if(dimension1 < dimension2)
			{
				swap = dimension1;
				dimension1 = dimension2;
				dimension2 = swap;
			}
			
			return new TargetDimension(dimension1, dimension2);
		}
	}
}
