/*
 * A held flag plus a per-instance ThreadLocal that records the holder thread. lock() fails while
 * held, and unlock() only releases when called on the thread whose recorded value is this lock.
 */
package com.ralreren.geneliveman.wifi;

public class LMWifiLock {

    private boolean lock;

    public ThreadLocal<LMWifiLock> lockLocal = new ThreadLocal<>();

    public synchronized boolean isLock() {
        return lock;
    }

    public synchronized boolean lock(){
        if(isLock())
            return false;
        LMWifiLock lmWifiLock = lockLocal.get();
        if(lmWifiLock != null){
            lmWifiLock.unlock();
        }
        this.lock = true;
        lockLocal.set(this);
        return true;
    }

    public synchronized void unlock(){
        LMWifiLock lmWifiLock = lockLocal.get();
        if(this.equals(lmWifiLock)){
            this.lock = false;
            lockLocal.set(null);
        }
    }
}
