// Stand-in for the host platform's ResManager: returns the given text with {0}, {1}... replaced
// by its arguments, and formatted with them (%s, %1$s...) when it has format placeholders.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resId, String project, Object... args) {
		String s = text;
		for (int i = 0; args != null && i < args.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return args != null && args.length > 0 && s.contains("%") ? String.format(s, args) : s;
	}
}
