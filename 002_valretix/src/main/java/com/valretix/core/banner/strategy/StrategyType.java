/*
 * Tags a banner platform entry with the selection rule that applies to it.
 */
package com.valretix.core.banner.strategy;

/**
 * How a banner platform is chosen: Prior by its index, Normal by its rate; Error selects nothing.
 */
public enum StrategyType {
    Normal, Prior, Error
}
