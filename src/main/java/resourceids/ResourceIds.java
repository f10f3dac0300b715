/*
 * Holds four public integer constants under fixed names.
 */
package resourceids;

public final class ResourceIds {

public static final int firstId =2131689476;

public static final int secondId =2131689763;

public static final int thirdId =2131689775;

public static final int fourthId =2131689776;
}
