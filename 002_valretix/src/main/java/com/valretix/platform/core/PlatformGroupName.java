/*
 * Splits a platform name string into a base name and an optional trailing numeric level, using a
 * pattern of letters, underscores and hyphens followed by digits. A string that does not fit the
 * pattern is kept whole with level 0.
 */
package com.valretix.platform.core;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformGroupName {

    private String platformName;
    private int level;
    //开头是字母、下划线或者横杠，结尾是可选的数字级别
    private final static String regex = "^([_\\-a-zA-Z]+)([\\d]*)$";

    /**
     * Examples: "Unity3" gives "Unity" and 3; "Inmobi_CY" gives itself and 0; "a.b" fails to match
     * and is kept whole at 0. A null or empty input leaves the name null and the level 0. A digit
     * run too large for an int makes `Integer.valueOf` throw `NumberFormatException`.
     */
    public PlatformGroupName(String full) {
        if (!TextUtils.isEmpty(full)) {
            String pName = full;
            int level = 0;

            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(full);
            if (m.find()) {
                pName = m.group(1);
                String temp = m.group(2);//级别参数
                if (!temp.isEmpty()) {
                    level = Integer.valueOf(temp);
                }
            }
            this.platformName = pName;
            this.level = level;
        }
    }

    public PlatformGroupName(String platformName, int level) {
        this.platformName = platformName;
        this.level = level;
    }

    public String getPlatformName() {
        return platformName;
    }

    public int getLevel() {
        return level;
    }
}
