// Stand-in for the user service's interface.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface IUserService {

	/** The base type of each known user id (e.g. 200 for an external user). */
	Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
