// Stand-in for the kinds of user option parameters.
package kd.bos.param.constant;

public enum UserParaType {
	GRID
}
