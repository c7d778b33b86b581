/*
 * Strategy with no members, set as StrategyManager's initial strategy.
 */
package net.vallara.land.controller;

class DefaultStrategy implements Strategy {
    private static final String TAG = "DefaultStrategy";
}
