// Stand-in of the host platform's confirm types.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
