// Stand-in of the host platform's search cancel listener.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {
    void cancel();
}
