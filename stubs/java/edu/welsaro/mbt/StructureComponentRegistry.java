// Stand-in for the structure toolkit: the names of the component types a structure holds.
package edu.welsaro.mbt;

public class StructureComponentRegistry {
	public static final String TYPE_ATOM = "Atom";
	public static final String TYPE_BOND = "Bond";
	public static final String TYPE_RESIDUE = "Residue";
	public static final String TYPE_CHAIN = "Chain";
	public static final String TYPE_HELIX = "Helix";
	public static final String TYPE_STRAND = "Strand";
	public static final String TYPE_TURN = "Turn";
	public static final String TYPE_COIL = "Coil";
}
