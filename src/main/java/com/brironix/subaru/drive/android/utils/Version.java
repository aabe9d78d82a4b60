/*
 * Holds a three-part version number (major, minor, revision), parsed from and formatted to dotted
 * strings. Ordering compares major, then minor, then revision. Equality and hash codes use all
 * three parts. Custom writeObject and readObject save a leading long followed by the three ints,
 * and the two methods must keep that order.
 */
package com.brironix.subaru.drive.android.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/*
 * Class for handling Versions that consist of major / minor / revision designations.
 * 
 * A Version is a special object that supports simple comparison and additional 
 * formatting and parsing tools
 */
public class Version implements Serializable, Comparable<Version> {

    /**
     * This value is also written as the first field of each serialized instance.
     */
    private static final long serialVersionUID = 1L;

    public static Version fromString(final String s) {
        final Version version = new Version();
        final String[] parts = _versionParsePattern.split(s);
        try {
            if (parts.length > 0) {
                // Parts are parsed left to right, and a bad part stops parsing. The parts read so
                // far are kept and the rest stay 0: "2.x.5" gives 2.0.0. Extra parts past the
                // third are ignored.
                version._major = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    version._minor = Integer.parseInt(parts[1]);
                    if (parts.length > 2) {
                        version._revision = Integer.parseInt(parts[2]);
                    }
                }
            }
        } catch (final NumberFormatException e) {

        }
        return version;
    }

    public Version() {
        this(0, 0, 0);
    }

    public Version(final int major, final int minor) {
        this(major, minor, 0);
    }

    public Version(final int major, final int minor, final int revision) {
        this._major = major;
        this._minor = minor;
        this._revision = revision;
    }

    public int getMajor() {
        return this._major;
    }

    public int getMinor() {
        return this._minor;
    }

    public int getRevision() {
        return this._revision;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = true;

        if (o instanceof Version) {
            final Version other = (Version) o;
            if (this._major != other._major || this._minor != other._minor || this._revision != other._revision) {
                equal = false;
            }
        } else {
            equal = false;

        }

        return equal;
    }

    @Override
    public int hashCode() {
        // For example, 1.2.3 hashes to (1*37+2)*37+3 = 1446.
        return ((this._major * 37) + this._minor) * 37 + this._revision;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%d.%d.%d", this._major, this._minor, this._revision);
    }

    public String toCompactString() {
        String result = String.valueOf(this._major);
        // Trailing zero parts are dropped: 3.0.0 becomes "3", 3.2.0 becomes "3.2", and 3.0.4 stays
        // "3.0.4".
        if (this._minor != 0 || this._revision != 0) {
            result += "." + this._minor;
            if (this._revision != 0) {
                result += "." + this._revision;
            }
        }
        return result;
    }

    @Override
    public int compareTo(final Version right) {
        int result = 0;

        if (this._major != right._major) {
            // Returns the difference of the first part that differs, so 2.5.0 compared with 2.3.9
            // gives 2.
            result = this._major - right._major;
        } else if (this._minor != right._minor) {
            result = this._minor - right._minor;
        } else {
            result = this._revision - right._revision;
        }

        return result;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {

        out.writeLong(serialVersionUID);
        out.writeInt(this._major);
        out.writeInt(this._minor);
        out.writeInt(this._revision);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {

        // The leading long written by writeObject is read and discarded to keep the stream aligned
        // before the three ints.
        in.readLong();  // Read the version, currently ignored.
        this._major = in.readInt();
        this._minor = in.readInt();
        this._revision = in.readInt();
    }

    private int _major;
    private int _minor;
    private int _revision;

    /**
     * Splits on a literal dot, so "1.2.3" gives three parts.
     */
    private static final java.util.regex.Pattern _versionParsePattern = java.util.regex.Pattern.compile("\\.");
}
