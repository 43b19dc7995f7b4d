// Stand-in for the parameter helper service's interface.
package kd.bos.param.service;

public interface IParameterHelperService {

	/** The root org under which system parameters are kept. */
	long getParamRootOrgId();
}
