/*
 * Holds one built packet map together with a DataStatus value; status is volatile so a change made
 * on one thread is seen on another, and it starts at 0.
 */
package packet;

public class DataField {

    private final Object data;
    private volatile int status;

    public DataField(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
