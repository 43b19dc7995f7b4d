// Stand-in for the second service registry entry point; it serves from the same registry as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {

	public static <T> T getService(Class<T> type) {
		return ServiceFactory.getService(type);
	}
}
