/*
 * Serializable holder for a server reply: a success flag, false until set, and a returned value.
 */
package com.solrinix.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectFromServlet implements Serializable {

    private Object returnedValue;

    private boolean success = false;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReturnedValue(Object returnedValue) {
        this.returnedValue = returnedValue;
    }

    public Object getReturnedValue() {
        return returnedValue;
    }

    /**
     * The flag is written before the value, and readObject reads them in the same order; the two
     * must stay matched or streams written by one side cannot be read by the other.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(success);
        out.writeObject(returnedValue);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        success = in.readBoolean();
        returnedValue = in.readObject();
    }
}
