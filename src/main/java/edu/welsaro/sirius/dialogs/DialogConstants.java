/*
 * Integer codes shared by dialogs for selection handling, data source, reference mode, scope of
 * application and add-or-replace, plus a few static settings.
 */
package edu.welsaro.sirius.dialogs;

public class DialogConstants
{
	public static final int SELECTED_IGNORE = 0;
	public static final int SELECTED_USE = 1;
	public static final int SELECTED_OMIT = 2;

	public static final int USE_LOADED = 0;
	public static final int USE_DEFINED = 1;

	public static final int REFERENCE_SELECTED = 0;
	public static final int REFERENCE_DEFINED = 1;
	public static final int REFERENCE_COMMON = 2;

	/**
	 * Scope codes are not in declaration order: structure 1, chain 2, residue 3 and atom 4 run
	 * from coarse to fine, with all 5 and visible 6 after them.
	 */
	public static final int APPLY_SELECTION = 0;
	public static final int APPLY_ATOM = 4;
	public static final int APPLY_RESIDUE = 3;
	public static final int APPLY_CHAIN = 2;
	public static final int APPLY_STRUCTURE = 1;
	public static final int APPLY_ALL = 5;
	public static final int APPLY_VISIBLE = 6;

	public static final int ADD_SELECTION = 0;
	public static final int REPLACE_SELECTION = 1;

	/**
	 * These statics are not final, so any code can change them at run time.
	 */
	public static int level = 74;

	public static int toolbarWidth = 0;
	public static int toolbarHeight = 0;

}
