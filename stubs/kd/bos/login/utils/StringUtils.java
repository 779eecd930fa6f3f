// Stand-in for the host platform's login StringUtils: random digit strings.
package kd.bos.login.utils;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {
	/** A string of that many random decimal digits. */
	public static String randomNumber(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ThreadLocalRandom.current().nextInt(10));
		}
		return sb.toString();
	}
}
