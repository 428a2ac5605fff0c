/*
 * Holds one server-listed user; spinners display its name via toString, and settings store its
 * code.
 */
package com.beldatix.dpnescanner;

public class User {
    public int ID;
    public String code;
    public String name;

    User(int ID, String Code, String Name) {
        this.ID   = ID;
        this.code = Code;
        this.name = Name;
    }

    public String toString() {
        return this.name;
    }
}
