/*
 * Sorts block configs by ascending index.
 */
package com.valretix.core.strategy;

import com.valretix.core.bean.AggregationConfigParser;

import java.util.Comparator;

/**
 * Orders prior platform configs by index, lowest first.
 */
public class NewPriorityComparator implements Comparator<AggregationConfigParser.BlockConfig> {

    @Override
    public int compare(AggregationConfigParser.BlockConfig lhs, AggregationConfigParser.BlockConfig rhs) {
        // A null on either side, or the same object twice, compares as equal. Example: indexes 3
        // and 1 return 1, which puts index 1 first.
        if (null != lhs && null != rhs && lhs != rhs) {
            if (lhs.index == rhs.index) {
                return 0;
            } else {
                return lhs.index > rhs.index ? 1 : -1;
            }
        }
        return 0;
    }
}
