package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus event sent by an ItemDeleteTask: code 1 the item was deleted, 2 the delete failed (with the
 * task's error code).
 */
public class DeleteTaskMessage extends BusMessage {

    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;

    private final int messageCode;
    /**
     * Null until setId is called.
     */
    private Long id;
    /**
     * Stays ERROR_CODE_NONE unless set. Only a FAILURE message is given the task's error code.
     */
    private int errorCode = ItemTask.ERROR_CODE_NONE;

    public DeleteTaskMessage(int messageCode) {
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "DeleteTaskMessage code " + messageCode + " id " + id + " error " + errorCode;
    }
}
