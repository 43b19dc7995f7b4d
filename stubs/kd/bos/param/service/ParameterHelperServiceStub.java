// Stand-in for the parameter helper service: the root org id, set by the host.
package kd.bos.param.service;

public class ParameterHelperServiceStub implements IParameterHelperService {

	private volatile long rootOrgId = 100000L;

	public void setParamRootOrgId(long orgId) {
		this.rootOrgId = orgId;
	}

	@Override
	public long getParamRootOrgId() {
		return rootOrgId;
	}
}
