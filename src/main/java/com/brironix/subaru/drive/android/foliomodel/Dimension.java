package com.brironix.subaru.drive.android.foliomodel;

/**
 * An immutable width and height in pixels, compared by value. NULL (0x0) stands for an unknown
 * size.
 */
public class Dimension
{
	public static final Dimension NULL = new Dimension(0, 0);

	public final int width;
	public final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * A size without area cannot be scaled or divided by, so it counts as null.
	 */
	public boolean isNull()
	{
		// Also true for negative sides. For example, 0x768 counts as null although it does not
		// equal NULL.
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Dimension))
			return false;
		Dimension other = (Dimension) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals. For example, 1024x768 hashes to 1024*37+768 = 38656.
		return (width * 37) + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
