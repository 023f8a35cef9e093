/*
 * Maps a name to one uppercase letter per character. Latin letters are upper-cased and other ASCII
 * becomes '0'. Any other character takes the first letter of the first pinyin reading that starts
 * with A–Z, or '0' if none does.
 */
package com.calvavex.aajizhang.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 把名字转换成每个字的大写首字母：汉字取拼音首字母，英文字母取本身，其余为 '0'
 */
public class GB2Alpha {
	public String String2Alpha(String name) {
		// Null or empty input yields "0", the same output as a single unmapped character.
		if (name == null || name.length() == 0)
			return "0";
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
			sb.append(char2Alpha(name.charAt(i)));
		return sb.toString();
	}

	private char char2Alpha(char c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			return Character.toUpperCase(c);
		if (c < 128)
			return '0';
		try {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyin != null) {
				for (String p : pinyin) {
					if (p != null && p.length() > 0) {
						char first = Character.toUpperCase(p.charAt(0));
						if (first >= 'A' && first <= 'Z')
							return first;
					}
				}
			}
		} catch (Exception e) {
		}
		return '0';
	}
}
