// Stand-in of the host platform's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    Floating, NewTabPage, InContainer, MainNewTabPage
}
