/*
 * Preset channel function whose storage entry carries a numeric id read through toLong.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 系统预置渠道职能
 */
public enum SystemPresetChannelFuction {
    STORAGE(3L);

    private final long id;

    SystemPresetChannelFuction(long id) {
        this.id = id;
    }

    public long toLong() {
        return id;
    }
}
