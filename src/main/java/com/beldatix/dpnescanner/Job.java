/*
 * Immutable record of one scan booking, shown as a row in the job list; its task text also decides
 * the row's colour.
 */
package com.beldatix.dpnescanner;

public class Job {

    private final String id;
    private final String task;
    private final String department;
    private final String created;
    private final String user;

    /**
     * Parameters take user before created, unlike the field order, so callers pass the timestamp
     * last.
     */
    Job(String id, String task, String department, String user, String created) {
        this.id = id;
        this.task = task;
        this.department = department;
        this.user = user;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public String getTask() {
        return task;
    }

    public String getCreated() {
        return created;
    }

    public String getUser() {
        return user;
    }

    public String getDepartment() {
        return department;
    }
}
