// Stand-in for the Adobe Reader engine's document view manager (com.adobe.reader.ARDocViewManager), used only as a type.
package com.adobe.reader;

public class ARDocViewManager
{
}
