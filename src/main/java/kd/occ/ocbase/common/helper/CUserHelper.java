/*
 * Reads the channels linked to the current user in ocdbd_channeluser and offers them either as an
 * id list or as an id-in filter.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道用户：当前用户被授权的渠道
 */
public class CUserHelper {

    public static List<Long> getAuthorizedChannelIdList() {
        List<Long> channelIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channeluser", "channel",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
            // Duplicates are not removed, and a user with no rows gets an empty list.
            channelIds.add(row.getLong("channel"));
        }
        return channelIds;
    }

    public static QFilter getAuthorizedChannelFilter() {
        return new QFilter("id", "in", getAuthorizedChannelIdList());
    }
}
