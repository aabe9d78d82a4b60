/*
 * ORMLite table row describing one cached preview image. Width, height, folioId and orientation
 * together form a unique combination, so the table holds at most one row for each. The row also
 * stores a version number and the cached file.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.model.Orientation;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord
{
    /**
     * ORMLite needs this no-argument constructor to create objects when it reads rows.
     */
    FolioPreviewRecord() { }

    @DatabaseField(generatedId = true)
    protected int _id;

    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;

    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * The File is written with Java serialization instead of as a plain path column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;
}
