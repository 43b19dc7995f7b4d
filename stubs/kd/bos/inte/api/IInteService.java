// Stand-in for the internationalisation service's interface.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {

	/** The user's formats: maps "numberFormat", "timeFormat", "currencyFormat" and the text "dateFormat". */
	Map<String, Object> getUserFormat(long userId);
}
