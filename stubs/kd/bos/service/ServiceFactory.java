// Stand-in for the micro-service registry: services by interface or by name, the stand-in services registered at start.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteServiceStub;
import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgServiceStub;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.param.service.ParameterHelperServiceStub;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceStub;
import kd.bos.permission.api.UserServiceStub;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceStub;

public class ServiceFactory {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	static {
		register(MetadataService.class, new MetadataServiceStub());
		register(PermissionService.class, new PermissionServiceStub());
		register(IUserService.class, new UserServiceStub());
		register(IOrgService.class, new OrgServiceStub());
		register(IBaseDataService.class, new BaseDataServiceStub());
		register(IAssistantDataService.class, new AssistantDataServiceStub());
		register(IParameterHelperService.class, new ParameterHelperServiceStub());
		register(IInteService.class, new InteServiceStub());
	}

	/** Registers (or replaces) the service for an interface, found by the interface or its simple name. */
	public static <T> void register(Class<T> type, T service) {
		SERVICES.put(type.getName(), service);
		SERVICES.put(type.getSimpleName(), service);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		return (T) SERVICES.get(type.getName());
	}

	/** The service registered under the interface's simple or full name, or null. */
	public static Object getService(String name) {
		return SERVICES.get(name);
	}
}
