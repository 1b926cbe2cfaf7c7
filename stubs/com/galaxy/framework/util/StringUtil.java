/*
 * Stand-in for com.galaxy.framework.util.StringUtil, whose library no registry serves: only
 * clearHornUnicode, which CommonStringutils calls.
 */
package com.galaxy.framework.util;

import java.text.Normalizer;

public class StringUtil {

    private static final String VIETNAMESE_LETTERS = "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọ"
            + "ôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵ";

    /** Vietnamese letters (horns, breves, circumflexes, tone marks, đ) to plain ASCII letters. */
    public static String clearHornUnicode(String text) {
        StringBuilder plain = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == 'đ' || c == 'Đ') {
                plain.append(c == 'đ' ? 'd' : 'D');
            } else if (VIETNAMESE_LETTERS.indexOf(Character.toLowerCase(c)) >= 0) {
                plain.append(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
            } else {
                plain.append(c);
            }
        }
        return plain.toString();
    }
}
