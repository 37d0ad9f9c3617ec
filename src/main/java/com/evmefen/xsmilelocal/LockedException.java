package com.evmefen.xsmilelocal;

/**
 * Carries the object path as its message plus the locking user; checkout() reports both as
 * locked#path#user.
 */
class LockedException extends Exception {

    String user;

    /* path is the exception message; user is the locker, echoed
     * from the database to the user */
    LockedException(String path, String user) {
        super(path);
        this.user = user;
    }
}
