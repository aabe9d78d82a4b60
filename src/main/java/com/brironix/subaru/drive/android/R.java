package com.brironix.subaru.drive.android;

public final class R {
	public static final class styleable {
		/** Base application theme. */
		public static final int[] AppTheme = new int[] { 0x7f010000 };
		
		/**
		 * Index of the progressBarStyle attribute in the AppTheme styleable.
		 */
		public static final int AppTheme_progressBarStyle = 0;
		
		public static final int[] CoverView = new int[] { 0x7f010001 };
		
		/**
		 * Index of the selector attribute in the CoverView styleable.
		 */
		public static final int CoverView_selector = 0;
		
		/**
		 * @attr ref android.R.styleable#GridView_horizontalSpacing
		 * @attr ref android.R.styleable#GridView_verticalSpacing
		 */
		public static final int[] CoverGridView =
		        {
		        	0x01010114,
		        	0x01010115
		        };
		
		/**
		 * Index of the android:horizontalSpacing attribute in the
		 * CoverGridView styleable.
		 * @attr ref android.R.styleable#GridView_horizontalSpacing
		 */
		public static final int CoverGridView_android_horizontalSpacing = 0;
		
		/**
		 * Index of the android:verticalSpacing attribute in the CoverGridView
		 * styleable.
		 * @attr ref android.R.styleable#GridView_verticalSpacing
		 */
		public static final int CoverGridView_android_verticalSpacing = 1;
		
		public static final int[] CoverTextView =
		        {
		        	0x7f010002,
		        	0x7f010003,
		        	0x7f010004,
		        	0x7f010005
		        };
		
		/**
		 * Index of the font attribute in the CoverTextView styleable.
		 */
		public static final int CoverTextView_font = 0;
		
		/**
		 * Index of the defaultColor attribute in the CoverTextView styleable.
		 */
		public static final int CoverTextView_defaultColor = 1;
		
		/**
		 * Index of the highlightColor attribute in the CoverTextView styleable.
		 */
		public static final int CoverTextView_highlightColor = 2;
		
		/**
		 * Index of the darkColor attribute in the CoverTextView styleable.
		 */
		public static final int CoverTextView_darkColor = 3;
		
		public static final int[] ProgressBar =
		        {
		        	0x7f010006,
		        	0x7f010007,
		        	0x7f010008,
		        	0x7f010009,
		        	0x7f01000a,
		        	0x7f01000b,
		        	0x7f01000c,
		        	0x7f01000d,
		        	0x7f01000e,
		        	0x7f01000f,
		        	0x7f010010,
		        	0x7f010011,
		        	0x7f010012,
		        	0x7f010013,
		        	0x7f010014
		        };
		
		/**
		 * Index of the max attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_max = 0;
		
		/**
		 * Index of the progress attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_progress = 1;
		
		/**
		 * Index of the secondaryProgress attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_secondaryProgress = 2;
		
		/**
		 * Index of the indeterminate attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_indeterminate = 3;
		
		/**
		 * Index of the indeterminateOnly attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_indeterminateOnly = 4;
		
		/**
		 * Index of the indeterminateDrawable attribute in the ProgressBar
		 * styleable.
		 */
		public static final int ProgressBar_indeterminateDrawable = 5;
		
		/**
		 * Index of the progressDrawable attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_progressDrawable = 6;
		
		/**
		 * Index of the indeterminateDuration attribute in the ProgressBar
		 * styleable.
		 */
		public static final int ProgressBar_indeterminateDuration = 7;
		
		/**
		 * Index of the indeterminateBehavior attribute in the ProgressBar
		 * styleable.
		 */
		public static final int ProgressBar_indeterminateBehavior = 8;
		
		/**
		 * Index of the minWidth attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_minWidth = 9;
		
		/**
		 * Index of the maxWidth attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_maxWidth = 10;
		
		/**
		 * Index of the minHeight attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_minHeight = 11;
		
		/**
		 * Index of the maxHeight attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_maxHeight = 12;
		
		/**
		 * Index of the interpolator attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_interpolator = 13;
		
		/**
		 * Index of the mirrorForRtl attribute in the ProgressBar styleable.
		 */
		public static final int ProgressBar_mirrorForRtl = 14;
	}
}
