package com.bridelin.storageServer.admin.taskmanager;

/**
 * Interface that may be implemented by any class that is designed to hold TaskAgent
 * system-wide context. Storing long-running task details in objects implementing this
 * interface may give more detailed information about task.
 *
 *
 **/

public interface TaskAgentHolder {

}
