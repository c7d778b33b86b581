/*
 * Interface with no methods; StrategyManager holds one implementation.
 */
package net.vallara.land.controller;

public interface Strategy {
}
