/*
 * Holds one server-listed department; spinners display its name through toString, while settings
 * store its code.
 */
package com.beldatix.dpnescanner;

public class Department {
    public int ID;
    public String code;
    public String department;

    Department(int ID, String Code, String Dept) {
        this.ID   = ID;
        this.code = Code;
        this.department = Dept;
    }

    public String toString() {
        return this.department;
    }
}
