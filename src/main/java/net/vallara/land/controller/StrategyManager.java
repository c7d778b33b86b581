/*
 * Lazily created singleton holding the current Strategy, which starts as DefaultStrategy until
 * setStrategy replaces it.
 */
package net.vallara.land.controller;

/**
 * To manage strategy supply
 */

public class StrategyManager {
    private volatile static StrategyManager instance = null;
    private Strategy strategy;

    private StrategyManager() {
        strategy = new DefaultStrategy();
    }

    public static StrategyManager getInstance() {
        // Double-checked locking on the class; volatile makes the built instance visible to other
        // threads.
        if(instance == null) {
            synchronized (StrategyManager.class) {
                if(instance == null) {
                    instance = new StrategyManager();
                }
            }
        }
        return instance;
    }

    public void setStrategy(Strategy s) {
        strategy = s;
    }
}
