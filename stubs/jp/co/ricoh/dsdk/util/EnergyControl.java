package jp.co.ricoh.dsdk.util;

/**
 * Stand-in for the printer platform's EnergyControl, which keeps the printer from energy saving
 * while a lock is held. Here there is no energy saving: it hands out a lock object and takes it back.
 */
public final class EnergyControl {

    /**
     * The single instance
     */
    private static final EnergyControl INSTANCE = new EnergyControl();

    /**
     * Returns the single instance
     * @return the energy control
     */
    public static EnergyControl getInstance() {
        return INSTANCE;
    }

    /**
     * Hands out a lock against energy saving
     * @return the lock, to be given back to unlock
     */
    public Object lock() {
        return new Object();
    }

    /**
     * Takes a lock back
     * @param lock the lock that lock() handed out
     */
    public void unlock(Object lock) {
    }
}
