// Stand-in for the host platform's Lang: the languages a request can be in.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US
}
