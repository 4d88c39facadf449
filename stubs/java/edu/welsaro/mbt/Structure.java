// Stand-in for the structure toolkit: a molecule as a set of components.
package edu.welsaro.mbt;

public abstract class Structure {
	public abstract String getUrlString();
}
