/*
 * Holds two one-shot "first time" flags in a lazily created singleton that lasts as long as the
 * process. Each check method returns its flag and clears it, so it reports true once until the
 * matching set method re-arms it.
 */
package com.velvarex.bakuchomeasure.util;

/**
 * アプリ全体のステートを持つシングルトンクラス
 *
 */
public class StateHolder {

    private static StateHolder instance;

    private boolean isFirstActivate = true;
    private boolean isFirstMeasure = true;

    public static StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
        }
        return instance;
    }

    private StateHolder() {
    }

    public void setFirstActivate() {
        isFirstActivate = true;
    }

    /**
     * Read and clear: the first call after creation or setFirstActivate returns true, and later
     * calls return false.
     */
    public boolean checkFirstActivate() {
        boolean ret = isFirstActivate;
        isFirstActivate = false;
        return ret;
    }

    public void setFirstMeasure() {
        isFirstMeasure = true;
    }

    public boolean checkFirstMeasure() {
        boolean ret = isFirstMeasure;
        isFirstMeasure = false;
        return ret;
    }
}
