// Stand-in of the host platform's image control: the URL it shows.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        ((kd.bos.host.FormView) getView()).record("image " + getKey() + " = " + url);
    }
}
