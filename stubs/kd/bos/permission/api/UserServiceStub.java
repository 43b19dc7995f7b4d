// Stand-in for the user service: user base types held in memory.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserServiceStub implements IUserService {

	private final Map<Long, Integer> baseTypes = new ConcurrentHashMap<>();

	public void setUserBaseType(long userId, int baseType) {
		baseTypes.put(userId, baseType);
	}

	@Override
	public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
		Map<Long, Integer> result = new HashMap<>();
		for (Long id : userIds) {
			Integer type = baseTypes.get(id);
			if (type != null) {
				result.put(id, type);
			}
		}
		return result;
	}
}
