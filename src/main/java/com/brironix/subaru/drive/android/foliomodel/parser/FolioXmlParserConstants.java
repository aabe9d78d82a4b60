package com.brironix.subaru.drive.android.foliomodel.parser;

import com.brironix.subaru.drive.android.utils.Version;

final class FolioXmlParserConstants {

	// Used if the required target viewer version is missing.
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20,0);
}
