/*
 * Holds one auxiliary property display name, fixed at construction and read back through its
 * getter.
 */
package kd.occ.ocepfp.common.entity;

/**
 * 辅助属性
 */
public class Auxpty {
    private final String auxptyName;

    public Auxpty(String auxptyName) {
        this.auxptyName = auxptyName;
    }

    public String getAuxptyName() {
        return auxptyName;
    }
}
